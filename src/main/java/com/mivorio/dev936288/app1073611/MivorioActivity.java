package com.mivorio.dev936288.app1073611;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewStub;
import android.widget.Toolbar;

/**
 * Base of every screen: lays out the screen through its setContentView() hook, puts the app bar
 * named by the theme's app_bar_layout in place and makes its toolbar the action bar.
 */
public abstract class MivorioActivity extends FragmentActivity {

    protected Toolbar toolbar;
    protected boolean sharedElementTransitionsEnabled;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ViewStub appBar = (ViewStub) findViewById(R.id.app_bar);
        if (appBar != null && isToolbarEnabled()) {
            appBar.setLayoutResource(ThemeUtils.resolveResourceId(this, R.attr.app_bar_layout));
            appBar.inflate();
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views exist now: colour them from the theme's primary colour.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** swatch is the app bar's colour, color the colour for views drawn on it; -1 means none. */
    protected void onToolbarSwatchReady(int swatch, int color) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether the activity's theme is the named one. */
    public static class ThemeHelper {
        public boolean isTheme(Context context, String themeName) {
            return ThemeUtils.getThemeName(context).toLowerCase().contains(themeName.toLowerCase());
        }
    }

    /** Up navigation is there in the named theme, for a screen that the root dashboard lists. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String themeName) {
            return new ThemeHelper().isTheme(activity, themeName);
        }
    }
}
