/*
 * An ExpandableListView that scales its divider height and minimum width and height through
 * ScreenAdapter on each call, and its padding and layout params on the first call only.
 * Construction just reads the per-view auto-fit flag from the XML attributes, and no size is
 * rescaled there.
 */
package com.common.dev.autofitviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.common.dev.util.AutoFittable;
import com.common.dev.util.ScreenAdapter;

/**
 * 自动适配ExpandabListView
 * 
 */
public class ExpandabListView extends ExpandableListView implements AutoFittable {

    /**
     * 是否开启了自适应
     */
    private boolean enabledAutoFit = true;

    /**
     * 初始化
     */
    private void initAutoFit(Context context, AttributeSet attrs) {
        enabledAutoFit = ScreenAdapter.readAutoFitAttr(context, attrs);
    }

    @Override
    public boolean getEnabledAutoFit() {
        return enabledAutoFit;
    }

    public void setEnabledAutoFit(boolean enabledAutoFit) {
        this.enabledAutoFit = enabledAutoFit;
    }

    public ExpandabListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 初始化
        initAutoFit(context, attrs);
    }

    public ExpandabListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 初始化
        initAutoFit(context, attrs);
    }

    /** 只对首次setPadding做适配 */
    private int paddingCallCount = 0;

    /**
     * Only the first call is scaled, with left and right by scaleViewIntAuto and top and bottom by
     * scaleViewIntHeight. Later calls, such as padding changed at run time, keep their raw values.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // 主动设置第一次内部直接调用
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

    /**
     * 主动设置第一次内部直接调用
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The first params go through ScreenAdapter.scaleLayoutParams; later ones are applied
        // unchanged.
        if (layoutParamsCallCount == 0) {
            super.setLayoutParams(ScreenAdapter.scaleLayoutParams(this, params));
            layoutParamsCallCount++;
        } else {
            super.setLayoutParams(params);
        }
    }

    /**
     * Scaled on every call, so a value read back from getDividerHeight and set again would be
     * scaled again.
     */
    @Override
    public void setDividerHeight(int height) {
        super.setDividerHeight(ScreenAdapter.scaleViewIntHeight(this, height));
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        // Minimum height uses scaleViewIntHeight and minimum width uses scaleViewIntAuto, on every
        // call.
        super.setMinimumHeight(ScreenAdapter.scaleViewIntHeight(this, minHeight));
    }

    @Override
    public void setMinimumWidth(int minWidth) {
        super.setMinimumWidth(ScreenAdapter.scaleViewIntAuto(this, minWidth));
    }
}
