/*
 * Draws an endlessly repeating ripple. rippleCount child circle views, each a stroked ring with a
 * filled center dot, are stacked in the center of this layout; each is scaled from 1 to maxScale
 * while its view alpha runs from 1 to 0. init reads sizes, color and timing from XML attributes
 * and scales the sizes with ScreenAdapter. It then creates the circles and one AnimatorSet whose
 * per-circle start delays stagger the rings across the duration. start shows the circles and
 * starts the set, and stop ends it. Padding and layout params are scaled only on their first set
 * call.
 */
package com.fenrario.mobile.helper.remote.connect.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.common.dev.util.ScreenAdapter;
import com.fenrario.mobile.helper.R;

import java.util.ArrayList;

public class RippleView extends RelativeLayout {

    private Paint paint;

    private int rippleColor;

    private float strokeWidth;

    private float innerRadius; // from the center of the widget to the inside of
    // the circle

    private float dotRadius;

    private int duration;

    private int rippleCount;

    /**
     * Gap between the circles' start delays, set in init as duration divided by rippleCount.
     */
    private int delayStep;

    /**
     * Set by start and stop so that repeated calls to either do nothing.
     */
    private boolean running = false;

    private AnimatorSet animatorSet;

    /**
     * Shared by every circle: a square of side 2 × (innerRadius + strokeWidth), centered in the
     * parent.
     */
    private LayoutParams layoutParams;

    /**
     * Defaults to 1 when the attribute is absent, in which case the circles fade without growing.
     */
    private float maxScale;

    private ArrayList<Animator> animators;

    private ArrayList<RippleCircle> circles = new ArrayList<RippleCircle>();

    private class RippleCircle extends View {

        /**
         * Ring opacity from 0 to 255 used by onDraw; it is separate from the view's Alpha property
         * that the animator changes.
         */
        public int alpha = 255;

        public RippleCircle(Context context) {
            super(context);
            // Hidden until start makes it visible, so no ring shows before the animation runs.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // One paint is shared by all circles, so each draw sets stroke width, alpha and style
            // again before using it.
            paint.setStrokeWidth(strokeWidth);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            Log.d("ripple_dev", "alpha = " + alpha);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerRadius, paint);

            // The center dot is drawn fully opaque, whatever the ring's alpha.
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, dotRadius, paint);
        }

    }

    private int paddingApplied = 0;

    private int layoutParamsApplied = 0;

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Only the first setPadding call is scaled, horizontal values with scaleViewIntAuto and
        // vertical ones with scaleViewIntHeight; later calls pass values through unchanged.
        if (paddingApplied == 0) {
            super.setPadding(ScreenAdapter.scaleViewIntAuto(this, left), ScreenAdapter.scaleViewIntHeight(this, top), ScreenAdapter.scaleViewIntAuto(this, right),
                    ScreenAdapter.scaleViewIntHeight(this, bottom));
            paddingApplied++;
        } else {
            super.setPadding(left, top, right, bottom);
        }

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Same once-only rule for layout params: the first call is scaled and later calls pass
        // through.
        if (layoutParamsApplied == 0) {
            super.setLayoutParams(ScreenAdapter.scaleLayoutParams(this, params));
            layoutParamsApplied++;
        } else {
            super.setLayoutParams(params);
        }

    }

    public void setAutoLayoutParams(ViewGroup.LayoutParams params) {
        // Marks the params as already applied so that a later setLayoutParams call is not scaled a
        // second time.
        layoutParamsApplied = 1;
        super.setLayoutParams(ScreenAdapter.scaleLayoutParams(this, params));
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        super.setMinimumHeight(ScreenAdapter.scaleViewIntHeight(this, minHeight));
    }

    @Override
    public void setMinimumWidth(int minWidth) {
        super.setMinimumWidth(ScreenAdapter.scaleViewIntAuto(this, minWidth));
    }

    public RippleView(Context context) {
        super(context);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor nothing is set up, so no circles or animator exist there.
        if (isInEditMode())
            return;

        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleView);
        rippleColor = a.getColor(R.styleable.RippleView_rippleColor, 0);
        strokeWidth = a.getDimension(R.styleable.RippleView_strokeWidth, 0);
        innerRadius = a.getDimension(R.styleable.RippleView_innerRadius, 0);
        dotRadius = a.getDimension(R.styleable.RippleView_dotRadius, 0);
        duration = a.getInt(R.styleable.RippleView_rippleDuration, 3000);
        rippleCount = a.getInt(R.styleable.RippleView_rippleCount, 3);
        maxScale = a.getFloat(R.styleable.RippleView_rippleScale, 1);
        a.recycle();

        // Dimensions are cut to int before scaling, so a fractional pixel value loses its
        // fraction.
        innerRadius = ScreenAdapter.scaleIntAuto(getContext(), (int) innerRadius);
        strokeWidth = ScreenAdapter.scaleIntAuto(getContext(), (int) strokeWidth);
        dotRadius = ScreenAdapter.scaleIntAuto(getContext(), (int) dotRadius);

        // For example, 3000 ms over 3 circles gives 1000, so the circles start at 0, 1000 and 2000
        // ms.
        delayStep = duration / rippleCount;

        paint = new Paint();
        paint.setAntiAlias(true);

        // To change the ripple style change the Paint.Style below to FILL or
        // FILL_AND_STROKE
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(rippleColor);

        // Sized so the ring and its stroke fit: innerRadius 50 and strokeWidth 4 give a 108-pixel
        // square.
        layoutParams = new LayoutParams((int) (2 * (innerRadius + strokeWidth)), (int) (2 * (innerRadius + strokeWidth)));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animators = new ArrayList<Animator>();

        for (int i = 0; i < rippleCount; i++) {

            RippleCircle circle = new RippleCircle(getContext());
            // Ranges up to 180, none of them 0. For 3 circles the values are 60, 120 and 180.
            circle.alpha = (int) (((float) (i + 1) / rippleCount) * 180f);
            addView(circle, layoutParams);

            circles.add(circle);

            // ObjectAnimator drives setScaleX, setScaleY and setAlpha on the circle through these
            // property names.
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(circle, "ScaleX", 1, maxScale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // Each circle waits i × delayStep before its first run and then restarts at once,
            // which keeps the rings spaced apart.
            scaleXAnimator.setStartDelay(i * delayStep);
            animators.add(scaleXAnimator);

            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(circle, "ScaleY", 1, maxScale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i * delayStep);
            animators.add(scaleYAnimator);

            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(circle, "Alpha", 1, 0);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i * delayStep);
            animators.add(alphaAnimator);

        }
        // The set's duration and interpolator apply to every child animator, and start and end act
        // on all circles together.
        animatorSet.playTogether(animators);
    }

    public void start() {
        if (!isRunning()) {
            for (RippleCircle v : circles) {
                v.setVisibility(VISIBLE);
            }
            animatorSet.start();
            running = true;
        }
    }

    public void stop() {
        if (isRunning()) {
            // end moves each animator to its final values, scale maxScale and alpha 0, so the
            // circles stay in the layout but cannot be seen.
            animatorSet.end();
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }
}
