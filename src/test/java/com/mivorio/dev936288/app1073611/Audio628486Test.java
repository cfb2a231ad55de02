/*
 * Runs the shared AudioScreenTest checks under Robolectric against Audio628486 with the name
 * "Radio". It reports that this screen does not resume queued downloads.
 */
package com.mivorio.dev936288.app1073611;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio628486Test extends AudioScreenTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio628486.class;
    }

    @Override
    protected boolean resumesQueuedDownloads() {
        return false;
    }

    @Override
    protected String name() {
        return "Radio";
    }
}
