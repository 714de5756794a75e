package com.galrotia.lagupramukalengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service: a plain stand-in that shows no ad. The ad service itself is
 * not part of this project.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into the layout; the stand-in leaves the layout empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads when a screen restarts. */
    public static void refresh() {
    }
}
