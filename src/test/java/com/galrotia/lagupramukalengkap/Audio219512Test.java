/*
 * Checks one screen's share text for its first bundled row, left exactly as loaded, by choosing
 * share from the context menu and reading EXTRA_TEXT.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Where Audio219512 differs from Audio219540 in a rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio219512Test {

    /** A shared track reads "title (album, artist, description)": the description is shared, not the year. */
    @Test
    public void sharedTrackTextCarriesItsDescription() {
        AppHost host = new AppHost();
        Audio219512 screen = Robolectric.buildActivity(Audio219512.class).setup().get();
        // Lets the services started during setup finish, so the row holds what loading gave it.
        host.run();
        // Group 4 selects sharing for row 0.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The test edits nothing, so the parenthesised part comes only from the row's own data.
        assertEquals("Listening to Lagu 18.1 (Bundled track)", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
