/*
 * Checks that on Audio219532 the share text of a remote track that is not a live stream ends with
 * its address. The first row is turned into a URL track with an http uri. Then the row menu's
 * group-4 item is chosen, and the text extra of the activity it starts is compared with the title
 * followed by the uri.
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

/** Where Audio219532 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219532Test {

    /** A shared track on a server (not only a live stream) ends with its address. */
    @Test
    public void shareTextOfARemoteTrackEndsWithItsAddress() {
        new AppHost();
        Audio219532 screen = Robolectric.buildActivity(Audio219532.class).setup().get();
        AudioItem item = (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The URL type together with an http uri is what adds the address; the row keeps its
        // loaded title "Lagu 31.1".
        item.type = AudioItem.TrackType.URL;
        item.uri = "http://example.com/a.mp3";

        // The RoboMenuItem's id carries the row position and its group id picks the menu action,
        // the same way the Audio219540 tests pass them.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        // Sharing starts an activity, not a service, so the intent is read from the shadow's queue
        // of started activities.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Lagu 31.1 http://example.com/a.mp3", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
