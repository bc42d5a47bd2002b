// Stand-in for ExoPlayer r1 (served by no registry): an HLS stream. It loads the playlist (following a master
// playlist to its first variant, whose RESOLUTION gives the video size); a complete (#EXT-X-ENDLIST) media
// playlist's #EXTINF sum is the duration, a live one's is unknown.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsSampleSource extends SampleSource {

    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    public HlsSampleSource(Uri uri, DefaultUriDataSource dataSource) {
        super(uri, dataSource);
    }

    @Override
    protected long load() throws IOException {
        return load(uri);
    }

    private long load(Uri playlistUri) throws IOException {
        String text = dataSource.readText(playlistUri);
        String[] lines = text.split("\\r?\\n");
        if (lines.length == 0 || !lines[0].trim().equals("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + playlistUri);
        }
        double seconds = 0;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Matcher resolution = RESOLUTION.matcher(line);
                if (resolution.find()) {
                    width = Integer.parseInt(resolution.group(1));
                    height = Integer.parseInt(resolution.group(2));
                }
                // Follows only the first variant; the library chooses among variants adaptively.
                String variant = lines[i + 1].trim();
                return load(Uri.parse(URI.create(playlistUri.toString()).resolve(variant).toString()));
            } else if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            }
        }
        return text.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : ExoPlayer.UNKNOWN_TIME;
    }
}
