/*
 * Buffers the start of a stream and finds the first Vorbis comment header in it. It then skips the
 * vendor string and reads the comment list into a TrackInfo. Each length and count is a 4-byte
 * little-endian field read by littleEndian, which throws on a field lying past the buffered bytes.
 * indexOf finds where the header starts.
 */
package com.mivorio.dev936288.app1073611;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A cancellable look-up of a track's metadata, run off the main thread. */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    private static final int MAX_HEADER_BYTES = 64 * 1024;
    /**
     * Packet type 3 followed by the word vorbis opens a Vorbis comment header.
     */
    private static final byte[] VORBIS_COMMENT = {3, 'v', 'o', 'r', 'b', 'i', 's'};

    /**
     * Reads the tags of an Ogg Vorbis file from its comment header (TITLE, ARTIST, ALBUM, DATE);
     * null when the stream has no such header.
     */
    static TrackInfo readTags(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops once 64 KiB are held, though the last read may add up to 8191 bytes more; a header
        // starting beyond the buffered bytes is not found.
        for (int count; head.size() < MAX_HEADER_BYTES && (count = in.read(buffer)) != -1; ) {
            head.write(buffer, 0, count);
        }
        byte[] data = head.toByteArray();
        int at = indexOf(data, VORBIS_COMMENT);
        if (at < 0) {
            return null;
        }
        int pos = at + VORBIS_COMMENT.length;
        // Skips the vendor string: its 4-byte length field plus that many bytes.
        pos += 4 + littleEndian(data, pos);
        TrackInfo info = new TrackInfo();
        // A count of zero or less skips the loop and returns a TrackInfo with no tags set.
        int count = littleEndian(data, pos);
        pos += 4;
        for (int i = 0; i < count; i++) {
            int length = littleEndian(data, pos);
            pos += 4;
            // A comment running past the buffered bytes ends the loop, and the tags read so far
            // are returned.
            if (pos + length > data.length) {
                break;
            }
            String comment = new String(data, pos, length, StandardCharsets.UTF_8);
            pos += length;
            int equals = comment.indexOf('=');
            String value = comment.substring(equals + 1);
            // Names match case-insensitively, so "title=Song" sets title to "Song". A comment
            // without '=' gets the empty name and is ignored, as is any name other than the four.
            switch (comment.substring(0, Math.max(equals, 0)).toUpperCase()) {
                case "TITLE":
                    info.title = value;
                    break;
                case "ARTIST":
                    info.artist = value;
                    break;
                case "ALBUM":
                    info.album = value;
                    break;
                case "DATE":
                    info.year = value;
                    break;
            }
        }
        return info;
    }

    private static int littleEndian(byte[] data, int pos) throws IOException {
        // The pos < 0 test catches a position that wrapped negative after a large length was
        // added.
        if (pos < 0 || pos + 4 > data.length) {
            throw new IOException("truncated comment header");
        }
        // The least significant byte comes first: bytes 1, 2, 0, 0 give 1 + 2 × 256 = 513.
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
