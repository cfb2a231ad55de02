/*
 * Holds the cache records of one cache file, each with a file name, saved flag, status and
 * progress, in an access-ordered LinkedHashMap. Reading or creating a record makes it the most
 * recent, and put() trims from the least recent end, deleting a trimmed record's saved file
 * through a FileDeleteTask. Setters create a missing record through obtain(), while getters fall
 * back to CacheItem.empty() without adding one. read() and write() use the same field order, so a
 * written map reads back with its records and their recency order. Status changes go to
 * changeListener and delete results to deleteListener.
 */
package com.mivorio.dev936288.app1073611;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by URL, at most maxSize of them: adding one more drops
 * the least recently used record and deletes its file.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With maxSize 0, put() removes a record as soon as it is added, so this shared map holds
     * none; setters on it change a record that is already gone.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxSize;
    /**
     * The true argument orders entries by access: get and put move an entry to the end, so
     * iteration starts at the least recently used; containsKey does not count as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    public DeleteListener deleteListener;
    public AudioCacheManager.StatusListener changeListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** Takes over the other map's records; where both hold a URL, the other's record wins. */
    public synchronized void merge(AudioCacheMap other) {
        // The other map's CacheItem objects themselves are put in, and each put may evict this
        // map's older records and delete their files.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean contains(String key) {
        // A null key counts as absent instead of being looked up.
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // get counts as an access and moves the record to the most recent end; a null or missing
        // key yields CacheItem.empty() and adds nothing.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item;
        // The compare and the set run under the lock, but the listener is called after it is
        // released, and only when the status really changed; a missing key first gets a new
        // record.
        synchronized (this) {
            item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        if (changeListener != null) {
            changeListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).saved = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void update(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).saved;
    }

    /** The file of a URL in the cache folder, or "" when it has none. */
    public synchronized String getPath(String key) {
        String name = getItem(key).filename;
        return name.isEmpty() ? "" : new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return CacheSettings.directory;
    }

    /** A file name of the URL's own, told apart from other URLs' files of the same name. */
    public String createFileName(String key) {
        // The key's hash in hex keeps two URLs that end in the same file name apart, e.g. two URLs
        // both ending in a.mp3, unless their hashes collide; a negative hash prints as eight hex
        // digits because toHexString treats it as unsigned.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).filename = fileName;
    }

    public synchronized String getUrl(String key) {
        // contains does not count as an access, so this leaves the recency order as it was.
        return contains(key) ? key : "";
    }

    /**
     * Callers hold the lock; a missing record is created empty and added through put, which may
     * evict others.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // The iterator is made after the insert, so entries go from the least recently used end
        // until the size is back within maxSize; e.g. with maxSize 2 holding a and b, putting c
        // drops a.
        while (items.size() > maxSize && eldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            // Only a record that was saved and has a file name gets its file deleted; the listener
            // is read when the result arrives, not when the delete starts.
            if (entry.getValue().saved && !entry.getValue().filename.isEmpty()) {
                final String path = new File(getDirectory(), entry.getValue().filename).getAbsolutePath();
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(entry.getKey(), path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** Reads a cache file of the app's files folder; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Records go straight into items, not through put, so reading evicts nothing and deletes
        // no files, whatever the default size.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            // Per file an int count, then per record the key, file name, saved flag, status name
            // and progress; a count of zero or less gives an empty map, and a file that ends early
            // throws EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.filename = in.readUTF();
                item.saved = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // Entries go out least recently used first, so read() rebuilds the same recency order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().filename);
                out.writeBoolean(entry.getValue().saved);
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
            }
        }
    }
}
