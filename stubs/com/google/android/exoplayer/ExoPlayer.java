// Stand-in for ExoPlayer r1's engine (served by no registry). It decodes and renders nothing: it prepares the
// renderers' sources (loading them through their data sources), keeps the play state and a position clock that
// runs on SystemClock while playing, ends at a known duration, and drives the renderers every 10 ms.
// Listener calls are posted to the looper of the thread that made the player.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

public class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayerError(Exception error);
    }

    private final Handler handler = new Handler();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long positionMs;
    private long clockBaseMs;
    private long durationMs = UNKNOWN_TIME;

    private final Runnable work = new Runnable() {
        @Override
        public void run() {
            doSomeWork();
        }
    };

    /**
     * In the library, ExoPlayer is an interface made by ExoPlayer.Factory.newInstance; this stub
     * is a class with a public constructor.
     */
    public ExoPlayer(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare(final TrackRenderer... renderers) {
        this.renderers = renderers;
        setState(STATE_PREPARING);
        new Thread("ExoPlayer:Loader") {
            @Override
            public void run() {
                long duration = UNKNOWN_TIME;
                Exception error = null;
                try {
                    for (TrackRenderer renderer : renderers) {
                        duration = Math.max(duration, renderer.prepare());
                    }
                } catch (Exception e) {
                    error = e;
                }
                final long preparedDuration = duration;
                final Exception loadError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        if (loadError == null) {
                            durationMs = preparedDuration;
                            // A prepared player goes straight to READY here, while the library
                            // passes through STATE_BUFFERING first, which this stub never enters.
                            setState(STATE_READY);
                            return;
                        }
                        setState(STATE_IDLE);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Listener listener : listeners) {
                                    listener.onPlayerError(loadError);
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
        scheduleWork();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        syncClock();
        this.playWhenReady = playWhenReady;
        scheduleWork();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        syncClock();
        this.positionMs = positionMs;
        scheduleWork();
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && state == STATE_READY) {
            position += SystemClock.elapsedRealtime() - clockBaseMs;
        }
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    public long getDuration() {
        return durationMs;
    }

    public int getBufferedPercentage() {
        // Fixed at 100 or 0, unlike the library, which works it out from the buffered position and
        // the duration.
        return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
    }

    public void sendMessage(final TrackRenderer target, final int messageType, final Object message) {
        // Messages run on the looper of the thread that made the player, where the library
        // delivers them on its own playback thread; the renderers' doSomeWork calls are likewise
        // on that thread here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.handleMessage(messageType, message);
            }
        });
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        for (TrackRenderer renderer : renderers) {
            renderer.doSomeWork(positionMs, false);
        }
    }

    private void syncClock() {
        positionMs = getCurrentPosition();
        clockBaseMs = SystemClock.elapsedRealtime();
    }

    private void setState(final int newState) {
        syncClock();
        state = newState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, newState);
                }
            }
        });
        scheduleWork();
    }

    private void scheduleWork() {
        handler.removeCallbacks(work);
        if (!released) {
            handler.post(work);
        }
    }

    private void doSomeWork() {
        long position = getCurrentPosition();
        for (int i = 0; i < renderers.length; i++) {
            renderers[i].doSomeWork(position, selectedTracks[i] == 0 && state != STATE_IDLE);
        }
        if (state == STATE_READY && durationMs != UNKNOWN_TIME && position >= durationMs) {
            setState(STATE_ENDED);
        } else if (state == STATE_READY && playWhenReady) {
            handler.postDelayed(work, 10);
        }
    }
}
