package com.mivorio.dev936288.app1073611;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher {
    public static void start(Activity activity, String className) {
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
