/*
 * List view that, while scrolled to the top, passes touches in its first item's area to that item
 * instead of scrolling.
 */
package com.fenrario.mobile.helper.home.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ListView extends com.common.dev.autofitviews.ListView {
    private static final String TAG = ListView.class.getSimpleName();

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 列表顶部时，触摸落在第一个子视图上则交由该子视图处理
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() > 0 && getFirstVisiblePosition() == 0) {
            //代表只在第一个位置处理
            View child = getChildAt(0);
            // Passes the touch on only if it lies within the first child's height and that child
            // has scrolled up by at most a third of itself; a 300px child needs its top at -100 or
            // higher. Any other touch uses normal list handling.
            if (event.getY() <= child.getHeight() && child.getY() >= -child.getHeight() / 3) {
                return getChildAt(0).onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }
}
