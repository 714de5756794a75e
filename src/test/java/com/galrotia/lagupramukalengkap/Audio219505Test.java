/*
 * Checks how one screen answers the shuffle-on option. The screen must change the audio service's
 * mode while returning false from onOptionsItemSelected.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Where Audio219505 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219505Test {

    /** The shuffle menu items change the mode but report the selection as not handled. */
    @Test
    public void shuffleMenuItemChangesTheModeButIsNotReportedHandled() {
        AppHost host = new AppHost();
        Audio219505 screen = Robolectric.buildActivity(Audio219505.class).setup().get();
        // The bound service must be settled before the option is chosen.
        host.run();
        // The false return means the screen reports the item as unhandled.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on)));
        // The mode is read from the same service instance the screen is bound to.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }
}
