package com.brameto.laguarmadamp3offline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content view through setContentView() before the
 * subclass looks up its views, then sets up the action bar from the subclass's hooks; the
 * toolbar colours are handed to onToolbarSwatchReady once the views exist, and onDelayedAdLoad
 * runs a moment after the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    static final long AD_LOAD_DELAY_MILLIS = 1000L;
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds out whether a screen's parent is part of this app.
     */
    public static class ActivityHelper {
        /**
         * @param style The app style whose parent screens count.
         * @return true if one of the activity's parent classes is an activity of this app.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app.
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                bar.hide();
            }
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // -1 as the text colour: the subclass takes it from the toolbar theme.
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && (isDetailActivity() || isParentReachable())) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Completes a subclass's options menu.
     *
     * @param showMenu Whether the menu is to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleId);
        }
    }

    /**
     * Called a moment after onCreate, when the screen has settled; loads the ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colour and its text colour (-1: take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Sets the screen's layout; onCreate calls it first.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return true to colour the status bar from the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return Class names of the activities that may be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
