/*
 * Opens an HTTP connection and checks the status and content type before touching the file. It
 * then copies the body in chunks of the listener's size, reporting the running total after each
 * one. The listener gets the total size once, before any progress report. Stopping through it
 * returns normally with the file removed, and the connection is disconnected on every exit.
 */
package com.mivorio.dev936288.app1073611;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file, reporting progress after each chunk; the file stays only when the transfer is whole. */
public class DownloadHelper {
    public interface ProgressListener {
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean reportProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * A non-2xx status or an unwanted type throws before toFile is opened, so a file already at
     * that path is left as it was.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the status class: 200 and 206 give 2 and pass, while 304 and
            // 404 give 3 and 4 and throw.
            if (code / 100 != 2) {
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters are dropped, so "audio/mpeg; charset=x" compares as "audio/mpeg"; a
            // missing header compares as "".
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(fromUri + ": unacceptable content type " + mimeType);
            }
            // The value is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[listener.getBufferSize()];
            long done = 0;
            boolean complete = false;
            // FileOutputStream truncates any existing file at toFile.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // The total is counted after the write, so it equals the bytes already in the
                    // file.
                    if (listener.reportProgress(done)) {
                        // Returns without an exception; complete stays false, so the file is
                        // deleted below.
                        return;
                    }
                }
                complete = true;
            } finally {
                // A cancelled or failed transfer leaves no partial file to count as downloaded.
                if (!complete) {
                    // The streams are already closed when this finally runs, so the delete happens
                    // on a closed file.
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
