/*
 * Runs every shared audio screen test against the Audio628487 screen, whose row titles start with
 * "Nature".
 */
package com.mivorio.dev936288.app1073611;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio628487Test extends AudioScreenTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio628487.class;
    }

    @Override
    protected String name() {
        return "Nature";
    }
}
