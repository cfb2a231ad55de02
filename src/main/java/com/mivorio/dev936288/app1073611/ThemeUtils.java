package com.mivorio.dev936288.app1073611;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Lookups in a context's theme. */
public class ThemeUtils {

    /** The context themed as the named activity of this app is. */
    public static Context resolveActivityTheme(Context context, String className) {
        try {
            int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            return new ContextThemeWrapper(context, theme);
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }

    /** The resource an attribute of the theme names, or 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The context themed with a style, e.g. the toolbar's. */
    public static Context wrap(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The colour of text and icons drawn in that theme. */
    public static int getActiveColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour at half strength, for controls that are off. */
    public static int getInactiveColor(Context context, int activeColor) {
        return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
    }

    /** The name of the theme an activity (or else the app) is given in the manifest. */
    static String getThemeName(Context context) {
        int theme = context.getApplicationInfo().theme;
        if (context instanceof Activity) {
            try {
                theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return theme == 0 ? "" : context.getResources().getResourceEntryName(theme);
    }
}
