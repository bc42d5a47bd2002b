// Stand-in for ExoPlayer r1 (served by no registry): the text renderer. It parses a SubRip or WebVTT file
// ("start --> end" blocks) and hands the output the cues that cover the position, when they change.
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextTrackRenderer extends TrackRenderer {

    private static final Pattern TIMING =
            Pattern.compile("((?:\\d+:)?\\d+:\\d+[,.]\\d+)\\s*-->\\s*((?:\\d+:)?\\d+:\\d+[,.]\\d+)");

    private static class TimedCue {
        final long startMs;
        final long endMs;
        final Cue cue;

        TimedCue(long startMs, long endMs, Cue cue) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.cue = cue;
        }
    }

    private final TextRenderer output;
    private final Handler outputHandler;
    private volatile List<TimedCue> timedCues = Collections.emptyList();
    private List<Cue> activeCues = Collections.emptyList();

    public TextTrackRenderer(SingleSampleSource source, TextRenderer output, Looper outputLooper) {
        super(source);
        this.output = output;
        this.outputHandler = new Handler(outputLooper);
    }

    @Override
    protected long prepare() throws IOException {
        long durationMs = super.prepare();
        if (source != null) {
            List<TimedCue> parsed = new ArrayList<>();
            // Blocks are split on blank lines, and the first timing line in a block starts a cue.
            // The library picks a parser by format; here any file with such lines is read the same
            // way.
            for (String block : ((SingleSampleSource) source).getText().replace("\r", "").split("\n\\s*\n")) {
                String[] lines = block.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    Matcher timing = TIMING.matcher(lines[i]);
                    if (timing.find()) {
                        // Cue text is kept as written, markup included; the library's parsers turn
                        // tags such as italics into styled text.
                        String text = TextUtils.join("\n", Arrays.copyOfRange(lines, i + 1, lines.length));
                        parsed.add(new TimedCue(parseTime(timing.group(1)), parseTime(timing.group(2)), new Cue(text)));
                        break;
                    }
                }
            }
            timedCues = parsed;
        }
        return durationMs;
    }

    private static long parseTime(String time) {
        double seconds = 0;
        for (String part : time.replace(',', '.').split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }

    @Override
    protected void doSomeWork(long positionMs, boolean enabled) {
        final List<Cue> cues = new ArrayList<>();
        for (TimedCue timedCue : enabled ? timedCues : Collections.<TimedCue>emptyList()) {
            if (timedCue.startMs <= positionMs && positionMs < timedCue.endMs) {
                cues.add(timedCue.cue);
            }
        }
        if (!cues.equals(activeCues)) {
            activeCues = cues;
            outputHandler.post(new Runnable() {
                @Override
                public void run() {
                    output.onCues(cues);
                }
            });
        }
    }
}
