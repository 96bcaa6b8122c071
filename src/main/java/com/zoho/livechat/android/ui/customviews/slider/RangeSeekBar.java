/*
 * Draws a track of evenly spaced ticks, a highlighted part and one or two thumbs, and turns
 * touches into tick indices. low and high are indices into ticks. Mode 1 moves only low. Mode 2
 * moves whichever thumb the touch began nearer to, keeping it interval ticks from the other where
 * the ends allow. The listener gets getValues() only when an index changed. Setting the ticks,
 * mode or interval resets the thumbs and redraws; the style setters take effect on the next draw.
 */
package com.zoho.livechat.android.ui.customviews.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A track of tick marks (the values a slider message offers) with one thumb (mode 1) or two thumbs
 * for a range (mode 2). Dragging or tapping moves the nearest thumb to the nearest tick.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangeListener {
        void onRangeChange(ArrayList<String> values);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty, so onDraw and onTouchEvent do nothing until texts are set.
     */
    private CharSequence[] ticks = new CharSequence[0];
    private int mode = 1;
    private int interval;
    /**
     * Indices into ticks; in mode 1 only low is used and high stays 0.
     */
    private int low, high;
    private int indicatorShowMode;
    private int indicatorBackgroundColor = 0xFF1F7AE0;
    private int trackColor = 0x241F7AE0, progressColor = 0xFF1F7AE0;
    private int dotColor = 0x8A1F7AE0, dotColorLight = 0x8AFFFFFF;
    private int progressHeight = 4;
    private Drawable thumb;
    private OnRangeChangeListener listener;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture, so a drag does not switch thumbs
     * when it passes the other one.
     */
    private boolean movingHigh;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // scaledDensity gives 12sp, so the labels follow the user's font scale.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** 1: one value, 2: a range */
    public void setSeekBarMode(int mode) {
        this.mode = mode;
        reset();
    }

    public void setTickMarkTextArray(CharSequence[] ticks) {
        this.ticks = ticks;
        reset();
    }

    /** the least number of ticks between the two thumbs of a range */
    public void setRangeInterval(float interval) {
        // The fraction is dropped: 1.9 becomes 1 tick.
        this.interval = (int) interval;
        reset();
    }

    private void reset() {
        low = 0;
        // Five ticks in mode 2 give low 0 and high 4, the whole range; with no ticks, max keeps
        // high at 0.
        high = mode == 2 ? Math.max(0, ticks.length - 1) : 0;
        invalidate();
    }

    /** 1: the values are shown above the thumbs */
    public void setIndicatorShowMode(int mode) {
        indicatorShowMode = mode;
    }

    public void setIndicatorBackgroundColor(int color) {
        indicatorBackgroundColor = color;
    }

    /** the track outside and inside the chosen part */
    public void setIndicatorColors(int trackColor, int progressColor) {
        this.trackColor = trackColor;
        this.progressColor = progressColor;
    }

    public void setDotColor(int color) {
        dotColor = color;
    }

    /** ticks drawn on the chosen part */
    public void setDotColorLight(int color) {
        dotColorLight = color;
    }

    public void setProgressHeight(int height) {
        progressHeight = height;
    }

    public void setThumbDrawable(Drawable thumb) {
        this.thumb = thumb;
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /** the chosen tick texts: one for a slider, the two ends for a range */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        // With no ticks the list is empty rather than indexing an empty array.
        if (ticks.length == 0) return values;
        values.add(ticks[low].toString());
        if (mode == 2) values.add(ticks[high].toString());
        return values;
    }

    private float tickX(int index) {
        // Both ends are inset by half the view's height so a thumb at the first or last tick stays
        // inside. For example, width 400, height 40 and no padding give start 20 and end 380; with
        // five ticks, index 2 lands at 20 + 360 × 2 / 4 = 200.
        float start = getPaddingLeft() + getHeight() / 2f, end = getWidth() - getPaddingRight() - getHeight() / 2f;
        // With fewer than two ticks every index maps to start, which also avoids dividing by zero.
        return ticks.length < 2 ? start : start + (end - start) * index / (ticks.length - 1);
    }

    private int nearestTick(float x) {
        int nearest = 0;
        for (int i = 1; i < ticks.length; i++) {
            // The strict comparison keeps the lower index on a tie.
            if (Math.abs(tickX(i) - x) < Math.abs(tickX(nearest) - x)) nearest = i;
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when empty or disabled leaves the touch to other views.
        if (ticks.length == 0 || !isEnabled()) return false;
        int tick = nearestTick(event.getX());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The thumb nearer in ticks is moved; a tie moves low. For example, with low 1 and
            // high 5, a touch on tick 4 is 1 from high and 3 from low, so high moves.
            movingHigh = mode == 2 && Math.abs(tick - high) < Math.abs(tick - low);
            // Keeps a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        int oldLow = low, oldHigh = high;
        if (mode == 1) {
            low = tick;
        } else if (movingHigh) {
            // For example, with low 2, interval 1 and a touch on tick 1, high becomes 3.
            high = Math.max(tick, low + interval);
        } else {
            low = Math.min(tick, high - interval);
        }
        // The interval can push an index past an end; these lines bring both back into
        // 0..ticks.length - 1.
        low = Math.max(0, low);
        high = Math.min(ticks.length - 1, high);
        // Moves that stay on the same tick do not call the listener again.
        if ((low != oldLow || high != oldHigh) && listener != null) {
            listener.onRangeChange(getValues());
        }
        invalidate();
        // Every event is consumed once there are ticks, so the whole gesture reaches this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ticks.length == 0) return;
        float y = getHeight() / 2f;
        // In mode 2 the highlight runs between the thumbs; in mode 1 it runs from the first tick
        // to the thumb.
        float from = mode == 2 ? tickX(low) : tickX(0), to = mode == 2 ? tickX(high) : tickX(low);
        trackPaint.setStrokeWidth(progressHeight);
        trackPaint.setColor(trackColor);
        canvas.drawLine(tickX(0), y, tickX(ticks.length - 1), y, trackPaint);
        trackPaint.setColor(progressColor);
        canvas.drawLine(from, y, to, y, trackPaint);
        for (int i = 0; i < ticks.length; i++) {
            float x = tickX(i);
            // Ticks inside the highlighted part use the light dot colour so they show against the
            // progress colour.
            trackPaint.setColor(x >= from && x <= to ? dotColorLight : dotColor);
            canvas.drawCircle(x, y, progressHeight, trackPaint);
        }
        // The thumb's diameter is half the view's height.
        int radius = getHeight() / 4;
        drawThumb(canvas, tickX(low), y, radius, low);
        if (mode == 2) drawThumb(canvas, tickX(high), y, radius, high);
    }

    private void drawThumb(Canvas canvas, float x, float y, int radius, int tick) {
        if (thumb != null) {
            // The drawable is fitted to a square centred on the tick.
            thumb.setBounds((int) x - radius, (int) y - radius, (int) x + radius, (int) y + radius);
            thumb.draw(canvas);
        }
        if (indicatorShowMode == 1) {
            textPaint.setColor(indicatorBackgroundColor);
            // With centred alignment the label sits over the thumb, its baseline 2 pixels above
            // the thumb's top.
            canvas.drawText(ticks[tick].toString(), x, y - radius - 2, textPaint);
        }
    }
}
