/*
 * A CheckBox whose sizes and text pass through ScreenAdapter on their way to the framework. Text
 * size, drawable padding and minimum width and height are scaled on every call. Padding and layout
 * params are scaled only on their first call and passed through after that. Conversion to
 * traditional characters and typeface replacement depend on the static ScreenAdapter.autoFit flag,
 * not on the per-view enabledAutoFit field, which this class only stores and reports.
 */
package com.common.dev.autofitviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.common.dev.util.AutoFittable;
import com.common.dev.util.ScreenAdapter;

import net.sf.chineseutils.ChineseUtils;

/**
 * 自动适配CheckBox
 * 
 */
public class CheckBox extends android.widget.CheckBox implements AutoFittable {

    /**
     * 是否开启了自适应
     */
    private boolean enabledAutoFit = true;

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAutoFit(context, attrs);
    }

    /**
     * 初始化
     */
    private void initAutoFit(Context context, AttributeSet attrs) {
        // Read before the size rescale, so a view with auto-fit off keeps its size.
        enabledAutoFit = ScreenAdapter.readAutoFitAttr(context, attrs);
        // 按屏幕重新换算字号
        setTextSize(getTextSize());
    }

    @Override
    public boolean getEnabledAutoFit() {
        return enabledAutoFit;
    }

    public void setEnabledAutoFit(boolean enabledAutoFit) {
        this.enabledAutoFit = enabledAutoFit;
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 初始化
        initAutoFit(context, attrs);
    }

    /**
     * Skips initAutoFit, so enabledAutoFit keeps its default true and the inherited text size is
     * not rescaled.
     */
    public CheckBox(Context context) {
        super(context);
    }

    /**
     * The fraction is dropped before scaling, so 15.7 is scaled as 15, and the result is then
     * applied as pixels.
     */
    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ScreenAdapter.scaleViewInt(this, (int) size));
    }

    /**
     * The unit argument is ignored, so a value given in sp or dp is taken as a pixel count.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void setCompoundDrawablePadding(int pad) {
        super.setCompoundDrawablePadding(ScreenAdapter.scaleViewInt(this, pad));
    }

    /** 只对首次setPadding做适配 */
    private int paddingCallCount = 0;

    /**
     * Only the first call is scaled, with left and right through scaleViewIntAuto and top and
     * bottom through scaleViewIntHeight. Every later call keeps its raw values.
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


    @Override
    public void setTypeface(Typeface tf) {
    	Typeface typeface = ScreenAdapter
				.getTypeface(getContext().getApplicationContext());
		// The app typeface replaces tf only when global auto-fit is off and ScreenAdapter supplies
		// one; otherwise tf is used as given.
		if (!ScreenAdapter.autoFit && typeface != null) {
			super.setTypeface(typeface);
		} else {
			super.setTypeface(tf);
		}
	}
    
    @Override
	public void setText(CharSequence text, BufferType type) {
		// Conversion runs only when global auto-fit is on and the text is non-empty; null or empty
		// text reaches the framework unchanged.
		if (ScreenAdapter.autoFit && text != null && text.length() > 0) {
			super.setText(ChineseUtils.simpToTrad(text
					.toString()), type);
		} else {
			super.setText(text, type);
		}
	}
}
