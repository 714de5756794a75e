/*
 * Checks that one screen's share text for a row with artist, album and year set lists the album
 * first. The test edits the first row in place and shares it from the context menu.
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

/** Where Audio219522 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219522Test {

    /** A shared track names its album before its artist. */
    @Test
    public void shareTextNamesTheAlbumFirst() {
        AppHost host = new AppHost();
        Audio219522 screen = Robolectric.buildActivity(Audio219522.class).setup().get();
        // Services started during setup finish before the row is edited.
        host.run();
        // The screen shares from this same object, so the edits show up without a refresh.
        AudioItem track = (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        track.artist = "Kak Pembina";
        track.album = "Pramuka";
        track.year = "1961";

        // Group 4 selects sharing for row 0.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The three tags keep the order album, artist, year, and no uri follows.
        assertEquals("Listening to Lagu 25.1 (Pramuka, Kak Pembina, 1961)", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
