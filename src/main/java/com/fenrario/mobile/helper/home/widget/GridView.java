/*
 * Grid view that always measures its full content height, whatever height its parent offers.
 */
package com.fenrario.mobile.helper.home.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GridView extends com.common.dev.autofitviews.GridView {

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by two because a measure spec keeps its mode in the top two
        // bits, leaving 30 bits for the size.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST); // 足够大的高度上限，使所有项都能展开
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // 支持AT_MOST模式
    }
}
