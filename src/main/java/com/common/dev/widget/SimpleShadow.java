/*
 * Layout that draws a shadow drawable behind its children, enlarged past its own bounds by the
 * drawable's padding. The drawable comes from the shadow_src style attribute or from setDrawable
 * or setShadow. Its padding is stored in a shared rect that drawShadow reads on each draw. The
 * shadow follows the view's drawable state and is skipped in touch mode.
 */
package com.common.dev.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.common.dev.AppResources;
import com.common.dev.autofitviews.RelativeLayout;

public class SimpleShadow extends RelativeLayout {

    /**
     * Reused for every drawable; it holds the padding of the last drawable measured, and
     * computePadding returns this same instance.
     */
    private Rect padding = new Rect();
    private Drawable shadow;

    public SimpleShadow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.VST_SHADOW, defStyle, 0);

        if (a.hasValue(AppResources.Styleable.VST_SHADOW_shadow_src)) {
            shadow = a.getDrawable(AppResources.Styleable.VST_SHADOW_shadow_src);
            computePadding(shadow);
        }

        a.recycle();
    }

    public SimpleShadow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Ignores null and keeps the current shadow; setShadow accepts null to remove it.
     */
    public void setDrawable(Drawable drawable) {
        if (drawable != null) {
            shadow = drawable;
            computePadding(shadow);
        }
    }

    public void setShadow(Drawable drawable) {
        shadow = drawable;
        if (shadow != null) {
            Rect padding = computePadding(drawable);
            int left = -padding.left;
            int top = -padding.top;
            // For a 100×50 view with padding 8 on each side, the bounds are (-8, -8, 108, 58).
            int right = getWidth() + padding.right;
            int bottom = getHeight() + padding.bottom;
            shadow.setBounds(left, top, right, bottom);
        }
        invalidate();
    }

    public Drawable getShadow() {
        return shadow;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn before the children so the shadow sits beneath them.
        drawShadow(canvas);

        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    private void drawShadow(Canvas canvas) {
        if (shadow == null || isInTouchMode()) {
            return;
        }

        // Bounds are recomputed on each draw, so the shadow follows size changes.
        shadow.setBounds(-padding.left,
                -padding.top,
                getWidth() + padding.right,
                getHeight() + padding.bottom);

        shadow.draw(canvas);
    }

    private Rect computePadding(Drawable drawable) {
        drawable.getPadding(padding);
        return padding;
    }

    @Override
    protected void drawableStateChanged() {
        if (shadow != null && shadow.isStateful()) {
            shadow.setState(getDrawableState());
        }
        super.drawableStateChanged();
    }
}
