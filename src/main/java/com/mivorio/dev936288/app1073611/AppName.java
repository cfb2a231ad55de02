package com.mivorio.dev936288.app1073611;

import android.content.Context;

/** The app's name, from its manifest label. */
public class AppName {
    public static int getResourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
