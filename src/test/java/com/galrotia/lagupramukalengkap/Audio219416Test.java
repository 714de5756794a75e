/*
 * Checks the share text of one screen's playlist row. The test edits the first row's tags and type
 * in place, picks the share entry from the row's context menu, and reads EXTRA_TEXT from the
 * activity intent the screen starts.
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

/** Where Audio219416 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219416Test {

    /** A row's share text names the album before the artist, and adds the uri of any remote track. */
    @Test
    public void shareTextPutsTheAlbumFirstAndAddsARemoteUri() {
        // The host must exist before the activity is built so the screen's bindings resolve. run()
        // is never called here, so only what setup() does has happened.
        new AppHost();
        Audio219416 screen = Robolectric.buildActivity(Audio219416.class).setup().get();
        // The test edits the object the adapter holds, and the share text changes with no refresh,
        // so the screen reads that same object.
        AudioItem item = (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.album = "Album";
        item.artist = "Artist";
        item.type = AudioItem.TrackType.URL;
        item.uri = "http://example.com/a.mp3";

        // Group 4 marks the share entry, and the text comes from row 0 as edited above.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The title comes first, then album and artist in parentheses, then a space and the uri,
        // because the type is URL.
        assertEquals("Listening to Lagu 1.1 (Album, Artist) http://example.com/a.mp3", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
