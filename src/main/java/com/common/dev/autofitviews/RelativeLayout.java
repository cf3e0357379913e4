/*
 * A RelativeLayout that rescales sizes set in code through ScreenAdapter and exposes the auto-fit
 * flag read from its attributes. It has only the three-argument constructor, so the flag always
 * comes from ScreenAdapter. Padding and layout params are scaled on their first call only, and
 * minimum width and height on every call.
 */
package com.common.dev.autofitviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.common.dev.util.AutoFittable;
import com.common.dev.util.ScreenAdapter;

/**
 * 自动适配RelativeLayout
 */
public class RelativeLayout extends android.widget.RelativeLayout implements AutoFittable {

    /** 是否开启了自适应 */
    private boolean enabledAutoFit = true;

    public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAutoFit(context, attrs);
    }

    private void initAutoFit(Context context, AttributeSet attrs) {
        // The value read here replaces the field default of true.
        enabledAutoFit = ScreenAdapter.readAutoFitAttr(context, attrs);
    }

    @Override
    public boolean getEnabledAutoFit() {
        return enabledAutoFit;
    }

    /** 只对首次setPadding做适配 */
    private int paddingCallCount = 0;

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // After the first padding call has been scaled, later values are applied as exact pixels.
        if (paddingCallCount == 0) {
            super.setPadding(ScreenAdapter.scaleViewIntAuto(this, left),
                    ScreenAdapter.scaleViewIntHeight(this, top),
                    ScreenAdapter.scaleViewIntAuto(this, right),
                    ScreenAdapter.scaleViewIntHeight(this, bottom));
            paddingCallCount++;
        } else {
            super.setPadding(left, top, right, bottom);
        }
    }

    private int layoutParamsCallCount = 0;

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Only the first params object passes through ScreenAdapter.scaleLayoutParams; later ones
        // are applied as given.
        if (layoutParamsCallCount == 0) {
            super.setLayoutParams(ScreenAdapter.scaleLayoutParams(this, params));
            layoutParamsCallCount++;
        } else {
            super.setLayoutParams(params);
        }
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        super.setMinimumHeight(ScreenAdapter.scaleViewIntHeight(this, minHeight));
    }

    @Override
    public void setMinimumWidth(int minWidth) {
        super.setMinimumWidth(ScreenAdapter.scaleViewIntAuto(this, minWidth));
    }
}
