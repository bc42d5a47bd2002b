// Stand-in for ExoPlayer r1 (served by no registry): the video renderer. It decodes nothing; it holds the surface
// that it is handed and reports the video size that its source knows.
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

import java.io.IOException;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;
    private Surface surface;

    public MediaCodecVideoTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        super(source);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected long prepare() throws IOException {
        long durationMs = super.prepare();
        final int width = source.width;
        final int height = source.height;
        if (width > 0 && height > 0) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Always rotation 0 and square pixels here; the library reports the decoded
                    // format's values.
                    eventListener.onVideoSizeChanged(width, height, 0, 1f);
                }
            });
        }
        return durationMs;
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
