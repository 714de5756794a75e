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

/** Where Audio219503 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219503Test {

    /** A track-info lookup with no pending track ends with the internal-error toast, not the failure toast. */
    @Test
    public void lookupWithoutATrackReportsAnInternalError() {
        AppHost host = new AppHost();
        Audio219503 screen = Robolectric.buildActivity(Audio219503.class).setup().get();
        host.run();
        // Dialog 3 starts the lookup. No row was clicked, so no track is pending.
        screen.showDialog(3);
        // Idling runs the posted outcome so the toast exists before the assertion.
        ShadowLooper.idleMainLooper();
        // The expected toast is the internal-error message, which takes no format argument.
        assertEquals(screen.getString(R.string.internal_error), ShadowToast.getTextOfLatestToast());
    }
}
