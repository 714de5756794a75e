/*
 * Checks that on Audio219546 the pause choice in a row's menu pauses the playing playlist even
 * when a row other than the playing one is chosen. Row 0 is played, then pause is chosen on row 1,
 * and the host's audio service must report paused.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Where Audio219546 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219546Test {

    /** Pause in a row's menu (group 16) acts on any row of the playing playlist, not only the current one. */
    @Test
    public void pauseFromAnotherRowPausesThePlaylist() {
        AppHost host = new AppHost();
        Audio219546 screen = Robolectric.buildActivity(Audio219546.class).setup().get();
        host.run();
        // Row 0 starts playing, and host.run() lets the audio service reach the playing state.
        screen.onItemClick(0);
        host.run();
        assertTrue(host.audioService.isPlaying());

        // Position 1 is a different row from the one playing.
        RoboMenuItem pause = new RoboMenuItem(1);
        pause.setGroupId(16);
        screen.onContextItemSelected(pause);
        host.run();
        assertTrue(host.audioService.isPaused());
    }
}
