/*
 * Fetches a URL in the background and parses tags from the response body. It hands the result, or
 * null on an I/O failure, to the callback.
 */
package com.mivorio.dev936288.app1073611;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the tags of an audio file at a URL from the start of the file. */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // try-with-resources closes the stream before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                return readTags(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, including one from connecting, becomes null, which onPostExecute
            // passes to the callback.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
