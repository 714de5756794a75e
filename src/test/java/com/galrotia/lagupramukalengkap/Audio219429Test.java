/*
 * Checks one screen's share text for the first playlist row after setting only its album and
 * artist, then reading EXTRA_TEXT from the activity intent the screen starts.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Where Audio219429 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219429Test {

    /** A row's share text names the album before the artist. */
    @Test
    public void shareTextPutsTheAlbumFirst() {
        new AppHost();
        Audio219429 screen = Robolectric.buildActivity(Audio219429.class).setup().get();
        // The adapter's item is edited in place, and the screen shares from that same object.
        AudioItem item = (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.album = "Album";
        item.artist = "Artist";

        // Group 4 selects sharing for row 0.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // No year or uri is set, so only album and artist sit in the parentheses and nothing
        // follows them.
        assertEquals("Listening to Lagu 2.1 (Album, Artist)", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
