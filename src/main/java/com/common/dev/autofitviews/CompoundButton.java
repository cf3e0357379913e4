/*
 * A CompoundButton that routes its sizes and text through ScreenAdapter. Text size, drawable
 * padding, extra line spacing and minimum sizes are scaled on each call, while padding and layout
 * params are scaled only on the first call. Conversion to traditional characters and typeface
 * replacement follow the static ScreenAdapter.autoFit flag, not the enabledAutoFit field.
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
 * 自动适配 CompoundButton
 * 
 */
public class CompoundButton extends android.widget.CompoundButton implements
		AutoFittable {

	/**
	 * 是否开启了自适应
	 */
	private boolean enabledAutoFit = true;

	/**
	 * 初始化
	 */
	private void initAutoFit(Context context, AttributeSet attrs) {
		// Read before the size rescale, so a view with auto-fit off keeps its size.
		enabledAutoFit = ScreenAdapter.readAutoFitAttr(context, attrs);
		// 按屏幕重新换算字号
		setTextSize(getTextSize());
	}

	/**
	 * 是否开启了自适应
	 */
	public void setEnabledAutoFit(boolean enabledAutoFit) {
		this.enabledAutoFit = enabledAutoFit;
	}

	/**
	 * 是否开启了自适应
	 */
	@Override
	public boolean getEnabledAutoFit() {
		return enabledAutoFit;
	}

	public CompoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 初始化
		initAutoFit(context, attrs);
	}

	public CompoundButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 初始化
		initAutoFit(context, attrs);
	}

	/**
	 * Scales the float directly, so any fraction is kept, then stores the result as pixels through
	 * the two-argument overload.
	 */
	@Override
	public void setTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenAdapter.scaleViewFloat(this, size));
	}

	@Override
	public float getTextSize() {
		// The stored pixel size; initAutoFit feeds it back into setTextSize to scale it once.
		return super.getTextSize();
	}

	/**
	 * The unit is ignored and the size is always taken as pixels.
	 */
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	public void setCompoundDrawablePadding(int pad) {
		super.setCompoundDrawablePadding(ScreenAdapter.scaleViewInt(this, pad));
	}

	/**
	 * Only the extra spacing is scaled. It is cut to an int first, so 4.8 becomes 4 before
	 * scaling, and it is scaled against the context rather than the view. The multiplier is passed
	 * unchanged.
	 */
	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(
				ScreenAdapter.scaleIntHeight(getContext(), (int) add), mult);
	}

	/**
	 * Unlike padding, minimum height and width both use scaleViewInt, and they are scaled on every
	 * call.
	 */
	@Override
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(ScreenAdapter.scaleViewInt(this, minHeight));
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(ScreenAdapter.scaleViewInt(this, minWidth));
	}

	private int paddingCallCount = 0;

	/**
	 * The first call scales left and right with scaleViewIntAuto and top and bottom with
	 * scaleViewIntHeight; later calls pass their values through untouched.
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
		// Only the first params object is rewritten by scaleLayoutParams; later ones are applied
		// as given, so sizes set afterwards in code stay raw pixels.
		if (layoutParamsCallCount == 0) {
			super.setLayoutParams(ScreenAdapter.scaleLayoutParams(this, params));
			layoutParamsCallCount++;
		} else {
			super.setLayoutParams(params);
		}
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		Typeface typeface = ScreenAdapter
				.getTypeface(getContext().getApplicationContext());
		// tf is replaced only when global auto-fit is off and an app typeface exists.
		if (!ScreenAdapter.autoFit && typeface != null) {
			super.setTypeface(typeface);
		} else {
			super.setTypeface(tf);
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (ScreenAdapter.autoFit && text != null && text.length() > 0) {
			super.setText(ChineseUtils.simpToTrad(text
					.toString()), type);
		} else {
			super.setText(text, type);
		}
	}
}
