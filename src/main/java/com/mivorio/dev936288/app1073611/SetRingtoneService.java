/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track from app
 * assets or over the network, creates a media-store entry flagged for the requested sound type,
 * streams the bytes into it and sets it as the default. The outcome goes back as a local
 * broadcast: action RINGTONE_SET with the new sound's URI, or action ERROR with the exception
 * message. Both carry RINGTONE_TYPE.
 */
package com.mivorio.dev936288.app1073611;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of AUDIO_FOLDER, or a URL) to the shared folder for its kind of sound,
 * registers it with the media store and makes it the device's default sound of RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by every extra key and broadcast action this service reads or sends.
     */
    private static final String P = "com.mivorio.dev936288.app1073611.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(P + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "RINGTONE_TYPE", type);
        // With folder "tones" and uri "a.mp3" the asset path is "tones/a.mp3"; an absent or empty
        // folder uses the uri alone.
        String asset = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
            // TYPE_ALARM maps to the alarms folder, TYPE_NOTIFICATION to notifications, and any
            // other type to ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file is named after the last path segment of the uri, and that name's extension
            // selects the MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store places the file and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before API 29 the folder is created here and the entry's DATA column names the
                // file written below.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The entry is inserted before any bytes are written, so the API 29 branch can open a
            // stream on its URI.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = Build.VERSION.SDK_INT >= 29 ? getContentResolver().openOutputStream(sound) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply.putExtra(P + "RINGTONE_URI", sound);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a reply is still sent; a null message becomes the
            // text "null".
            reply.setAction(P + "ERROR").putExtra(P + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent on both paths, after the try block.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
