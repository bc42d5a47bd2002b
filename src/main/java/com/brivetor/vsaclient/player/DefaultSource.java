package com.brivetor.vsaclient.player;

import android.content.Context;
import android.net.Uri;

// A stream by its URL, asked for with no request parameters and without subtitles.
public class DefaultSource extends UriSource {

    /**
     * The parameters carry nothing, so the URL is used exactly as given.
     */
    public DefaultSource(Context context, String userAgent, String url, DefaultParameters parameters) {
        super(context, userAgent, Uri.parse(url), "");
    }
}
