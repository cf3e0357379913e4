/*
 * Draws a row of page-indicator dots, one per page, with the dot at the selected position in its
 * own color. The constructor converts the dp sizes to pixels once. onMeasure fits the view to
 * maxPoints dots unless the parent fixes the size, and onDraw lays the dots out from the same
 * values. Set the count with setMaxPoints before setSelectedPosition, because the selection is
 * checked against the current count.
 */
package com.fenrario.mobile.helper.home.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdsPageHintView extends View {

    /**
     * Holds dp until the constructor multiplies it, and the radius below, by screen density; after
     * that both hold pixels.
     */
    private float dotGap = 6f;

    private float dotRadius = 4;

    private int maxPoints = 1;

    private int selectedPosition = 0;

    public AdsPageHintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdsPageHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        dotGap = density * dotGap;
        dotRadius = density * dotRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        // The width is maxPoints diameters plus one gap between each pair; at density 2 (radius
        // 8px, gap 12px) three dots need 48 + 24 = 72px.
        int dimen = (int) (2 * dotRadius * maxPoints + dotGap * (maxPoints - 1));
        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(dimen, size);
        }
        return dimen;
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        int dimen = (int) dotRadius * 2;
        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(dimen, size);
        }
        return dimen;
    }

    public void setMaxPoints(int maxPoints) {
        boolean needRePaint = false;
        if (this.maxPoints != maxPoints) {
            needRePaint = true;
        }
        // Counts below 1 are raised to 1. The change check compares the requested value, so asking
        // for 0 while at 1 still relayouts. selectedPosition is left as it is, so if it falls
        // outside the new count no dot is highlighted.
        if (maxPoints < 1) {
            this.maxPoints = 1;
        } else {
            this.maxPoints = maxPoints;
        }
        if (needRePaint) {
            requestLayout();
            invalidate();
        }

    }

    public void setSelectedPosition(int selectedPosition) {
        // Out-of-range positions are ignored and the previous selection stays.
        if (selectedPosition >= 0 && selectedPosition < maxPoints) {
            boolean needRePaint = false;
            if (selectedPosition != this.selectedPosition) {
                needRePaint = true;
            }
            this.selectedPosition = selectedPosition;
            if (needRePaint) {
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        for (int i = 0; i < maxPoints; i++) {
            if (i == selectedPosition) {
                paint.setColor(Color.parseColor("#007eff"));
            } else {
                paint.setColor(Color.parseColor("#9affffff"));
            }
            // Centers sit at radius + i * (diameter + gap); with radius 8 and gap 12 they fall at
            // x = 8, 36 and 64, and the last dot ends at 72, matching measureWidth.
            canvas.drawCircle(dotRadius + i * (dotRadius * 2 + dotGap), dotRadius, dotRadius, paint);
        }
    }
}
