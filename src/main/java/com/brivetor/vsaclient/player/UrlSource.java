/*
 * Parses a URL string to a Uri and reads it as an HLS playlist by returning an HlsSampleSource;
 * subtitleId passes through unchanged.
 */
package com.brivetor.vsaclient.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

// An HLS stream by its URL.
public class UrlSource extends UriSource {

    public UrlSource(Context context, String userAgent, String url, String subtitleId) {
        super(context, userAgent, Uri.parse(url), subtitleId);
    }

    /**
     * Called from UriSource.buildRenderers with the data source that the subtitle source also
     * shares.
     */
    @Override
    protected SampleSource createSampleSource(DefaultUriDataSource dataSource) {
        return new HlsSampleSource(uri, dataSource);
    }
}
