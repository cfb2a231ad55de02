/*
 * Holds a screen's tracks as AudioItems, with a current index and a list of positions that
 * playOrder, next and previous walk. PlaylistExpander gathers tracks from resource arrays, reading
 * list entries from assets. Its build() copies the expander's fields and tracks into a new
 * Playlist, shuffling the order in SHUFFLE mode. PlaylistLoader writes a playlist to a private
 * file and reads it back through an expander, then puts the saved order and index back. The order
 * list stays a permutation of 0..size-1, which setItems enforces whenever the tracks change.
 */
package com.mivorio.dev936288.app1073611;

import android.content.Context;
import android.content.res.AssetManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the one selected, and the order they play in: in sequence, or in a
 * shuffled order, with the repeat mode deciding what follows the last one.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC}

    /** MANUAL: the user asked for the next track; AUTOMATIC: the track before it ended. */
    public enum Advance {MANUAL, AUTOMATIC}

    /**
     * An empty playlist with id "" and no tracks; every getDefault() caller gets this one shared
     * instance.
     */
    private static final Playlist DEFAULT = new PlaylistExpander("", "").build();

    public String id;
    public String title;
    public String creator = "";
    public String image = "";
    public String annotation = "";
    public String info = "";
    public String className = "";
    /** The folder of the assets the tracks name: the part of the id before its first '/'. */
    public String assetFolder = "";
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: positions of items; shuffled in SHUFFLE mode. */
    private List<Integer> order = new ArrayList<>();
    /**
     * Holds -1 until a track is selected. next() then starts at the first track in play order and
     * previous() at the last, because looking up -1 in the order gives -1.
     */
    private int currentIndex = -1;

    public static Playlist getDefault() {
        return DEFAULT;
    }

    /** Whether a track-types array holds an entry that lists further tracks. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] files = context.getResources().getStringArray(filesArrayRes);
        String[] types = context.getResources().getStringArray(typesArrayRes);
        // Only positions present in both arrays are checked: with 5 types and 3 files, just the
        // first 3 types count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        // Compares the id alone, so titles, tracks and order may differ; isIdenticalTo checks
        // those too.
        return other != null && id.equals(other.id);
    }

    /** Same playlist, same tracks, in the same order, with the same track selected. */
    public boolean isIdenticalTo(Playlist other) {
        // The cheap checks on id, size, order and selection come first, and the per-track loop
        // runs only when all of them pass. The order is compared even in SEQUENTIAL mode, where
        // play does not use it.
        if (!isSameAs(other) || other.size() != size() || !hasSameOrderAs(other) || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrderAs(Playlist other) {
        return other != null && order.equals(other.order);
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check here; next() and previous() treat a value missing from the play order as
        // they treat -1.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison of the uri.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order, starting with the current track. */
    public void shuffle() {
        // Shuffles every position, then moves the current one to the front. With current 2, a
        // shuffle to [3,2,0,1] becomes [2,3,0,1], so play goes on from the current track through
        // the rest.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the element equal to currentIndex rather than the
            // element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        // The stored order is used only in SHUFFLE mode. It is left untouched in SEQUENTIAL mode,
        // so switching back finds the same shuffle.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        // A fresh 0..size-1 list on each call, so SEQUENTIAL play needs no stored state.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Selects and returns the track that follows the current one in play order, or -1 when none
     * does: after the last track only ALL_TRACKS wraps round, and an ended track plays again in
     * ONE_TRACK.
     */
    public int next(Advance advance) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only when the track ended by itself; a MANUAL advance moves on as
        // usual.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> sequence = playOrder();
        // With nothing selected, indexOf gives -1, so position 0 picks the first track.
        int position = sequence.indexOf(currentIndex) + 1;
        // With four tracks in sequence and the last one selected, position is 4. An AUTOMATIC
        // advance with repeat OFF returns -1 and leaves the selection as it was, while a MANUAL
        // advance, or ALL_TRACKS, wraps to position 0.
        if (position >= sequence.size()) {
            if (advance == Advance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // In SHUFFLE mode with order [2,0,3,1] and current 0, position 2 selects track 3.
        currentIndex = sequence.get(position);
        return currentIndex;
    }

    /** Selects and returns the track before the current one in play order, wrapping round. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> sequence = playOrder();
        // From the first position, or with nothing selected (-1 - 1 = -2), this wraps to the last
        // track in play order; unlike next(), no repeat mode stops it.
        int position = sequence.indexOf(currentIndex) - 1;
        currentIndex = sequence.get(position < 0 ? sequence.size() - 1 : position);
        return currentIndex;
    }

    /** Builds playlists: from the track arrays, expanding entries that list further tracks. */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist id, and its part before the first '/' picks the asset folder that
         * list entries are read from.
         */
        public String name;
        public String title = "";
        public String creator = "";
        public String image = "";
        public String annotation = "";
        public String info = "";
        public String className = "";
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /** Where list entries are read from; null for expanders made without a Context. */
        private AssetManager assets;
        /** Set when a list entry could not be read: build() then gives no playlist. */
        private boolean failed;
        /**
         * The three flags are volatile so that another thread can watch progress and call cancel()
         * while addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Sets no id or title, so build() then gives a playlist with a null id and an empty
            // asset folder.
            assets = context.getApplicationContext().getAssets();
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistExpander(Context context, String id, String title) {
            this(id, title);
            // Unlike the one-argument constructor, this takes the given context's own assets, not
            // the application context's.
            assets = context.getAssets();
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            // The four arrays are passed as they are; titles, descriptions or types may be shorter
            // than files, as addTracks handles.
            return addTracks(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
                    context.getResources().getStringArray(descriptions), context.getResources().getStringArray(types));
        }

        /**
         * Adds a track per entry. An entry of type playlist names an asset of the playlist's folder
         * that lists tracks, M3U style: an "#EXTINF:seconds,title" line before each track's
         * address; an address with a scheme is a URL, any other an asset of the same folder.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true once set, while running is true only during this call and is
            // cleared in finally even when an entry throws.
            started = true;
            running = true;
            try {
                // cancel() stops the loop before the next entry, and the tracks added so far are
                // kept.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An entry past the end of types is parsed as "", one past titles is titled by
                    // its file name, and one past descriptions gets "".
                    AudioItem.Type type = AudioItem.Type.parse(i < types.length ? types[i] : "");
                    String description = i < descriptions.length ? descriptions[i] : "";
                    if (type == AudioItem.Type.PLAYLIST) {
                        // The list's tracks are added at this point, so they keep the entry's
                        // place among the others, and each takes this entry's description.
                        expand(files[i], description);
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i], description, type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void expand(String listFile, String description) {
            // With name "jazz/evening" and entry "list.m3u", the asset opened is "jazz/list.m3u";
            // a name without '/' opens "list.m3u" at the assets root.
            String folder = folderOf(name);
            String title = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    assets.open(folder.isEmpty() ? listFile : folder + "/" + listFile), "UTF-8"))) {
                // cancel() also stops partway through a list, keeping the tracks read so far.
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Takes everything after the first comma, so "#EXTINF:120,Intro" gives
                        // "Intro"; with no comma, indexOf gives -1 and the whole line becomes the
                        // title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // The address is kept as written, and the type alone tells a URL from an
                        // asset.
                        AudioItem.Type type = line.contains("://") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
                        items.add(new AudioItem(line, title != null ? title : line, description, type));
                        // A title applies to the next address only; an address without its own
                        // #EXTINF line is titled by itself.
                        title = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Only a read error sets this; tracks from earlier entries stay in items, but
                // build() returns null.
                failed = true;
            }
        }

        /** The playlist, or null when a list entry could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.className = className;
            playlist.assetFolder = folderOf(name);
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // setItems copies the tracks into the playlist's own list and resets the order to
            // 0..size-1, so later additions to the expander do not reach the built playlist.
            playlist.setItems(items, null);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so shuffle() only randomises the order.
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    private static String folderOf(String id) {
        // "jazz/evening/late" gives "jazz", while null or an id without '/' gives "".
        return id != null && id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
    }

    private void setItems(List<AudioItem> tracks, List<Integer> playOrder) {
        items.clear();
        items.addAll(tracks);
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // A given order is taken only when it is a permutation of 0..size-1: the same size and
        // holding every position, which rules out repeats. For 3 tracks, [2,0,1] is taken, while
        // [0,0,1] or null leaves 0,1,2.
        if (playOrder != null && playOrder.size() == items.size() && playOrder.containsAll(order)) {
            order = new ArrayList<>(playOrder);
        }
    }

    /** Reads and writes a playlist file (JSON) of the app's files folder. */
    public static class PlaylistLoader {
        public enum LoadState {IDLE, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so that another thread can set CANCELLED and have open() stop reading.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long savedTime;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            state = LoadState.READING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The CANCELLED check runs once per chunk of up to 8192 bytes.
                for (int count; (count = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled read returns without parsing, leaving state CANCELLED and json as it
                // was.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without savedTime fails here as a JSONException and is reported as an
                // IOException.
                savedTime = json.getLong("savedTime");
            } catch (FileNotFoundException e) {
                // Sets FAILED and rethrows the same exception, so a caller can tell a missing file
                // from a broken one.
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(fileName + ": " + e.getMessage(), e);
            }
        }

        /**
         * Call only after open() has parsed a file, since json is set nowhere else. Every key that
         * write() puts must be present; a missing key, an unknown enum name or a non-integer order
         * entry throws an IOException and sets FAILED.
         */
        public Playlist read(Context context) throws IOException {
            try {
                PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.getString("title"));
                expander.creator = json.getString("creator");
                expander.image = json.getString("image");
                expander.annotation = json.getString("annotation");
                expander.info = json.getString("info");
                expander.className = json.getString("className");
                expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    expander.items.add(item);
                }
                // build() shuffles in SHUFFLE mode, but the saved order set below replaces that
                // shuffle when it is a valid permutation.
                Playlist result = expander.build();
                JSONArray order = json.getJSONArray("order");
                List<Integer> playOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    playOrder.add(order.getInt(i));
                }
                // The items are passed as a copy because setItems clears the list it fills before
                // adding the given tracks.
                result.setItems(new ArrayList<>(result.items), playOrder);
                // Restored as saved, with no range check; getCurrentItem returns null when the
                // value is out of range.
                result.currentIndex = json.getInt("currentIndex");
                state = LoadState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e.getMessage(), e);
            }
        }

        /** Writes the playlist with the time it is saved. */
        public void write(Context context, String fileName) throws IOException {
            // Needs the playlist given to the one-argument constructor; the no-argument
            // constructor leaves none to write.
            state = LoadState.WRITING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The keys match those that open() and read() expect, with savedTime taken from
                // the current clock.
                JSONObject file = new JSONObject().put("savedTime", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("creator", playlist.creator)
                        .put("image", playlist.image).put("annotation", playlist.annotation).put("info", playlist.info)
                        .put("className", playlist.className).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("order", new JSONArray(playlist.order)).put("tracks", tracks);
                out.write(file.toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e.getMessage(), e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}
