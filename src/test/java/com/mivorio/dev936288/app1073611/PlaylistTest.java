/*
 * Drives the playlist managers and the audio service through intents under Robolectric and checks
 * the broadcasts they send back. Helpers build EXPAND and LOAD intents from a screen name, whose
 * arrays are looked up by name. The expand helpers store and read each manager's static playlist
 * through the accessor pair passed in. expandWhilePlaying starts from the playlist that
 * expandSaveLoad leaves behind, so managersExpandSaveAndLoad runs every screen through
 * expandSaveLoad first. Device is given each broadcast action the tests wait for or look up.
 */
package com.mivorio.dev936288.app1073611;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package prefix shared by actions and extras; PM adds the Audio626296 manager's path, and X
     * is the extra prefix that every screen's manager shares.
     */
    private static final String P = "com.mivorio.dev936288.app1073611.";
    private static final String PM = P + "Audio626296.PlaylistManager.";
    private static final String X = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio626296_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
            PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.ERROR",
            P + "Audio628485.PlaylistManager.broadcast.PLAYLIST_SAVED", P + "Audio628485.PlaylistManager.broadcast.PLAYLIST_LOADED",
            P + "Audio628486.PlaylistManager.broadcast.PLAYLIST_SAVED", P + "Audio628486.PlaylistManager.broadcast.PLAYLIST_LOADED",
            P + "Audio628487.PlaylistManager.broadcast.PLAYLIST_SAVED", P + "Audio628487.PlaylistManager.broadcast.PLAYLIST_LOADED",
            P + "broadcast.STATE_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");

    /**
     * Builds the Audio626296 playlist straight from its four resource arrays without a manager,
     * under the id Audio626296/playlist that the play test later asks the service for.
     */
    private Playlist fromResources() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio626296/playlist";
        return expander.fromResources(app, R.array.Audio626296_track_files, R.array.Audio626296_track_titles,
                R.array.Audio626296_track_descriptions, R.array.Audio626296_track_types).build();
    }

    private Intent expand() {
        return expand("Audio626296", Audio626296_PlaylistManager.class);
    }

    /**
     * Resource ids come from array(), so each screen needs arrays named like
     * Audio626296_track_files; SAVE_AFTER_EXPANDING is set, and callers wait for PLAYLIST_SAVED
     * rather than PLAYLIST_EXPANDED.
     */
    private Intent expand(String screen, Class<?> manager) {
        return new Intent(P + screen + ".PlaylistManager.action.EXPAND", null, app, manager)
                .putExtra(X + "FILES_RES_ID", array(screen + "_track_files"))
                .putExtra(X + "TITLES_RES_ID", array(screen + "_track_titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array(screen + "_track_types"))
                .putExtra(X + "FILENAME", screen + "_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * getIdentifier answers 0 when no array has that name, and the intent then carries 0 as the
     * resource id.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /**
     * The tests pass 0 for a missing or broken file and 1 to make a just-written file too old.
     */
    private Intent load(long maxAge) {
        return new Intent(PM + "action.LOAD", null, app, Audio626296_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND builds the playlist from the screen's arrays, expanding its list entry, saves it, and LOAD reads it back. */
    private void expandSaveLoad(String screen, Class<?> manager, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        // The manager starts from an empty playlist holding only the id, so the five items checked
        // below were put there by EXPAND.
        setCurrent.accept(new Playlist.PlaylistExpander(screen + "/playlist", "").build());
        // Emptied before the request so the wait below is met by this request's broadcast rather
        // than an earlier one.
        device.broadcasts.clear();
        app.startService(expand(screen, manager));
        device.await(P + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        Playlist expanded = getCurrent.get();
        assertEquals(5, expanded.size());
        assertEquals("track4.ogg", expanded.getItem(3).uri);
        assertTrue(expanded.getItem(4).type.isLiveStream());

        // With the manager's playlist cleared, the one present after LOAD can only come from the
        // saved file; 86400000 ms is 24 hours, so the file just written is well within age.
        setCurrent.accept(null);
        app.startService(new Intent(P + screen + ".PlaylistManager.action.LOAD", null, app, manager)
                .putExtra(X + "FILENAME", screen + "_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        device.await(P + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        assertTrue(getCurrent.get().isIdenticalTo(expanded));
    }

    /** An expansion during playback hands the service the expanded playlist, at the track it plays. */
    private void expandWhilePlaying(String screen, Class<?> manager, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        // Reuses the playlist an earlier expandSaveLoad left in the manager for this screen; index
        // 1 is the track taken as playing.
        Playlist playing = getCurrent.get();
        playing.setCurrentIndex(1);
        AudioService service = device.service(AudioService.class);
        service.setPlaylist(playing);
        setCurrent.accept(new Playlist.PlaylistExpander(screen + "/playlist", "").build());
        device.broadcasts.clear();
        app.startService(expand(screen, manager));
        device.await(P + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        // The service must now hold the manager's new playlist object itself, with five items and
        // the playing index 1 carried over from the old one.
        assertSame(getCurrent.get(), service.getPlaylist());
        assertEquals(5, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void managersExpandSaveAndLoad() {
        // Checks that Audio626296's type and file arrays count as expandable before its manager is
        // asked to expand them.
        assertTrue(Playlist.isExpandable(app, R.array.Audio626296_track_types, R.array.Audio626296_track_files));
        expandSaveLoad("Audio626296", Audio626296_PlaylistManager.class, Audio626296_PlaylistManager::setCurrentPlaylist, Audio626296_PlaylistManager::getCurrentPlaylist);
        assertEquals("Morning Tune 3", Audio626296_PlaylistManager.getCurrentPlaylist().getItem(2).title);
        // After the save and load, the manager reports FRESH for this screen.
        assertEquals(PlaylistStatus.FRESH, Audio626296_PlaylistManager.getStatus(app));
        expandSaveLoad("Audio628485", Audio628485_PlaylistManager.class, Audio628485_PlaylistManager::setCurrentPlaylist, Audio628485_PlaylistManager::getCurrentPlaylist);
        // Audio628486's manager keeps its playlist behind setLoadedPlaylist and getLoadedPlaylist
        // instead of the current-playlist pair used by the others.
        expandSaveLoad("Audio628486", Audio628486_PlaylistManager.class, Audio628486_PlaylistManager::setLoadedPlaylist, Audio628486_PlaylistManager::getLoadedPlaylist);
        expandSaveLoad("Audio628487", Audio628487_PlaylistManager.class, Audio628487_PlaylistManager::setCurrentPlaylist, Audio628487_PlaylistManager::getCurrentPlaylist);

        // Runs after all four expandSaveLoad calls, so each manager already holds an expanded
        // playlist to start playing from.
        expandWhilePlaying("Audio626296", Audio626296_PlaylistManager.class, Audio626296_PlaylistManager::setCurrentPlaylist, Audio626296_PlaylistManager::getCurrentPlaylist);
        expandWhilePlaying("Audio628485", Audio628485_PlaylistManager.class, Audio628485_PlaylistManager::setCurrentPlaylist, Audio628485_PlaylistManager::getCurrentPlaylist);
        expandWhilePlaying("Audio628486", Audio628486_PlaylistManager.class, Audio628486_PlaylistManager::setLoadedPlaylist, Audio628486_PlaylistManager::getLoadedPlaylist);
        expandWhilePlaying("Audio628487", Audio628487_PlaylistManager.class, Audio628487_PlaylistManager::setCurrentPlaylist, Audio628487_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void managerAnswersNotLoadedForStaleMissingAndBrokenFiles() throws Exception {
        // No file has been written yet in this test, so LOAD answers NOT_FOUND in the STATUS
        // extra.
        app.startService(load(0));
        assertEquals("NOT_FOUND", device.await(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // The file's modification time is set to the epoch and the test then pauses 5 ms, so the
        // copy is older than the 1 ms that load(1) allows when LOAD runs.
        new Playlist.PlaylistLoader(fromResources()).write(app, FILE);
        app.getFileStreamPath(FILE).setLastModified(0);
        Thread.sleep(5);
        device.broadcasts.clear();
        app.startService(load(1));
        assertEquals("STALE", device.await(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // The file is overwritten with JSON cut off after its first key, which cannot be parsed;
        // LOAD then reports ERROR_LOADING and getStatus gives the same value.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"savedTime\":".getBytes());
        device.broadcasts.clear();
        app.startService(load(0));
        assertEquals("ERROR_LOADING", device.await(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio626296_PlaylistManager.getStatus(app));
    }

    @Test
    public void managerReportsAListEntryItCannotRead() {
        // Gives the manager a current playlist before the EXPAND request whose files array is
        // swapped out.
        Audio626296_PlaylistManager.setCurrentPlaylist(fromResources());
        // The titles stand in for the file names: the list entry names no asset.
        app.startService(expand().putExtra(X + "FILES_RES_ID", R.array.Audio626296_track_titles));
        // The failed expansion comes back on the ERROR broadcast with ERROR_EXPANDING, and no
        // PLAYLIST_EXPANDED is found.
        assertEquals("ERROR_EXPANDING", device.await(PM + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        assertEquals(null, device.find(PM + "broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void managerCancelStopsExpansion() {
        Audio626296_PlaylistManager.setCurrentPlaylist(fromResources());
        // CANCEL goes before EXPAND and SAVE goes last; waiting for SAVE's broadcast lets the
        // checks below run after the last of the three requests was answered.
        app.startService(new Intent(PM + "action.CANCEL", null, app, Audio626296_PlaylistManager.class));
        app.startService(expand());
        app.startService(new Intent(PM + "action.SAVE", null, app, Audio626296_PlaylistManager.class).putExtra(X + "FILENAME", FILE));
        device.await(PM + "broadcast.PLAYLIST_SAVED");
        // The cancel is reported once, and the expansion reports nothing more.
        assertEquals(1, device.broadcasts.stream().filter(intent -> (PM + "broadcast.ERROR").equals(intent.getAction())).count());
        assertEquals("CANCELLED_EXPANDING", device.find(PM + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        assertEquals(null, device.find(PM + "broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void serviceFollowsRepeatAndShuffleAtTrackEnd() {
        AudioService service = device.service(AudioService.class);
        Playlist playlist = fromResources();
        // With ONE_TRACK repeat, the end of track 1 should bring track 1 back.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(playlist);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1));
        device.runUntil(service::isPlaying);
        assertEquals("Morning Tune 2", service.getNowPlayingText());
        // The track lasts 1000 ms here, so idling the main looper for 1100 ms below runs it past
        // its end.
        assertEquals(1000, service.getDuration());

        device.broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // TRACK_CHANGED carries index 1 again: ONE_TRACK replays the same track instead of moving
        // on.
        assertEquals(1, device.await(P + "broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        device.runUntil(service::isPlaying);
        assertEquals(1, playlist.getCurrentIndex());
        // With repeat off, NEXT moves from track 1 to track 2 and playback continues.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        app.startService(new Intent(service.getNextAction(), null, app, AudioService.class));
        device.runUntil(() -> playlist.getCurrentIndex() == 2 && service.isPlaying());
        // The mode is set through the service, yet playlist.next below wraps, so the service's
        // setter reaches this same playlist object; from index 4, the last of five, ALL_TRACKS
        // wraps to 0 while OFF answers -1.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(4);
        assertEquals(0, playlist.next(Playlist.Advance.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(4);
        assertEquals(-1, playlist.next(Playlist.Advance.AUTOMATIC));

        // After shuffling from track 3, five manual nexts give five different indices and end back
        // on 3, so one pass through the shuffled order visits each of the five tracks once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < 5; i++) {
            seen.add(playlist.next(Playlist.Advance.MANUAL));
        }
        assertEquals(5, seen.size());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void serviceReportsUnplayableTrack() {
        AudioService service = device.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio626296/broken", "");
        // A one-track playlist whose only asset, missing.ogg, does not exist; the error text names
        // the track by its title, Gone.
        service.setPlaylist(expander.addTracks(new String[]{"missing.ogg"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"}).build());
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class));
        assertEquals("Unable to play Gone", device.await(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // After the failure the service is left stopped rather than playing.
        assertTrue(service.isStopped());
    }

    @Test
    public void servicePlayLoadsAPlaylistItDoesNotHold() throws Exception {
        // The file must exist before PLAY, since the service holds no playlist and gets one
        // through the manager's load intent.
        new Playlist.PlaylistLoader(fromResources()).write(app, FILE);
        AudioService service = device.service(AudioService.class);
        Intent loadIntent = Audio626296_PlaylistManager.createLoadIntent(app, FILE);
        // The load intent reaches the service as a PendingIntent built with request code 1 and no
        // flags.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYLIST_ID", "Audio626296/playlist")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0)));
        device.runUntil(service::isPlaying);
        // The service plays the playlist loaded under PLAYLIST_ID, starting at its first track.
        assertEquals("Audio626296/playlist", service.getPlaylist().id);
        assertEquals("Morning Tune 1", service.getNowPlayingText());
    }
}
