package com.galrotia.lagupramukalengkap;

import android.content.Context;

/**
 * The app's colours and its name as the share text shows it.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name, for a share text that has no track to name. */
    public static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
