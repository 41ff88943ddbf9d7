// Stand-in for com.warkiz.widget.IndicatorSeekBar (not served by any registry here): the platform's
// SeekBar over min..max (app:isb_min, app:isb_max, defaults 0..100) with app:isb_ticks_count evenly
// spread ticks; it tells its listener the progress and, when the thumb's nearest tick changes, the tick.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Built on the platform SeekBar, whereas the library's IndicatorSeekBar is a View that draws its
 * own track, ticks and indicator.
 */
public class IndicatorSeekBar extends SeekBar {
    private static final String AUTO = "http://schemas.android.com/apk/res-auto";
    private final int min, ticks;
    private int lastTick;
    private OnSeekBarChangeListener listener;

    public IndicatorSeekBar(Context context) { this(context, null); }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs == null ? 0 : attrs.getAttributeIntValue(AUTO, "isb_min", 0);
        ticks = attrs == null ? 0 : attrs.getAttributeIntValue(AUTO, "isb_ticks_count", 0);
        setMax((attrs == null ? 100 : attrs.getAttributeIntValue(AUTO, "isb_max", 100)) - min);
        lastTick = getThumbPosOnTick();
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener == null) return;
                listener.onProgressChanged(IndicatorSeekBar.this, progress + min, progress + min, fromUser);
                int tick = getThumbPosOnTick();
                if (tick != lastTick) {
                    lastTick = tick;
                    // The tick text is always null here, while the library passes the text shown
                    // below that tick.
                    listener.onSectionChanged(IndicatorSeekBar.this, tick, null, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { if (listener != null) listener.onStartTrackingTouch(IndicatorSeekBar.this, getThumbPosOnTick()); }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { if (listener != null) listener.onStopTrackingTouch(IndicatorSeekBar.this); }
        });
    }

    public void setOnSeekChangeListener(OnSeekBarChangeListener listener) { this.listener = listener; }

    /** Progress in min..max. */
    @Override
    public synchronized void setProgress(int progress) { super.setProgress(progress - min); }

    /** Index of the tick nearest to the thumb (0 without ticks). */
    public int getThumbPosOnTick() {
        if (ticks < 2 || getMax() <= 0) return 0;
        return Math.round(getProgress() * (ticks - 1) / (float) getMax());
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch);

        void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch);

        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick);

        void onStopTrackingTouch(IndicatorSeekBar seekBar);
    }
}
