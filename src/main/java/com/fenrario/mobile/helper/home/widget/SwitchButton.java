/*
 * Draws a two-state switch as a rounded track with a white round knob. Clicks and the public
 * setters both go through setToggle, which sets the state at once and moves knob between 0 and 1,
 * either directly or over a 200 ms animation whose frames redraw the view. onDraw places the
 * circle from knob. Only a click notifies the listener.
 */
package com.fenrario.mobile.helper.home.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮，点击切换
 */
public class SwitchButton extends View {
    private boolean toggleOn = false;
    /** knob position, 0 off .. 1 on */
    private float knob = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private ValueAnimator animator;
    private OnToggleChangedListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the listener is called, so the listener gets the new
                // value.
                setToggle(!toggleOn, true);
                if (listener != null) {
                    listener.onToggleChanged(toggleOn);
                }
            }
        });
    }

    public void setToggleOn(boolean animate) {
        setToggle(true, animate);
    }

    public void setToggleOff(boolean animate) {
        setToggle(false, animate);
    }

    private void setToggle(boolean on, boolean animate) {
        toggleOn = on;
        // Cancelling first stops two animators from writing knob at once; the new one starts from
        // wherever knob stopped, so a reversal halfway glides back instead of jumping.
        if (animator != null) {
            animator.cancel();
        }
        if (animate) {
            animator = ValueAnimator.ofFloat(knob, on ? 1 : 0).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    knob = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            knob = on ? 1 : 0;
            invalidate();
        }
    }

    public void setOnToggleChanged(OnToggleChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        // The track colour follows toggleOn, so it switches at once while the knob is still
        // moving.
        paint.setColor(toggleOn ? Color.parseColor("#3bd77c") : Color.parseColor("#dddddd"));
        canvas.drawRoundRect(track, r, r, paint);
        paint.setColor(Color.WHITE);
        // The knob centre runs from r to width − r: in a 100×40 view r is 20, and knob 0.5 gives
        // 20 + 0.5 × 60 = 50. A radius of r − 2 leaves a 2 px rim.
        canvas.drawCircle(r + knob * (getWidth() - 2 * r), r, r - 2, paint);
    }

    public interface OnToggleChangedListener {
        void onToggleChanged(boolean on);
    }
}
