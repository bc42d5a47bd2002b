// Stand-in for ExoPlayer r1 (served by no registry): shows the current cues' text in the given style, with a text
// size that is a fraction of the view's height.
package com.google.android.exoplayer.text;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.List;

public class SubtitleLayout extends TextView {

    private int cueBackgroundColor;
    /**
     * Zero keeps the TextView's own text size until a fraction is set; the library starts from a
     * default fraction.
     */
    private float fractionalTextSize;

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCues(List<Cue> cues) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Cue cue : cues) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(cue.text);
        }
        text.setSpan(new BackgroundColorSpan(cueBackgroundColor), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setText(text);
    }

    public void setStyle(CaptionStyleCompat style) {
        cueBackgroundColor = style.backgroundColor;
        setTextColor(style.foregroundColor);
        setBackgroundColor(style.windowColor);
        // The outline is faked with a blurred shadow of radius 4; the library draws a stroked
        // outline around the glyphs.
        setShadowLayer(style.edgeType == CaptionStyleCompat.EDGE_TYPE_OUTLINE ? 4 : 0, 0, 0, style.edgeColor);
        setTypeface(style.typeface);
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        fractionalTextSize = fractionOfHeight;
        applyTextSize(getHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        applyTextSize(height);
    }

    private void applyTextSize(int height) {
        if (fractionalTextSize > 0 && height > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fractionalTextSize * height);
        }
    }
}
