/*
 * Runs the metadata tasks against LocalServer pages and the packaged assets and reads what they
 * hand back. Every result, whether a PlaylistResult, a TrackInfo or null, lands in results, and
 * each error code lands in errors. stats and tags wait with Device until results holds something,
 * then take the oldest entry. The status-page tests check both lists, since a failed lookup gives
 * the shared empty result and also an error code.
 */
package com.mivorio.dev936288.app1073611;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    /**
     * Typed Object so that stats and tags can share it; ArrayList keeps null, so a null result
     * still ends the wait.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

    private PlaylistResult stats(String streamUrl) {
        new ShoutcastMetadataTask(new ShoutcastMetadataTask.ResultListener() {
            @Override
            public void onPlaylistReady(PlaylistResult result) {
                results.add(result);
            }

            @Override
            public void onError(String url, int errorCode) {
                errors.add(errorCode);
            }
        }).execute(streamUrl);
        device.runUntil(() -> !results.isEmpty());
        // The cast means only a ShoutcastMetadataTask result may be waiting at the head of the
        // list.
        return (PlaylistResult) results.remove(0);
    }

    private TrackInfo tags() {
        device.runUntil(() -> !results.isEmpty());
        return (TrackInfo) results.remove(0);
    }

    @Test
    public void liveStreamStatisticsComeFromTheStatusPage() throws Exception {
        try (LocalServer server = new LocalServer("text/html", 200,
                "<html><body>7,1,9,50,5,96,Artist - Song, live</body></html>".getBytes())) {
            PlaylistResult result = stats(server.url("/stream"));
            assertEquals(7, result.currentListeners);
            assertEquals(1, result.status);
            assertEquals(9, result.peakListeners);
            assertEquals(50, result.maxListeners);
            assertEquals(5, result.uniqueListeners);
            assertEquals(96, result.bitrate);
            assertEquals("Artist - Song, live", result.getSongTitle());
        }
    }

    @Test
    public void unreachableOrMalformedStatusPageGivesTheEmptyResult() throws Exception {
        try (LocalServer notShoutcast = new LocalServer("text/html", 200, "<html>It works</html>".getBytes())) {
            // A page without the comma list is still answered through onPlaylistReady with the
            // empty result, the same instance each time, and onError also gets ERROR_MALFORMED.
            assertSame(PlaylistResult.empty(), stats(notShoutcast.url("/stream")));
            assertEquals(ShoutcastMetadataTask.ERROR_MALFORMED, (int) errors.remove(0));
        }
        // Nothing is expected to answer on this loopback port, so the connection fails and
        // ERROR_UNREACHABLE comes with the empty result.
        assertSame(PlaylistResult.empty(), stats("http://127.0.0.1:9/stream"));
        assertEquals(ShoutcastMetadataTask.ERROR_UNREACHABLE, (int) errors.remove(0));
        // A result handler is told of the failure with null.
        new ShoutcastMetadataTask(results::add).execute("http://127.0.0.1:9/stream");
        device.runUntil(() -> !results.isEmpty());
        assertNull(results.remove(0));
    }

    @Test
    public void fileTagsOfAssetsAndRemoteFiles() throws Exception {
        TrackInfoCallback collect = results::add;
        // openFd hands the task a file descriptor into the packaged asset.
        new AssetMetadataTask(collect).execute(app.getAssets().openFd("Audio628485/track2.ogg"));
        TrackInfo info = tags();
        assertEquals("Evening Tune 2", info.title);
        assertEquals("Mivorio Players", info.artist);
        assertEquals("Evening Sessions", info.album);
        assertEquals("2024", info.year);

        try (LocalServer server = new LocalServer("audio/ogg", 200,
                Files.readAllBytes(Paths.get("src/main/assets/Audio626296/track1.ogg")))) {
            new RemoteMetadataTask(collect).execute(server.url("/track1.ogg"));
            assertEquals("Morning Tune 1", tags().title);
        }

        new AssetMetadataTask(collect).execute(app.getAssets().openFd("Audio626296/track3.ogg"));
        // An untagged field comes back as an empty string, not null.
        assertEquals("", tags().artist);
        // 100 zero bytes carry no tags, and the task then hands back null instead of a TrackInfo.
        try (LocalServer server = new LocalServer("audio/ogg", 200, new byte[100])) {
            new RemoteMetadataTask(collect).execute(server.url("/untagged.ogg"));
            assertNull(tags());
        }
    }
}
