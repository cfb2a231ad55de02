/*
 * Shared Robolectric tests for every audio playlist screen. A subclass names the screen class and
 * the word its titles start with, and may say whether queued downloads resume. Before each test
 * the screen is reached the way a user would reach it: by tapping its tile on the dashboard and
 * starting the intent the tap produced. The test then waits until the list shows five rows. Tests
 * act through rows, buttons, options and context menus, and check AudioService's state, toasts,
 * dialogs and recorded local broadcasts, always polling through Device.runUntil because services
 * and the looper only advance there.
 */
package com.mivorio.dev936288.app1073611;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import shoutcast.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs every audio playlist screen does, run on that screen's shipped data as a user reaches them. */
public abstract class AudioScreenTest {
    /**
     * Package prefix for actions and extras, e.g. P + "SetRingtoneService.RINGTONE_SET".
     */
    private static final String P = "com.mivorio.dev936288.app1073611.";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected Device device;
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;
    /**
     * The single live AudioService instance held by Device; playback checks read its state
     * directly.
     */
    private AudioService audio;

    /** The screen under test, and the word its titles start with ("Morning" for "Morning Tune 1"). */
    protected abstract Class<? extends Activity> screenClass();

    protected abstract String name();

    /** Whether the screen's cache sync resumes a queued download; its setting may leave it queued. */
    protected boolean resumesQueuedDownloads() {
        return true;
    }

    /**
     * The screen's playlist manager broadcasts this action on save; the name embeds the screen's
     * simple class name, e.g. P + "Audio628487.PlaylistManager.broadcast.PLAYLIST_SAVED".
     */
    private String saved() {
        return P + screenClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    }

    @Before
    public void openFromTheDashboard() {
        // Records ringtone set and error, this screen's playlist save and the downloader's
        // DOWNLOADED. The Device constructor also resets LocalBroadcastManager and creates every
        // manifest service, so it has to run before the screen starts.
        device = new Device(P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR", saved(), FileDownloader.BROADCAST_DOWNLOADED);
        audio = device.service(AudioService.class);
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView grid = dashboard.findViewById(R.id.recycler);
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        // Tiles follow the order of the class-name array, so the screen's index there is its tile
        // position. A class missing from the array gives -1, and the next line fails with no view
        // holder.
        int item = java.util.Arrays.asList(classes).indexOf(screenClass().getName());
        grid.findViewHolderForAdapterPosition(item).itemView.performClick();
        // The screen is built from the exact intent the dashboard tap started, so any extras the
        // dashboard adds take part in the test.
        controller = Robolectric.buildActivity(screenClass(), shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        // Five rows is the shipped playlist fully expanded. The adapter may only be set after
        // setup, so the test polls for it.
        device.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 5);
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // A measure and layout pass at 1080 by 1920 before the lookup, because a RecyclerView has
        // no view holder for a position it has not laid out.
        rows().measure(0, 0);
        rows().layout(0, 0, 1080, 1920);
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // A condition that is already true still makes runUntil deliver started intents and idle
        // the looper once, so the click's effects are applied before the next check.
        device.runUntil(() -> true);
    }

    /**
     * Builds the row's context menu as a long press would and returns the entry whose title equals
     * the given string resource.
     */
    private MenuItem contextItem(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(title));
    }

