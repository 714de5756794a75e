/*
 * Opens the launcher and checks that it lists 46 screens with Audio219540's title at position 34.
 * It then taps that row and expects an Audio219540 start intent, builds that screen from the
 * intent, and expects Up to start MainActivity.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsEveryScreenByTitleAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView)launcher.findViewById(R.id.screens);
        // 46 is the number of ids in ScreensTest's BUILT list, and 219540 sits at position 34 of
        // that ascending list.
        assertEquals(46, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio219540_activity_title), list.getAdapter().getItem(34));

        list.performItemClick(null, 34, 34);
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio219540.class.getName(), started.getComponent().getClassName());

        // Up goes back to the launcher
        new AppHost();
        Audio219540 screen = Robolectric.buildActivity(Audio219540.class, started).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
