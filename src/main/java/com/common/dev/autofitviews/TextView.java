/*
 * A TextView that scales text size, compound-drawable padding, padding, layout params and minimum
 * sizes through ScreenAdapter. It also lets the static ScreenAdapter.autoFit flag choose the
 * typeface and whether text is converted with ChineseUtils.simpToTrad. Every text-size path ends
 * in the two-argument setTextSize, which passes the size to the framework as pixels. The
 * one-argument form scales the size before doing so.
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
 * 自动适配TextView
 */
public class TextView extends android.widget.TextView implements AutoFittable {

    /** 是否开启了自适应 */
    private boolean enabledAutoFit = true;

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAutoFit(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAutoFit(context, attrs);
    }

    private void initAutoFit(Context context, AttributeSet attrs) {
        // After the flag is read, the size the framework already applied from the attributes is
        // read back in pixels and sent through the scaling setTextSize once.
        enabledAutoFit = ScreenAdapter.readAutoFitAttr(context, attrs);
        // 按屏幕重新换算字号
        setTextSize(getTextSize());
    }

    @Override
    public boolean getEnabledAutoFit() {
        return enabledAutoFit;
    }

    @Override
    public void setTextSize(float size) {
        // The float is truncated before scaling; for example, 14.7 becomes 14 before scaleViewInt
        // is applied.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.scaleViewInt(this, (int) size));
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void setCompoundDrawablePadding(int pad) {
        // The gap between text and compound drawables is scaled on every call.
        super.setCompoundDrawablePadding(ScreenAdapter.scaleViewInt(this, pad));
    }

    /** 只对首次setPadding做适配 */
    private int paddingCallCount = 0;

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // As with the other views, padding is scaled only on its first call.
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
        Typeface typeface = ScreenAdapter.getTypeface(getContext().getApplicationContext());
        // The application typeface from ScreenAdapter replaces tf only when autoFit is off and
        // that typeface exists; otherwise tf is applied as passed.
        if (!ScreenAdapter.autoFit && typeface != null) {
            super.setTypeface(typeface);
        } else {
            super.setTypeface(tf);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text skips the conversion and reaches the framework as given.
        if (ScreenAdapter.autoFit && text != null && text.length() > 0) {
            super.setText(ChineseUtils.simpToTrad(text.toString()), type);
        } else {
            super.setText(text, type);
        }
    }
}
