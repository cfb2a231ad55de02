package com.mivorio.dev936288.app1073611;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ActivityLauncher {
    /**
     * Starts the screen, with a shared element transition of the given views when there are any; a
     * missing view is left out.
     */
    @SafeVarargs
    public static void start(Activity activity, String className, Pair<View, String>... sharedElements) {
        List<Pair<View, String>> shown = new ArrayList<>();
        for (Pair<View, String> element : sharedElements) {
            if (element.first != null) {
                shown.add(element);
            }
        }
        Bundle options = shown.isEmpty() ? null
                : ActivityOptionsCompat.makeSceneTransitionAnimation(activity, shown.toArray(new Pair[0])).toBundle();
        activity.startActivity(new Intent().setClassName(activity, className), options);
    }
}
