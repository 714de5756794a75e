/*
 * Checks which toast one screen shows when a track-info lookup is opened with no track picked.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Where Audio219498 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219498Test {

    /** A track-info lookup with no pending track ends with "no info" for an empty title, not the failure toast. */
    @Test
    public void lookupWithoutATrackSaysThereIsNoInfo() {
        AppHost host = new AppHost();
        Audio219498 screen = Robolectric.buildActivity(Audio219498.class).setup().get();
        host.run();
        // Dialog 3 starts the lookup. No row was clicked, so no track is pending.
        screen.showDialog(3);
        // Idling runs the posted outcome so the toast exists before the assertion.
        ShadowLooper.idleMainLooper();
        // The no-info message is formatted with an empty title.
        assertEquals(screen.getString(R.string.track_has_no_info, ""), ShadowToast.getTextOfLatestToast());
    }
}