    @Test
    public void opensWithItsPlaylistExpanded() {
        // The expected title is looked up by name: the screen's simple class name plus
        // "_activity_title".
        assertEquals(screen.getString(app.getResources().getIdentifier(screenClass().getSimpleName() + "_activity_title", "string", app.getPackageName())),
                screen.getTitle().toString());
        // Position 2 is the third track, so its title ends in "Tune 3"; position 4, the fifth row,
        // is the live entry.
        assertEquals(name() + " Tune 3", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(name() + " Live", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void rowTapPlaysThatTrackAndControlsFollow() {
        row(1).performClick();
        device.runUntil(() -> audio.isPlaying() && text(R.id.track_title).contains("Tune 2"));
        // Device's media provider makes every source last 1000 ms, which the screen shows as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        device.runUntil(audio::isPaused);
        click(R.id.next);
        click(R.id.play);
        // After pause, next and play, the third track must be the one playing.
        device.runUntil(() -> audio.isPlaying() && text(R.id.track_title).contains("Tune 3"));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag would, with fromUser true and progress 500;
        // the player's position must then reach 500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        device.runUntil(() -> audio.getCurrentPosition() >= 500);

        // Shuffle turns on with a toast. The first repeat tap repeats the current song, and the
        // second tap switches to all tracks.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.stop);
        device.runUntil(audio::isStopped);
    }

    @Test
    public void optionsMenuSharesRefreshesAndPointsToTheCurrentTrack() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));

        // With nothing played yet, Go to current track only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(1).performClick();
        device.runUntil(() -> audio.isPlaying() && text(R.id.track_title).contains("Tune 2"));
        // Keeps the old Playlist object, so a refresh counts as done once the service holds a
        // different instance.
        Playlist beforeRefresh = audio.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.runUntil(() -> audio.getPlaylist() != beforeRefresh);
        assertEquals(5, rows().getAdapter().getItemCount());
        // The refreshed playlist keeps index 1 current, playback goes on, and the playing row
        // stays bold.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
        // Advances the main looper's clock 1100 ms, past the 1000 ms every source lasts here. The
        // test then waits for the next track, Tune 3, to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        device.runUntil(() -> audio.isPlaying() && text(R.id.track_title).contains("Tune 3"));

        // In a window one row high, Go to current track brings the playing row into view.
        assertEquals(0, lastRowShownInAWindowOneRowHigh());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(2, lastRowShownInAWindowOneRowHigh());
    }

