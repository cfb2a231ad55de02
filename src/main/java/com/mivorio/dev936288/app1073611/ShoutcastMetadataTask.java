package com.mivorio.dev936288.app1073611;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast-style stream server's status page, /7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class ShoutcastMetadataTask extends MetadataTask<String, PlaylistResult> {
    /** The server could not be reached. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The server answered with an error status. */
    public static final int ERROR_HTTP = -2;
    /** The page is not a status page. */
    public static final int ERROR_MALFORMED = -3;

    public interface ResultListener {
        void onPlaylistReady(PlaylistResult result);

        /** The status page of the stream at url failed; the empty result follows. */
        void onError(String url, int errorCode);
    }

    private final ResultListener listener;
    private String url;
    private int errorCode;

    public ShoutcastMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    /** The handler receives the statistics, or null when the status page failed. */
    public ShoutcastMetadataTask(final PlaylistResultHandler handler) {
        this(new ResultListener() {
            private boolean failed;

            @Override
            public void onPlaylistReady(PlaylistResult result) {
                handler.onResult(failed ? null : result);
            }

            @Override
            public void onError(String url, int errorCode) {
                failed = true;
            }
        });
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast answers browsers only with a page that is not the status line.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return PlaylistResult.empty();
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) != -1 && body.size() < 65536; ) {
                        body.write(buffer, 0, count);
                    }
                    page = body.toString("UTF-8");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return PlaylistResult.empty();
        }
        PlaylistResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_MALFORMED;
            return PlaylistResult.empty();
        }
        return result;
    }

    /** The statistics of a status page, or null when it holds none. */
    static PlaylistResult parse(String page) {
        String text = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            PlaylistResult result = new PlaylistResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onPlaylistReady(result);
    }
}
