/*
 * Builds the video, audio and text renderers for one media Uri. A single DefaultUriDataSource,
 * made with the context and user agent, feeds two things: the sample source from
 * createSampleSource, which subclasses override to read another stream format, and, when
 * subtitleId is not empty, a SingleSampleSource for an external subtitle file. Each renderer goes
 * into its VideoPlayer TYPE_ slot, and the player supplies its main handler and acts as listener.
 */
package com.brivetor.vsaclient.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

// A media file by its Uri; subtitleId, when not empty, is the address of an external subtitle file.
public class UriSource implements VideoPlayer.PlayerSource {

    private final Context context;
    private final String userAgent;
    protected final Uri uri;
    private final String subtitleId;

    public UriSource(Context context, String userAgent, Uri uri, String subtitleId) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.subtitleId = subtitleId;
    }

    /**
     * Hook for subclasses: uri is protected so an override can build another source over the same
     * address and data source.
     */
    protected SampleSource createSampleSource(DefaultUriDataSource dataSource) {
        return new SampleSource(uri, dataSource);
    }

    @Override
    public TrackRenderer[] buildRenderers(VideoPlayer player) {
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, userAgent);
        SampleSource sampleSource = createSampleSource(dataSource);
        // An empty subtitleId yields null here, and the text renderer below is still built around
        // it.
        SingleSampleSource subtitleSource = subtitleId.isEmpty() ? null
                : new SingleSampleSource(Uri.parse(subtitleId), dataSource);
        // Slots follow VideoPlayer's TYPE_ constants (0 video, 1 audio, 2 text), so the length
        // must equal RENDERER_COUNT.
        TrackRenderer[] renderers = new TrackRenderer[VideoPlayer.RENDERER_COUNT];
        renderers[VideoPlayer.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(sampleSource, player.getMainHandler(), player);
        renderers[VideoPlayer.TYPE_AUDIO] = new TrackRenderer(sampleSource);
        renderers[VideoPlayer.TYPE_TEXT] = new TextTrackRenderer(subtitleSource, player, player.getMainHandler().getLooper());
        return renderers;
    }
}
