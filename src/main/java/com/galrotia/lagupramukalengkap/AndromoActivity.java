package com.galrotia.lagupramukalengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, and sends Up to the parent
 * screen, the first class named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: its first parent class exists.
     */
    public static class ParentActivityChecker {
        public boolean isReachable(AndromoActivity activity, String theme) {
            return getParentClass(activity) != null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Receives the toolbar's colours; -1 stands for a colour that is not known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int detailColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no image to take a palette from: its swatch is the theme's primary colour.
        TypedValue value = new TypedValue();
        if (isToolbarEnabled() && getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            onToolbarSwatchReady(value.data, -1);
        }
    }

    /** Sets the toolbar's title. */
    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends a screen's onCreateOptionsMenu once it has inflated its own menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Loads the screen's ads; the ad helper is a stand-in, so there is nothing more to load. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    static Class<?> getParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null && names.length > 0) {
            try {
                Class<?> parent = Class.forName(names[0]);
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // no such screen
            }
        }
        return null;
    }
}
