/*
 * Draws a four-tab bottom bar by hand: a divider line, a white background below it, and for each
 * tab an icon and a label, using the focused icon and label color for the selected tab. initialize
 * scales the base sizes through ScreenAdapter once and derives the divider and label positions
 * from them, and onDraw and its helpers read those fields. A touch-down picks a tab from the x
 * coordinate, stores it in selectedTab, redraws the bar and notifies the registered listener. Each
 * Tab's value is both its drawing column and its key for matching the selected label.
 */
package com.fenrario.mobile.helper.home.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.common.dev.util.AppBootstrap;
import com.common.dev.util.ScreenAdapter;
import com.fenrario.mobile.helper.R;

/**
 * 绘制底部Navigation
 */
public class BottomNavigation extends View {
    private static final String TAG = BottomNavigation.class.getSimpleName(); //TAG
    private Paint paint;                //画笔
    private int barHeight = 105;        //bar高
    private int contentHeight = 96;     //bar内容高
    private int dividerY = 0;           //分割线位置
    private int iconTop = 8;           //图标距顶部位置
    private int itemSize = 50;          //图标尺寸
    private int labelY = 0;             //文字Y坐标
    private int textSize = 22;          //文字尺寸
    private Tab selectedTab = Tab.VIDEO;//已选择哪个Tab
    private OnNavigationClickListener listener;

