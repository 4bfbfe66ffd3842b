/*
 * Stand-in for the PanningView library, which no registry serves (its R class is in the app's
 * sources): an ImageView that pans its image back and forth over panningDurationInMs, sideways
 * when R.bool.portrait is true, else up and down.
 */
package com.fourmob.panningview.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PanningView extends ImageView {
    private final int duration;
    private boolean panning;
    private ValueAnimator animator;

    public PanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanningView);
        duration = a.getInt(R.styleable.PanningView_panningDurationInMs, 5000);
        a.recycle();
        setScaleType(ScaleType.MATRIX);
    }

    /** Before layout the panning starts as soon as the view has a size. */
    public void startPanning() {
        panning = true;
        pan();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (panning) pan();
    }

    private void pan() {
        final Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        if (animator != null) animator.cancel();
        final boolean sideways = getResources().getBoolean(R.bool.portrait);
        final float scale = sideways ? (float) getHeight() / d.getIntrinsicHeight()
                : (float) getWidth() / d.getIntrinsicWidth();
        float room = sideways ? d.getIntrinsicWidth() * scale - getWidth()
                : d.getIntrinsicHeight() * scale - getHeight();
        animator = ValueAnimator.ofFloat(0, -Math.max(room, 0));
        animator.setDuration(duration);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float v = (Float) a.getAnimatedValue();
                Matrix m = new Matrix();
                m.setScale(scale, scale);
                m.postTranslate(sideways ? v : 0, sideways ? 0 : v);
                setImageMatrix(m);
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
