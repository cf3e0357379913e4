/*
 * Grid layout manager whose vertical scrolling can be turned off at runtime with setScrollEnabled.
 */
package com.fenrario.mobile.helper.home.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class NoScrollGridManager extends GridLayoutManager {
    /**
     * Starts as true, so the manager scrolls like a plain GridLayoutManager until it is turned
     * off.
     */
    private boolean scrollEnabled = true;

    public NoScrollGridManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NoScrollGridManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public NoScrollGridManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        //是否滚动
        return scrollEnabled && super.canScrollVertically();
    }

    /**
     * Only vertical scrolling is controlled. RecyclerView asks canScrollVertically, so false stops
     * vertical drags and flings, and horizontal behavior is unchanged.
     */
    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }
}
