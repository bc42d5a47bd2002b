// Stand-in for ExoPlayer r1 (served by no registry): a source that is one sample, loaded whole, such as a
// subtitle file.
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;

public class SingleSampleSource extends SampleSource {

    private String text;

    public SingleSampleSource(Uri uri, DefaultUriDataSource dataSource) {
        super(uri, dataSource);
    }

    @Override
    protected long load() throws IOException {
        text = dataSource.readText(uri);
        return ExoPlayer.UNKNOWN_TIME;
    }

    public String getText() {
        return text;
    }
}
