/*
 * Plays real streams through the bridge under Robolectric: an HLS playlist served by a local HTTP
 * server, and files written to the cache directory as playlists, media files and subtitles. Player
 * events reach the page as vsaEvents URLs, which awaitEvent waits for while the main looper runs.
 * The tests check duration, position, pause and seek, the shutter view over the video and external
 * subtitle cues. They also check that the player is released and built again at the same position
 * on pause and resume and on an HDMI audio change, and dropped on a new intent.
 */
package com.brivetor.vsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivetor.startv.R;
import com.brivetor.vsaclient.player.VideoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

public class PlaybackTest extends MainTestBase {

    /**
     * Two 10-second segments give a duration of 20000 ms; the end tag marks a complete, non-live
     * playlist.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXT-X-ENDLIST\n";

    private String write(String name, String text) throws IOException {
        File file = new File(main.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Returns a file: URI string, which Play accepts as a stream address.
        return Uri.fromFile(file).toString();
    }

    private int shutter() {
        return main.findViewById(R.id.shutter).getVisibility();
    }

    @Test
    public void hlsStreamPlaysPausesSeeksEndsAndStops() throws Exception {
        // The handler blocks on this latch so the preparing event can be seen before any playlist
        // arrives.
        final CountDownLatch served = new CountDownLatch(1);
        final String[] userAgent = new String[1];
        // Port 0 takes any free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            userAgent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                served.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = PLAYLIST.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            bridge.Play("http://localhost:" + server.getAddress().getPort() + "/tv.m3u8", "HLS");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:document.dispatchEvent(vsaEvents.playerpreparingEvent)", lastUrl());
            served.countDown();
            awaitEvent("playerreadyEvent");
            assertEquals(View.GONE, shutter());
            // The player passes the app's user agent on its HTTP requests.
            assertTrue(userAgent[0], userAgent[0].startsWith("vsaClient/1.1.0 (Linux;Android "));
            assertEquals(20000, bridge.GetDuration());
            assertEquals(100, bridge.GetBufferPercentage());
            idleFor(2000);
            // 2000 ms of looper time moves the position to 2000, within 50 ms.
            assertEquals(2000, bridge.GetCurrentPosition(), 50);
            assertEquals(1, bridge.IsPlaying());
            bridge.Pause();
            int paused = bridge.GetCurrentPosition();
            idleFor(1000);
            assertEquals(0, bridge.IsPlaying());
            // While paused the position stays where it was.
            assertEquals(paused, bridge.GetCurrentPosition());
            bridge.Start();
            // A seek near the end brings the player back to ready; one second later the 20-second
            // playlist ends.
            bridge.SeekTo(19000);
            awaitEvent("playerreadyEvent");
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0);
        }
        assertEquals(19000, bridge.GetCurrentPosition(), 50);
        idleFor(1000);
        assertEquals("javascript:document.dispatchEvent(vsaEvents.playerendedEvent)", lastUrl());
        // The shutter covers the video again once playback ends.
        assertEquals(View.VISIBLE, shutter());
        bridge.Stop();
        // Stop drops both the player and the content URI.
        assertNull(main.player);
        assertNull(main.contentUri);
    }

    @Test
    public void otherTypesPlayAsMediaFilesAndAMissingStreamFails() throws Exception {
        bridge.Play(write("movie.mp4", PLAYLIST), "mp4");
        awaitEvent("playerreadyEvent");
        assertEquals(0, bridge.GetDuration()); // a media file, not parsed as an HLS playlist: duration unknown
        bridge.Stop();
        bridge.Play("file:///nonexistent/movie.mp4", "mp4");
        // A missing file raises playererrorEvent, and the shutter shows.
        awaitEvent("playererrorEvent");
        assertEquals(View.VISIBLE, shutter());
    }

    @Test
    public void externalSubtitlesShowTheirCuesUntilSwitchedOff() throws Exception {
        bridge.Play(write("tv.m3u8", PLAYLIST), "hls");
        awaitEvent("playerreadyEvent");
        // Cues run from 1.0 to 2.5 s and from 3.0 to 4.0 s, so Hello shows at 1.5 s and World at
        // 3.5 s.
        bridge.SetExternalSubtitles(write("tv.srt",
                "1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nWorld\n"));
        // Switching subtitles brings the player back to ready, which the test waits for.
        bridge.EnableSubtitles(1);
        awaitEvent("playerreadyEvent");
        TextView subtitles = main.findViewById(R.id.subtitles);
        idleFor(1500);
        assertEquals("Hello", subtitles.getText().toString());
        idleFor(2000);
        assertEquals("World", subtitles.getText().toString());
        bridge.EnableSubtitles(0);
        awaitEvent("playerreadyEvent");
        // The position is kept across the switch: 1500 + 2000 = 3500 ms.
        assertEquals(3500, bridge.GetCurrentPosition(), 50);
        assertEquals("", subtitles.getText().toString());
    }

    @Test
    public void playbackFollowsTheLifecycleAndAudioRoute() throws Exception {
        bridge.Play(write("tv.m3u8", PLAYLIST), "hls");
        awaitEvent("playerreadyEvent");
        idleFor(3000);
        controller.pause();
        // Pausing the activity stores whether it played and where, then releases the player.
        assertTrue(main.wasPlaying);
        assertEquals(3000, main.playbackPosition, 50);
        assertNull(main.player);
        assertEquals(View.VISIBLE, shutter());
        controller.resume();
        awaitEvent("playerreadyEvent");
        assertEquals(main.playbackPosition, bridge.GetCurrentPosition(), 50);

        VideoPlayer before = main.player;
        idleFor(1000);
        int position = bridge.GetCurrentPosition();
        // An HDMI plug broadcast with AC3 and six channels makes Main build a new player that
        // keeps the position.
        main.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
                .putExtra(AudioManager.EXTRA_ENCODINGS, new int[] {AudioFormat.ENCODING_AC3})
                .putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 6));
        awaitEvent("playerreadyEvent");
        assertNotSame(before, main.player);
        assertEquals(position, bridge.GetCurrentPosition(), 50);

        // A new MAIN intent stops playback.
        main.onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertNull(main.player);
        bridge.Play(write("tv.m3u8", PLAYLIST), "hls");
        // Tearing the activity down right after Play leaves no player and unregisters the HDMI
        // receiver.
        controller.pause().stop().destroy();
        assertNull(main.player);
        assertFalse(hdmiReceiverRegistered());
    }
}
