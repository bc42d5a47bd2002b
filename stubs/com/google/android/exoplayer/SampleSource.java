// Stand-in for ExoPlayer r1 (served by no registry): the source of a media stream, loaded through a data source.
// Without decoding, preparing it checks that the stream can be opened; its duration stays unknown.
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;

public class SampleSource {

    protected final Uri uri;
    protected final DefaultUriDataSource dataSource;
    protected int width;
    protected int height;
    private boolean prepared;
    private long durationMs;

    public SampleSource(Uri uri, DefaultUriDataSource dataSource) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    // Several renderers share one source: it is loaded once.
    synchronized long prepare() throws IOException {
        if (!prepared) {
            durationMs = load();
            prepared = true;
        }
        return durationMs;
    }

    protected long load() throws IOException {
        dataSource.open(uri).close();
        // Always unknown here; the library reports a known stream's duration.
        return ExoPlayer.UNKNOWN_TIME;
    }
}
