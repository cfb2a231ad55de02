/*
 * Each activity is created through launch, which loads the intent's component as a class and runs
 * Robolectric's full setup on it, so the screen opened by a tap is built the same way as the first
 * one. The two-second deadline is fixed before the tap and is waited on only when a grid position
 * is given. The final screen is printed through a recursive walk of its views, then measured, laid
 * out and drawn at an exact pixel size.
 */
package com.mivorio.dev936288.app1073611;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: launches the manifest's launcher activity, taps the dashboard item
 * given by -Dopen=N (none by default), lets the services run for two seconds, prints the texts the screen shows and writes
 * target/screenshot.png, on a phone's 1080x1920 screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher match is taken; with none, get(0) throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Making the intent explicit gives launch a component name to load the class from.
        Activity activity = launch(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        long end = System.currentTimeMillis() + 2000;
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            android.support.v7.widget.RecyclerView grid = activity.findViewById(R.id.recycler);
            // The position is parsed from the open property, so a non-number throws here, and a
            // position with no bound view holder fails as well.
            grid.findViewHolderForAdapterPosition(Integer.parseInt(open)).itemView.performClick();
            activity = launch(Shadows.shadowOf(activity).getNextStartedActivity());
            device.runUntil(() -> System.currentTimeMillis() > end);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        // w360dp-h640dp at xxhdpi, a 3x density, is 1080 by 1920 pixels, so exact measure specs of
        // that size match the configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * asSubclass throws if the component is not an Activity; setup carries the activity through
     * create, start and resume and makes it visible.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A view that is not VISIBLE is skipped along with its whole subtree; the rest is walked depth
     * first, parents before children, and any TextView, buttons included, prints its text when
     * non-empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