    public BottomNavigation(Context context) {
        super(context);
        initialize();
    }

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BottomNavigation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, measureHeight(heightMeasureSpec));
    }

    /**
     * 测量高度
     *
     * @param measureSpec
     * @return
     */
    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        // When the parent gives no exact height, the bar asks for the scaled barHeight, capped by
        // the parent's limit under AT_MOST.
        int dimen = barHeight;
        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(dimen, size);
        }
        return dimen;
    }

    public void setOnNavigationClickListener(OnNavigationClickListener listener) {
        this.listener = listener;
    }

    /**
     * 初始化数据
     */
    private void initialize() {
        barHeight = ScreenAdapter.scaleViewInt(this, barHeight);
        contentHeight = ScreenAdapter.scaleViewInt(this, contentHeight);
        // The divider sits in the gap between the full bar height and the content height; before
        // scaling that is 105 - 96 = 9.
        dividerY = barHeight - contentHeight;
        iconTop = ScreenAdapter.scaleViewInt(this, iconTop);
        itemSize = ScreenAdapter.scaleViewInt(this, itemSize);
        textSize = ScreenAdapter.scaleViewInt(this, textSize);
        // This must run after the lines above because it reads the scaled dividerY, iconTop and
        // itemSize; before scaling it is 20 + 9 + 8 + 50 = 87 from the top.
        labelY = ScreenAdapter.scaleViewInt(this, 20) + dividerY + iconTop + itemSize;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //绘制分割线
        paint.setColor(Color.parseColor("#ffe5e5e5"));
        canvas.drawLine(0, dividerY, getWidth(), dividerY, paint);
        //绘制白色背景
        paint.setColor(Color.WHITE);
        // The background starts one pixel below the divider so it does not paint over the line
        // just drawn.
        canvas.drawRect(0, dividerY + 1, getWidth(), getHeight(), paint);
        //开始绘制
        int iconSource;
        // Tabs are drawn in column order, and only the selected tab gets its focused icon.
        iconSource = selectedTab == Tab.VIDEO ? R.mipmap.ic_h_f_shipin : R.mipmap.ic_h_n_shipin;
        drawTab(canvas, Tab.VIDEO.value, iconSource, AppBootstrap.getString(R.string.home_tab_video));
        iconSource = selectedTab == Tab.LIVE ? R.mipmap.ic_h_f_live : R.mipmap.ic_h_n_live;
        drawTab(canvas, Tab.LIVE.value, iconSource, AppBootstrap.getString(R.string.home_tab_live));
        iconSource = selectedTab == Tab.DOWN ? R.mipmap.ic_h_f_down : R.mipmap.ic_h_n_down;
        drawTab(canvas, Tab.DOWN.value, iconSource, AppBootstrap.getString(R.string.home_tab_down));
        iconSource = selectedTab == Tab.USER ? R.mipmap.ic_h_f_my : R.mipmap.ic_h_n_my;
        drawTab(canvas, Tab.USER.value, iconSource, AppBootstrap.getString(R.string.home_tab_user));
    }

    /**
     * 绘制某个Tab
     *
     * @param canvas
     * @param tabValue
     * @param iconSource
     */
    private void drawTab(Canvas canvas, int tabValue, int iconSource, String label) {
        drawIcon(canvas, tabValue, iconSource);
        drawLabel(canvas, tabValue, label, labelY);
    }

    /**
     * 绘制图标
     *
     * @param canvas
     * @param tabValue
     * @param iconSource
     */
    private void drawIcon(Canvas canvas, int tabValue, int iconSource) {
        // The icon is decoded from resources on every draw and then scaled into an itemSize
        // square.
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), iconSource);
        // Turns on bitmap filtering and anti-aliasing for the canvas so the scaled icon is
        // smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        int left = getTabX(tabValue);
        int top = dividerY + iconTop;
        canvas.drawBitmap(iconBitmap, null, new Rect(left, top, left + itemSize, top + itemSize), null);
    }

    /**
     * 绘制文字
     *
     * @param canvas
     * @param tabValue
     * @param label
     * @param y
     */
    private void drawLabel(Canvas canvas, int tabValue, String label, float y) {
        if (tabValue == selectedTab.value) {
            paint.setColor(Color.parseColor("#3bd77c"));
        } else {
            paint.setColor(Color.parseColor("#6a6a6a"));
        }
        paint.setTextSize(textSize);
        Rect bound = new Rect();
        paint.getTextBounds(label, 0, label.length(), bound);
        // w centers the text inside the icon's itemSize-wide column; h is half the text's bound
        // height and is added to y to place the baseline.
        int w = (itemSize - (bound.right - bound.left)) / 2;
        int h = (bound.bottom - bound.top) / 2;
        canvas.drawText(label, getTabX(tabValue) + w, h + y, paint);
    }

    /**
     * 获取Tab的X坐标
     *
     * @param position
     * @return
     */
    private int getTabX(int position) {
        // Icon centers fall on fifths of the width: with width 1000 and itemSize 50, tabs 0 to 3
        // get left edges 175, 375, 575 and 775. width / 5 is integer division, so any remainder is
        // dropped.
        return getWidth() / 5 * (position + 1) - itemSize / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            // With width 1000 each strip is 250px wide, so x = 600 gives position 2, the DOWN tab;
            // drawing places tabs on fifths instead (see getTabX).
            int width = getWidth() / 4;
            // 按四等分计算点击位置，超出范围时取边界
            int position = (int) (x / width);
            if (position < 0) {
                position = 0;
            } else if (position > 3) {
                position = 3;
            }
            switch (position) {
                case 0:
                    selectedTab = Tab.VIDEO;
                    break;
                case 1:
                    selectedTab = Tab.LIVE;
                    break;
                case 2:
                    selectedTab = Tab.DOWN;
                    break;
                case 3:
                    selectedTab = Tab.USER;
                    break;
            }
            Log.w(TAG, "onTouchEvent:position=" + selectedTab);
            invalidate();
            // The listener is told on every touch-down, including a tap on the tab that is already
            // selected.
            if (listener != null) {
                listener.onTabSelected(selectedTab);
            }
        }
        // The tab change above happens whatever the default View handling returns here.
        return super.onTouchEvent(event);
    }

    /**
     * 导航栏元素点击监听
     */
    public interface OnNavigationClickListener {
        /**
         * Called with the newly selected tab after the bar has been invalidated.
         */
        public void onTabSelected(Tab selectedTab);
    }

    /**
     * 选中Tab
     */
    public enum Tab {
        /**
         * value is the column index passed to getTabX and must match the case numbers in
         * onTouchEvent.
         */
        VIDEO(0), LIVE(1), DOWN(2), USER(3);
        public int value;

        private Tab(int value) {
            this.value = value;
        }
    }
}
