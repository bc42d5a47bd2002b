// Stand-in for ExoPlayer r1 (served by no registry): a renderer of one of the player's tracks. This base renders
// nothing (as the audio renderer here); it prepares its source, whose duration it gives to the engine.
package com.google.android.exoplayer;

import java.io.IOException;

public class TrackRenderer {

    protected final SampleSource source;

    public TrackRenderer(SampleSource source) {
        this.source = source;
    }

    // Called on the engine's loader thread; returns the duration in ms or ExoPlayer.UNKNOWN_TIME.
    protected long prepare() throws IOException {
        return source == null ? ExoPlayer.UNKNOWN_TIME : source.prepare();
    }

    // Called on the player's thread with the current position and whether the renderer's track is selected.
    protected void doSomeWork(long positionMs, boolean enabled) {
    }

    protected void handleMessage(int messageType, Object message) {
    }
}
