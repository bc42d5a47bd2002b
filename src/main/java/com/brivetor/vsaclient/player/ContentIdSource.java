package com.brivetor.vsaclient.player;

import android.content.Context;
import android.net.Uri;

// A stream by its URL, asked for with its content id as a key=value request parameter, without subtitles.
public class ContentIdSource extends UriSource {

    public ContentIdSource(Context context, String userAgent, String url, ContentIdParameters parameters) {
        // The builder percent-encodes key and value; the empty subtitle id means no subtitle
        // source.
        super(context, userAgent, Uri.parse(url).buildUpon().appendQueryParameter(parameters.key, parameters.value).build(), "");
    }
}
