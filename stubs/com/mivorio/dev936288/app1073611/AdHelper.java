// Stand-in for the ad service wrapper: no ad service is had here, so no ad is shown.
package com.mivorio.dev936288.app1073611;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
