/*
 * Runs the app end to end for a person to read, without asserting anything. It starts StubServer
 * on the fixed port 8765, opens the launcher and prints its title and rows. Next it taps the row
 * of the screen named by -Dscreen, builds that activity from the started intent, and prints its
 * title, every track (title, type, description) and the player's title and time fields. The server
 * is stopped in finally, so a failure anywhere still releases the port.
 */
package com.galrotia.lagupramukalengkap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * Starts the app under Robolectric, its host here, with the stand-in server: the manifest's
 * launcher, then the playlist screen named by -Dscreen (default Audio219540), printing what they
 * show. README: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port is fixed rather than 0, so if 8765 is taken, start throws IllegalStateException
        // before anything runs.
        StubServer server = StubServer.start(8765);
        try {
            AppHost host = new AppHost();
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = (ListView)launcher.findViewById(R.id.screens);
            System.out.println("== " + launcher.getTitle());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + list.getAdapter().getItem(i));
            }
            String screen = System.getProperty("screen", "Audio219540");
            // substring(5) drops the "Audio" prefix, so Audio219540 becomes 219540; binarySearch
            // needs SCREEN_IDS sorted ascending.
            int position = java.util.Arrays.binarySearch(MainActivity.SCREEN_IDS, Integer.parseInt(screen.substring(5)));
            list.performItemClick(null, position, position);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            AndromoActivity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AndromoActivity.class), intent).setup().get();
            host.run();
            System.out.println("== " + activity.getTitle());
            RecyclerView tracks = (RecyclerView)activity.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter)tracks.getAdapter();
            // The null check on the adapter lets the printout go on to the player line for a
            // screen that has no playlist adapter.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = (AudioItem)adapter.getItem(i);
                System.out.println("  " + item.title + " [" + item.type + "] " + item.description);
            }
            System.out.println("  player: " + ((TextView)activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView)activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView)activity.findViewById(R.id.time_total)).getText());
        } finally {
            server.stop();
        }
    }
}
