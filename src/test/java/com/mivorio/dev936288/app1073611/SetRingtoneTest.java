/*
 * Starts SetRingtoneService with an asset track and a ringtone type and checks its result
 * broadcasts. A present asset is copied, its content URI comes back on RINGTONE_SET and becomes
 * the system default for that type, while a missing asset gives ERROR and no RINGTONE_SET. readAll
 * lets the copy be compared byte for byte with the asset it came from.
 */
package com.mivorio.dev936288.app1073611;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String P = "com.mivorio.dev936288.app1073611.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device(P + "RINGTONE_SET", P + "ERROR");

    /**
     * The item is always an ASSET track titled Morning Tune 1 read from the Audio626296 folder;
     * only the file name and the ringtone type vary.
     */
    private void set(String uri, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Morning Tune 1", "", AudioItem.Type.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Audio626296").putExtra(P + "RINGTONE_TYPE", type));
    }

    @Test
    public void copiedTrackBecomesTheDefaultAlarm() throws IOException {
        set("track1.ogg", RingtoneManager.TYPE_ALARM);
        Uri sound = device.await(P + "RINGTONE_SET").getParcelableExtra(P + "RINGTONE_URI");
        assertNotNull(sound);
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
             InputStream track = app.getAssets().open("Audio626296/track1.ogg")) {
            assertArrayEquals(readAll(track), readAll(copy));
        }
    }

    /**
     * Reads until read returns -1, keeping only the count filled each time; a 10000-byte stream
     * may arrive as 4096, 4096 and 1808 bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    @Test
    public void missingAssetIsAnError() {
        set("missing.ogg", RingtoneManager.TYPE_RINGTONE);
        device.await(P + "ERROR");
        assertNull(device.find(P + "RINGTONE_SET"));
    }
}
