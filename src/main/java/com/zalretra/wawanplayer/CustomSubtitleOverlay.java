package com.zalretra.wawanplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.CaptionStyleCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the entries of an external subtitle file over the video, in time with the player. The
 * offset shifts every entry: a positive offset shows it later, a negative one earlier.
 */
public class CustomSubtitleOverlay {

    private static final long TICK_MS = 100;

    private final TextView textView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<SubtitleParser.SubtitleEntry> entries = new ArrayList<>();
    private Player player;
    private long offsetMs = 0;

    private final Runnable tick = new Runnable() {
        @Override public void run() { update(); handler.postDelayed(this, TICK_MS); }
    };

    public CustomSubtitleOverlay(Context context) {
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(16, 4, 16, 4);
        textView.setVisibility(View.GONE);
    }

    /** Adds the text at the bottom centre of the player's root layout, over the video. */
    public void attach(FrameLayout root) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = 48;
        root.addView(textView, lp);
    }

    public void setPlayer(Player player) { this.player = player; }

    /** Starts the tick; a second call does not start another. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() { handler.removeCallbacks(tick); }

    /** Replaces the entries; null clears them and the text shown. */
    public void load(List<SubtitleParser.SubtitleEntry> list) {
        entries = list != null ? new ArrayList<>(list) : new ArrayList<>();
        update();
    }

    public boolean hasEntries() { return !entries.isEmpty(); }

    public void setOffsetMs(long offsetMs) {
        this.offsetMs = offsetMs;
        update();
    }

    /** Size is in sp; edgeType is one of CaptionStyleCompat's EDGE_TYPE values. */
    public void setStyle(int fgColor, int bgColor, float size, int edgeType, Typeface typeface) {
        textView.setTextColor(fgColor);
        textView.setBackgroundColor(bgColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        if (edgeType == CaptionStyleCompat.EDGE_TYPE_OUTLINE) {
            textView.setShadowLayer(4f, 0f, 0f, Color.BLACK);
        } else if (edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW) {
            textView.setShadowLayer(4f, 3f, 3f, Color.BLACK);
        } else {
            textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        }
        if (typeface != null) textView.setTypeface(typeface);
    }

    /** Shows every entry that covers the player's position, shifted by the offset, one a line. */
    private void update() {
        StringBuilder sb = new StringBuilder();
        if (player != null) {
            long pos = player.getCurrentPosition() - offsetMs;
            for (SubtitleParser.SubtitleEntry e : entries) {
                if (pos >= e.startMs && pos < e.endMs) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(e.text);
                }
            }
        }
        // The tick runs every 100 ms; the text is set only when it changes, so an unchanged line
        // does not lay the player out again.
        String text = sb.toString();
        if (!text.contentEquals(textView.getText())) textView.setText(text);
        textView.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
