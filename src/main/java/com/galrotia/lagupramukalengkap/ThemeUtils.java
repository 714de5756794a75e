/*
 * Static helpers that read values from a context's theme: raw attribute data, fully resolved
 * colours, and the primary and secondary text colours. obtainStyle wraps a context in a style so
 * the text-colour lookups read that style instead. No call keeps state, so they can be used in any
 * order.
 */
package com.galrotia.lagupramukalengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With false, references are not followed, so an attribute that points at a resource
        // leaves that resource's id in value.data. An attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context themed with a style. */
    public static Context obtainStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour a theme attribute resolves to, or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With true, references are followed to the final value, so data holds the colour itself.
        // The 0 returned on failure is also transparent black, so it cannot be told apart from a
        // real transparent colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** A theme's primary text colour: the foreground of its controls. */
    public static int getTextColor(Context themedContext) {
        TypedArray array = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            // White is the fallback when the theme defines no primary text colour.
            return array.getColor(0, Color.WHITE);
        } finally {
            // The TypedArray goes back to the pool here, even when getColor throws.
            array.recycle();
        }
    }

    /** A theme's secondary text colour, or the colour given dimmed to half when it has none. */
    public static int getSecondaryTextColor(Context themedContext, int color) {
        TypedArray array = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            // Only the alpha is halved. For example, 0xFF808080 becomes 0x7F808080, since 255 / 2
            // is 127.
            int dimmed = Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
            return array.getColor(0, dimmed);
        } finally {
            array.recycle();
        }
    }
}
