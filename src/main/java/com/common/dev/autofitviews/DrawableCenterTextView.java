/*
 * A TextView that, while drawableInCenter is true, centers its top compound drawable and its text
 * together as one block by shifting the canvas before the normal draw. setTypeface prefers the app
 * typeface whenever ScreenAdapter provides one, whatever the auto-fit flag.
 */
package com.common.dev.autofitviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.common.dev.util.ScreenAdapter;

/**
 * 上方图标与文字整体居中的TextView
 * 
 */
public class DrawableCenterTextView extends TextView {

	private boolean drawableInCenter = true;

	public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawableInCenter) {
			Drawable drawable = getCompoundDrawables()[1];// 0左 1上 2右 3下
			// Padding is cleared on every draw so the block is centered against the full view
			// height.
			setPadding(0, 0, 0, 0);
			if (drawable != null) {
				// 将图标与文字整体垂直居中
				getPaint().setTextSize(getTextSize());
				Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
				// Body height is ceil(descent - top) plus a scaled 2 px, plus the drawable and its
				// padding. For example, a view of 200 with text 20, drawable 48 and padding 8
				// gives a body of 76 and a downward shift of (200 - 76) / 2 = 62.
				float textHeight = (float) (Math.ceil(fontMetrics.descent - fontMetrics.top) + ScreenAdapter
						.scaleViewIntHeight(this, 2));
				int drawablePadding = getCompoundDrawablePadding();
				float drawableHeight = drawable.getIntrinsicHeight();
				float bodyHeight = textHeight + drawableHeight + drawablePadding;
				canvas.translate(0, (getHeight() - bodyHeight) / 2);
				setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				setGravity(Gravity.CENTER);
			}
		}
		super.onDraw(canvas);
	}

	public void setDrawableInCenter(boolean drawableInCenter) {
		this.drawableInCenter = drawableInCenter;
	}

	// 重写自定义字体
	@Override
	public void setTypeface(Typeface tf) {
		Typeface typeface = ScreenAdapter
				.getTypeface(getContext().getApplicationContext());
		if (typeface != null) {
			super.setTypeface(typeface);
		} else {
			super.setTypeface(tf);
		}
	}
}
