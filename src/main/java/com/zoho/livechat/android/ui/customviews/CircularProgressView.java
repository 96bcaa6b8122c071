/*
 * Draws a ring arc in onDraw: in determinate mode from the top, sweeping the progress share of the
 * circle; in indeterminate mode a quarter arc turned by startAngle. setIndeterminate(true) starts
 * a repeating one-second ValueAnimator that updates startAngle and redraws, and stopAnimation
 * cancels it, which also happens when the view is detached.
 */
package com.zoho.livechat.android.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring that fills with a download's progress (0-100), or spins while the progress is not known.
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Percent of a full turn: 25 sweeps 90 degrees, 50 sweeps 180, and 360 or more draws the whole
     * ring.
     */
    private int progress;
    private boolean indeterminate;
    private float startAngle;
    private ValueAnimator spinner;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Three density-independent pixels converted to device pixels: 6 px at density 2.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF1F7AE0);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        // The animator is created only when none exists, so repeated calls do not stack
        // animations; setting false only changes what onDraw draws, and the animator keeps running
        // until stopAnimation.
        if (indeterminate && spinner == null) {
            spinner = ValueAnimator.ofFloat(0f, 360f);
            spinner.setDuration(1000);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(animation -> {
                // One linear turn per second, so the arc spins at a constant speed.
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            });
            spinner.start();
        }
        invalidate();
    }

    /** stops the spinning; the ring keeps showing the last progress */
    public void stopAnimation() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
        // Resets the rotation so a later spin starts again from the top.
        startAngle = 0;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled on detach so the infinite animator does not keep running and redrawing a view
        // that has left the window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so insetting by half its width keeps it
        // unclipped: a 6 px stroke puts the oval 3 px in from each side.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (indeterminate) {
            // Angles run clockwise from 3 o'clock, so -90 is 12 o'clock; at startAngle 0 the
            // quarter arc starts at the top.
            canvas.drawArc(bounds, startAngle - 90, 90, false, paint);
        } else {
            // Float arithmetic keeps fractions: progress 33 gives 118.8 degrees.
            canvas.drawArc(bounds, -90, 360f * progress / 100, false, paint);
        }
    }
}
