/*
 * Walks the launcher through each screen id taken from -Dscreens or BUILT. For each id it finds
 * the row by binary search in MainActivity.SCREEN_IDS, taps it and builds the started activity
 * from that intent. It then checks the screen's title, that its playlist has tracks, and that
 * tapping the first track plays it and shows its title. The second test opens the same screen
 * twice and expects the second opening to keep the first one's playback and track index. The id is
 * the assertion message throughout, so a failure names the screen.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The screens in the build; -Dscreens=219416,219429 tries others. */
    private static final String BUILT = "219416,219429,219430,219431,219432,219434,219436,219438,219439,219440,219494,219498,219499,219503,219505,219506,219508,219512,219513,219514,219516,219517,219519,219521,219522,219524,219526,219527,219529,219531,219532,219535,219536,219538,219540,219541,219542,219543,219544,219546,219548,219550,219552,219555,219556,219559";

    @Test
    public void everyScreenOpensFromTheLauncherAndPlaysItsFirstTrack() {
        AppHost host = new AppHost();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView)launcher.findViewById(R.id.screens);
        for (String id : System.getProperty("screens", BUILT).split(",")) {
            // binarySearch finds the row only while SCREEN_IDS stays sorted ascending.
            int position = Arrays.binarySearch(MainActivity.SCREEN_IDS, Integer.parseInt(id));
            list.performItemClick(null, position, position);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            AndromoActivity screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
            host.run();
            // The expected title is looked up by resource name, e.g. Audio219540_activity_title
            // for id 219540. getIdentifier gives 0 for a missing name, and getString then throws.
            assertEquals(id, launcher.getString(screen.getResources().getIdentifier(
                "Audio" + id + "_activity_title", "string", launcher.getPackageName())), screen.getTitle().toString());
            PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
            assertTrue(id, adapter.getItemCount() > 0);

            ((PlaylistAdapter.ItemClickListener)screen).onItemClick(0);
            host.run();
            assertTrue(id, host.audioService.isPlaying());
            assertEquals(id, ((AudioItem)adapter.getItem(0)).title,
                ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
        }
    }

    @Test
    public void aScreenOpenedAgainWhileItsPlaylistPlaysLeavesThePlaybackAlone() {
        AppHost host = new AppHost();
        Audio219431 screen = Robolectric.buildActivity(Audio219431.class).setup().get();
        host.run();
        screen.onItemClick(1);
        host.run();

        Robolectric.buildActivity(Audio219431.class).setup();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
    }

    /**
     * Turns the started intent's component into a class to build. An unknown name fails the test
     * as an AssertionError, and a class that is not an AndromoActivity throws from asSubclass.
     */
    private static Class<? extends AndromoActivity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(AndromoActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
