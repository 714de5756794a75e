/*
 * Checks that on Audio219527, showTrackInfo writes the live stream's listener line as current
 * listeners out of the maximum. The screen is built, and the first row is taken from the
 * recycler's adapter. A TrackResult is handed in directly, and the main looper is drained before
 * shoutcastText is read.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Where Audio219527 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219527Test {

    /** A live stream's listener line counts the current listeners out of the maximum, not the unique ones. */
    @Test
    public void listenerLineCountsOutOfTheMaximum() {
        // The AppHost is created before the activity is built, as in the other screen tests. It is
        // not kept because this test drives no service through it.
        new AppHost();
        Audio219527 screen = Robolectric.buildActivity(Audio219527.class).setup().get();
        AudioItem item = (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);

        // Of these arguments, only the 3 and the 50 appear in the expected text "Listeners: 3 of
        // 50".
        screen.showTrackInfo(item, new TrackResult(3, 1, 5, 50, 7, 128, "Song"));
        ShadowLooper.idleMainLooper();
        // The whole text is the failure message, so a failing run shows what the line actually
        // said.
        assertTrue(screen.shoutcastText, screen.shoutcastText.contains("Listeners: 3 of 50"));
    }
}
