/*
 * Reads the tags of the first asset descriptor's stream in the background, then hands the
 * resulting TrackInfo to the callback once the task completes.
 */
package com.mivorio.dev936288.app1073611;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of an asset file. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try (InputStream in = files[0].createInputStream()) {
            return readTags(in);
        } catch (IOException e) {
            // A failure to open or read the stream becomes null, so the callback must accept a
            // null TrackInfo.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