    /**
     * EXACTLY specs force the list to 1080 by 1 pixels whatever its rows ask for, so the last
     * visible position is the single row in view. Before the jump that is 0; after it, it is the
     * playing row, 2.
     */
    private int lastRowShownInAWindowOneRowHigh() {
        rows().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 1080, 1);
        return ((LinearLayoutManager) rows().getLayoutManager()).findLastVisibleItemPosition();
    }

    /** The text of a view of the track info dialog on screen, or null while it is not showing. */
    private String info(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from newest to oldest, so a dialog still open wins over an older
        // one still in the list.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return ((TextView) dialog.findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatistics() throws Exception {
        // Picks Track info from the first row's context menu. The dialog's views may only appear
        // later, so the test polls until the title text exists.
        screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
        device.runUntil(() -> info(R.id.title_text) != null);
        assertEquals(name() + " Tune 1", info(R.id.title_text));
        // These values come from the tags of the shipped first track.
        assertEquals("Mivorio Players", info(R.id.artist_text));
        assertEquals("2024", info(R.id.year_text));
        // Robolectric prepares a managed dialog only when it makes it, a device on every
        // showDialog: removing it lets the next one be prepared, as on a device.
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);

        // A StreamServer on port 8000 sends the shipped track1.ogg with "On Air" as its third
        // argument, which the live row's dialog title must then show. It is stopped in finally so
        // the port is freed even when an assertion fails.
        StreamServer server = new StreamServer(8000, Files.readAllBytes(Paths.get("src/main/assets/Audio626296/track1.ogg")), "On Air").start();
        try {
            screen.onContextItemSelected(contextItem(4, R.string.audio_context_menu_track_info));
            // The statistics text can be present but still empty before the stream has been read,
            // so the poll also waits for it to be non-empty.
            device.runUntil(() -> info(R.id.shoutcast_text) != null && !info(R.id.shoutcast_text).isEmpty());
            assertTrue(info(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
            assertTrue(info(R.id.title_text).contains("On Air"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackInfoOfAnAssetGoesOnAcrossARotationBeforeThePlaylistIsBack() {
        screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
        // recreate rotates the screen while the track info look-up of the first row is still
        // running; the new instance must still load all five rows.
        controller.recreate();
        screen = controller.get();
        // A device restores the progress dialog of the running look-up, and so prepares it again;
        // Robolectric keeps no managed dialogs, so it is shown here as the device would.
        screen.showDialog(3);
        device.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 5);
    }

    @Test
    public void setAsAlarmSoundCopiesTheTrackOrRefusesALiveStream() {
        // The user allows changing system settings and storage, as the screen asks.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS),
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The fifth row is the live stream, which is refused with a toast naming the alarm sound.
        screen.onContextItemSelected(contextItem(4, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        screen.onContextItemSelected(contextItem(1, R.string.audio_context_menu_alarm_sound));
        // The URI the service reports must now be the system's default alarm sound.
        Uri sound = device.await(P + "SetRingtoneService.RINGTONE_SET").getParcelableExtra(P + "SetRingtoneService.RINGTONE_URI");
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        String set = screen.getString(R.string.sound_set, screen.getString(R.string.alarm_sound));
        // The confirmation toast comes after the broadcast, so the test polls for it.
        device.runUntil(() -> set.equals(ShadowToast.getTextOfLatestToast()));

        // A track the service can't copy: the screen tells what went wrong.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.ogg", "Gone", "", AudioItem.Type.ASSET)));
        String error = device.await(P + "SetRingtoneService.ERROR").getStringExtra(P + "SetRingtoneService.ERROR_MESSAGE");
        device.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        screen.onContextItemSelected(contextItem(1, R.string.audio_context_menu_share));
        // Share from row 1's context menu puts that track's title, "Tune 2", in the shared text.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(name() + " Tune 2"));
    }

    @Test
    public void playlistIsSavedOnStopReloadedOnRestartAndKeptOnRotation() {
        // Plays the fourth track. Stopping the screen must then write "<class>_playlist.json" into
        // the app's files, e.g. Audio628487_playlist.json.
        row(3).performClick();
        device.runUntil(audio::isPlaying);
        controller.pause().stop();
        device.runUntil(() -> app.getFileStreamPath(screenClass().getSimpleName() + "_playlist.json").exists());
        // A restart reads the file back: five rows, with Tune 4 still the current track.
        controller.restart().resume();
        device.runUntil(() -> rows().getAdapter().getItemCount() == 5 && text(R.id.track_title).contains("Tune 4"));
        // A rotation must keep both the rows and the current track.
        controller.recreate();
        screen = controller.get();
        device.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 5
                && text(R.id.track_title).contains("Tune 4"));
    }

    @Test
    public void freshOpenDemotesAVanishedFileAndResumesAQueuedDownload() throws Exception {
        // The screen saves once after opening and again on destroy. Waiting for both means no save
        // of the old screen is still pending when the test writes its own playlist file.
        device.await(saved());
        device.broadcasts.clear();
        controller.pause().stop().destroy();
        device.await(saved());
        AudioCacheService cache = device.service(AudioCacheService.class);
        try (LocalServer server = new LocalServer("audio/mpeg", 200, new byte[100])) {
            String queued = server.url("/queued.mp3");
            String vanished = server.url("/vanished.mp3");
            // A two-track playlist of server URLs, written to the file that the screen reads on
            // opening.
            new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(screenClass().getSimpleName() + "/playlist", "")
                    .addTracks(new String[]{queued, vanished}, new String[]{"Queued", "Vanished"}, new String[]{"", ""},
                            new String[]{"url", "url"}).build()).write(app, screenClass().getSimpleName() + "_playlist.json");
            // In audio_cache.dat, the queued URL is left QUEUED. The vanished URL is flagged as
            // saved under a file name that has no file on disk.
            cache.switchCache("audio_cache.dat");
            cache.setItemStatus(queued, CacheItem.Status.QUEUED);
            cache.setItemFlag(vanished, true);
            cache.getCacheItem(vanished).filename = "vanished.mp3";

            // A fresh open, not a restart: its cache sync must clear the saved flag of the item
            // whose file is missing.
            screen = Robolectric.buildActivity(screenClass()).setup().get();
            device.runUntil(() -> !cache.getCacheItem(vanished).saved);
            // A subclass can declare that its setting leaves the item queued instead of
            // downloading it.
            if (resumesQueuedDownloads()) {
                assertEquals(queued, device.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
            } else {
                assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(queued).status);
            }
        }
    }

    @Test
    public void autoPlayTrackOfTheLaunchIntentPlaysOnceReady() {
        controller.pause().stop().destroy();
        // AutoPlayTrack 2 is the third track, so Tune 3 must start once the playlist is ready.
        screen = Robolectric.buildActivity(screenClass(), new Intent(app, screenClass()).putExtra("AutoPlayTrack", 2)).setup().get();
        device.runUntil(() -> audio.isPlaying() && text(R.id.track_title).contains("Tune 3"));
    }
}
