/*
 * Exercises the file downloader and the audio cache service end to end, with each download served
 * by a LocalServer inside a Robolectric app. Each test either starts a service by intent or calls
 * the cache service directly. It then waits on the local broadcasts that the Device helper records
 * for the actions listed in its constructor. Device.runUntil delivers each started intent to a
 * live service instance and idles the main looper, so a broadcast only shows up after await or
 * runUntil has run. Cache tests call switchCache with a named cache file before touching any item.
 */
package com.mivorio.dev936288.app1073611;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix for the app's action, extra and broadcast names, each built by appending to
     * it, e.g. P + "extra.AUTOPLAY".
     */
    private static final String P = "com.mivorio.dev936288.app1073611.";
    /**
     * The bytes every audio server returns; downloaded files are compared with it byte for byte,
     * and its length, 16, is the expected progress count.
     */
    private static final byte[] AUDIO = "RIFF-audio-bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only broadcasts with these actions are recorded: the downloader's five and the cache
     * service's five. An action missing here is never seen by find or await, and await would time
     * out after ten seconds.
     */
    private final Device device = new Device(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
            FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED,
            P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
            P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");

    /**
     * A start intent for FileDownloader with source URL, destination path and an AUTOPLAY flag.
     * The flag must come back on the DOWNLOADED broadcast, and toPath may be null to provoke the
     * invalid-parameters error.
     */
    private Intent download(String url, String toPath) {
        return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath).putExtra(P + "extra.AUTOPLAY", true);
    }

    @Test
    public void downloaderFetchesIntoFolderUnderTheUrlsName() throws Exception {
        // The destination is an existing folder rather than a file path, so the downloader has to
        // pick the file name itself.
        File folder = new File(app.getCacheDir(), "into");
        folder.mkdirs();
        try (LocalServer server = new LocalServer("audio/mpeg", 200, AUDIO)) {
            // The URL path /tracks/song.mp3 is expected to land as into/song.mp3: the file takes
            // the URL's last segment.
            app.startService(download(server.url("/tracks/song.mp3"), folder.getPath()));
            Intent done = device.await(FileDownloader.BROADCAST_DOWNLOADED);
            File file = new File(folder, "song.mp3");
            // The broadcast reports the resolved absolute file path, not the folder that was
            // passed in.
            assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
            assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertNotNull(device.find(FileDownloader.BROADCAST_DOWNLOADING));
            // find returns the first PROGRESS broadcast, and with a payload this small that first
            // one already carries the whole length, 16 bytes.
            assertEquals(AUDIO.length, device.find(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        }
    }

    @Test
    public void downloaderReportsExistingFileWithoutFetchingAndQueuesNoCancel() throws Exception {
        // A file already sits at the destination, and no server is started for this URL, so the
        // request can only succeed without a transfer.
        File file = new File(app.getCacheDir(), "kept.mp3");
        Files.write(file.toPath(), AUDIO);
        // A cancel for a transfer that is not running stops nothing and is no request of its own.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:9/kept.mp3"));
        // EXTRA_OVERWRITE false makes the existing file count as the result; since no DOWNLOADING
        // broadcast follows, no transfer was begun.
        app.startService(download("http://127.0.0.1:9/kept.mp3", file.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        device.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertNull(device.find(FileDownloader.BROADCAST_DOWNLOADING));
        assertNull(device.find(FileDownloader.BROADCAST_ERROR));
    }

    @Test
    public void downloaderErrors() throws Exception {
        File file = new File(app.getCacheDir(), "page");
        // Responses with a listed content type are rejected. The server's header also carries a
        // charset parameter, and the error message must still name text/html.
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        try (LocalServer html = new LocalServer("text/html; charset=utf-8", 200, "<html/>".getBytes());
             LocalServer failing = new LocalServer("audio/mpeg", 500, new byte[0])) {
            app.startService(download(html.url("/a.mp3"), file.getPath())
                    .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable));
            assertTrue(device.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
            // Clearing the record makes the next await see only the next request's error instead
            // of returning the earlier one.
            device.broadcasts.clear();
            app.startService(download(failing.url("/b.mp3"), file.getPath()));
            assertTrue(device.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("500"));
            device.broadcasts.clear();
            // A null destination yields the fixed message "Invalid parameters" rather than a
            // transfer error.
            app.startService(download(failing.url("/c.mp3"), null));
            assertEquals("Invalid parameters", device.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            // None of the three failing requests may also end in DOWNLOADED.
            assertNull(device.find(FileDownloader.BROADCAST_DOWNLOADED));
        }
    }

    @Test
    public void downloaderCancelStopsTheRunningTransfer() throws Exception {
        try (LocalServer server = new LocalServer("audio/mpeg", 200, new byte[200])) {
            String url = server.url("/slow/long.mp3");
            app.startService(download(url, new File(app.getCacheDir(), "long.mp3").getPath()));
            // Waiting for the first PROGRESS before cancelling makes the cancel reach a transfer
            // that is already under way.
            device.await(FileDownloader.BROADCAST_PROGRESS);
            app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, url));
            // The CANCELLED broadcast names the URL that was cancelled, and no DOWNLOADED may
            // follow it.
            assertEquals(url, device.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
            assertNull(device.find(FileDownloader.BROADCAST_DOWNLOADED));
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndIsFetchedWholeNextTime() throws Exception {
        // device.service returns the same live instance that started intents reach, so direct
        // calls and intent-driven work share one cache state.
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.switchCache("test.cache");
        try (LocalServer server = new LocalServer("audio/mpeg", 200, AUDIO)) {
            String url = server.url("/slow/track.mp3");
            cache.downloadFile(url);
            device.await(FileDownloader.BROADCAST_PROGRESS);
            cache.cancelDownload(url);
            device.await(FileDownloader.BROADCAST_CANCELLED);
            File file = new File(cache.getItemPath(url));
            // The partial file may disappear only after the CANCELLED broadcast, so the test polls
            // until it is gone instead of checking once.
            device.runUntil(() -> !file.exists());
            assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);

            // If the downloader stopped itself after the cancel, Device drops that instance and
            // calls onDestroy, so the next download runs on a fresh service.
            device.destroyStopped(FileDownloader.class);
            cache.downloadFile(url);
            device.await(P + "AudioCache.broadcast.DOWNLOADED");
            // The second download must hold the whole payload, with no leftover bytes from the
            // cancelled attempt and no error.
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertNull(device.find(FileDownloader.BROADCAST_ERROR));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        AudioService audio = device.service(AudioService.class);
        cache.switchCache("test.cache");
        List<DataSource> played = new ArrayList<>();
        // Replaces Device's provider to record each data source the player is handed; every source
        // still lasts 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        try (LocalServer server = new LocalServer("audio/mpeg", 200, AUDIO)) {
            String url = server.url("/x/track.mp3");
            // The playlist's only track is the remote URL, added as type "url", so the play action
            // can only pick that track.
            audio.setPlaylist(new Playlist.PlaylistExpander("test/remote", "")
                    .addTracks(new String[]{url}, new String[]{"Remote"}, new String[]{""}, new String[]{"url"}).build());
            Intent play = new Intent(audio.getPlayAction(), null, app, AudioService.class);
            // The PendingIntent wraps AudioService's play action and is the hook for starting
            // playback once the file is cached; the test then waits for the player to run.
            cache.download(url, false, true, PendingIntent.getService(app, 1, play, 0));
            device.runUntil(audio::isPlaying);
            // The last source handed to the player must be the cached file's path rather than the
            // remote URL, which shows that playback used the cache.
            assertEquals(DataSource.toDataSource(cache.getItemPath(url)), played.get(played.size() - 1));
        }
    }

    @Test
    public void cacheServiceDownloadsKeepsAndDeletes() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.switchCache("test.cache");
        try (LocalServer server = new LocalServer("audio/mpeg", 200, AUDIO)) {
            String url = server.url("/x/track.mp3");
            // The DOWNLOAD action reaches the cache service the way a screen would send it. The
            // cache's own DOWNLOADED broadcast carries the file path under P + "extra.TO_PATH".
            app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                    .putExtra(P + "extra.FROM_URI", url));
            String path = device.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            assertTrue(cache.isFileAvailable(url));
            assertEquals(path, cache.getItemPath(url));
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);

            // A second request for a cached URL returns true and is answered with ALREADY_IN_CACHE
            // instead of a new transfer.
            assertTrue(cache.downloadFile(url));
            device.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
            // Nothing is downloading, so the service is not kept in the foreground.
            assertTrue(shadowOf(cache).isForegroundStopped());

            // DELETE must remove both the file on disk and the item's availability.
            app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                    .putExtra(P + "extra.FROM_URI", url));
            device.await(P + "AudioCache.broadcast.DELETED");
            assertFalse(new File(path).exists());
            assertFalse(cache.isFileAvailable(url));
        }
    }

    @Test
    public void cacheServiceSavesLoadsAndMergesCacheFiles() {
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.switchCache("old.cache");
        // The QUEUED item is written into old.cache and has to survive both the save and the later
        // merge.
        cache.setItemStatus("http://h/old.mp3", CacheItem.Status.QUEUED);
        // With a FILENAME extra, SAVE_CACHE writes that cache into the app's private files, which
        // getFileStreamPath then finds.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "old.cache"));
        device.await(P + "AudioCache.broadcast.SAVED");
        assertTrue(app.getFileStreamPath("old.cache").exists());

        cache.switchCache("new.cache");
        // Right after the switch, the new cache does not hold the old item.
        assertFalse(cache.containsItem("http://h/old.mp3"));
        // mergeAndDelete loads old.cache into the current cache and answers LOADED, naming the
        // merged file. It removes old.cache afterwards, so the test polls for that deletion.
        cache.mergeAndDelete("old.cache");
        assertEquals("old.cache", device.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem("http://h/old.mp3").status);
        device.runUntil(() -> !app.getFileStreamPath("old.cache").exists());

        device.broadcasts.clear();
        // Without a FILENAME, SAVE_CACHE saves the current cache, here new.cache, which now holds
        // the merged item.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        device.await(P + "AudioCache.broadcast.SAVED");
        AudioCacheService.registerCache("new.cache", null);
        // After registerCache, LOAD_CACHE without a FILENAME reloads new.cache, and findCache must
        // show the merged item is present again.
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        assertEquals("new.cache", device.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheService.findCache("new.cache").contains("http://h/old.mp3"));
    }
}
