/*
 * Checks two of one screen's playlist actions. First, pause from a row's context menu must pause
 * playback started from row 0. Second, the share text must list album, artist and year. Each test
 * builds its own host and screen, and run() is called after every step that starts services.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Where Audio219514 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219514Test {

    /** Pause in a row's menu (group 16) acts on any row of the playing playlist, not only the current one. */
    @Test
    public void pauseFromAnotherRowPausesThePlaylist() {
        AppHost host = new AppHost();
        Audio219514 screen = Robolectric.buildActivity(Audio219514.class).setup().get();
        host.run();
        // The click asks for row 0 to play, and run() delivers the resulting start intent to the
        // audio service.
        screen.onItemClick(0);
        host.run();
        assertTrue(host.audioService.isPlaying());

        // Group 16 with item id 1 is pause, chosen here without tying it to the playing row.
        RoboMenuItem pause = new RoboMenuItem(1);
        pause.setGroupId(16);
        screen.onContextItemSelected(pause);
        // Any intent the pause starts must be delivered before the service's state is checked.
        host.run();
        assertTrue(host.audioService.isPaused());
    }

    /** A shared track names its album before its artist. */
    @Test
    public void shareTextNamesTheAlbumFirst() {
        AppHost host = new AppHost();
        Audio219514 screen = Robolectric.buildActivity(Audio219514.class).setup().get();
        host.run();
        // The adapter's item is edited in place, and the screen shares from the same object.
        AudioItem track = (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        track.artist = "Kak Pembina";
        track.album = "Pramuka";
        track.year = "1961";

        // Group 4 selects sharing for row 0.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Album comes first, then artist, then year.
        assertEquals("Listening to Lagu 20.1 (Pramuka, Kak Pembina, 1961)", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
