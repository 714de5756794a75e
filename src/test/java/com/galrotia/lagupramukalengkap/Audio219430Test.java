/*
 * Checks that one screen's share text for a playlist row ends with the row's uri once the row is
 * marked as a URL track, reading EXTRA_TEXT from the activity intent it starts.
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

/** Where Audio219430 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219430Test {

    /** A row's share text adds the uri of any remote track, not only of a radio station. */
    @Test
    public void shareTextAddsTheUriOfARemoteTrack() {
        new AppHost();
        Audio219430 screen = Robolectric.buildActivity(Audio219430.class).setup().get();
        // The row is edited in place, and the screen shares from the same object.
        AudioItem item = (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The test sets the type to URL so the row counts as remote even if it is not a radio
        // station.
        item.type = AudioItem.TrackType.URL;
        item.uri = "http://example.com/a.mp3";

        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // With no tags set by the test, no parentheses appear, so a single space separates the
        // title from the uri.
        assertEquals("Listening to Lagu 3.1 http://example.com/a.mp3", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
