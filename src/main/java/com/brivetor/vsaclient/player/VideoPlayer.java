/*
 * Wraps one ExoPlayer built for RENDERER_COUNT renderers and forwards its events. State changes
 * and errors from the engine, and size changes from the video renderer, go to every added
 * Listener, while cues go to the single CaptionListener if one is set. prepare asks the
 * PlayerSource for the renderers, which get this object as listener plus its main handler, then
 * hands them to the engine. The surface is held in a field and sent to the video renderer whenever
 * either one changes, so setSurface may come before or after prepare.
 */
package com.brivetor.vsaclient.player;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Wraps the ExoPlayer engine: its PlayerSource builds the renderers, and engine events reach the listeners.
public class VideoPlayer implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener, TextRenderer {

    // Builds the renderers (video, audio, text) for one kind of stream.
    public interface PlayerSource {
        TrackRenderer[] buildRenderers(VideoPlayer player);
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    /**
     * Array length and slot indices shared with every PlayerSource; the three TYPE_ values must
     * stay distinct and below RENDERER_COUNT.
     */
    public static final int RENDERER_COUNT = 3;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    private final PlayerSource playerSource;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final Handler mainHandler = new Handler();
    /**
     * Copy-on-write, so callbacks can iterate while listeners are being added without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private CaptionListener captionListener;
    /**
     * Null until prepare runs; pushSurface does nothing while it is null.
     */
    private TrackRenderer videoRenderer;
    private Surface surface;

    public VideoPlayer(PlayerSource playerSource) {
        this.playerSource = playerSource;
        player = new ExoPlayer(RENDERER_COUNT);
        player.addListener(this);
        playerControl = new PlayerControl(player);
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    /**
     * Package-private for renderers built by a PlayerSource, which post their events through it;
     * the no-argument Handler binds to the looper of the thread that built this player.
     */
    Handler getMainHandler() {
        return mainHandler;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        pushSurface();
    }

    /**
     * Sends null to the video renderer so it lets go of the old surface.
     */
    public void clearSurface() {
        surface = null;
        pushSurface();
    }

    public void setSelectedTrack(int type, int index) {
        player.setSelectedTrack(type, index);
    }

    public void prepare() {
        TrackRenderer[] renderers = playerSource.buildRenderers(this);
        videoRenderer = renderers[TYPE_VIDEO];
        // Sent before the engine is prepared so a surface set earlier reaches the new video
        // renderer.
        pushSurface();
        player.prepare(renderers);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void release() {
        player.release();
    }

    /**
     * Goes through the engine's sendMessage rather than calling the renderer directly, so it is
     * handled in the engine's order.
     */
    private void pushSurface() {
        if (videoRenderer != null) {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }

    // ExoPlayer.Listener implementation

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(Exception error) {
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    // MediaCodecVideoTrackRenderer.EventListener implementation

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    // TextRenderer implementation

    @Override
    public void onCues(List<Cue> cues) {
        // Cues are dropped while no caption listener is set.
        if (captionListener != null) {
            captionListener.onCues(cues);
        }
    }
}
