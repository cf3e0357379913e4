/*
 * Makes an image view draggable as a floating window. It moves itself by changing its
 * WindowManager layout parameters as the finger moves. When released after a real drag, it
 * animates sideways to the nearer screen edge. The snapped x and the current y are saved through
 * PrefsHelper under the keys "X" and "Y". The view must be added through a WindowManager with
 * WindowManager.LayoutParams, because onTouch casts its layout parameters to that type.
 */
package com.fenrario.mobile.helper.home.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.common.dev.base.AppContext;
import com.common.dev.util.ScreenAdapter;
import com.fenrario.mobile.helper.api.PrefsHelper;

/**
 * 控制按钮
 */
public class ControlView extends ImageView implements View.OnTouchListener {

    private Context context;
    private int lastRawX;
    private int lastRawY;
    private int downRawX;
    private int downRawY;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Decides which half of the screen the view was released on, and sets the right-hand snap
     * target.
     */
    private int screenWidth;
    private int screenHeight;

    public ControlView(Context context) {
        this(context, null);
    }

    public ControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
    }

    /**
     * 初始化
     */
    private void initialize() {
        screenWidth = ScreenAdapter.getScreenDimension(context, false);
        screenHeight = ScreenAdapter.getScreenDimension(context, true);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Read again on each event; the cast fails unless the view was added to a window with
        // WindowManager.LayoutParams.
        layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录触屏的绝对坐标
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                // The down point is kept apart from the last point: ACTION_UP measures total
                // travel from it, while MOVE uses the last point for each step.
                downRawX = lastRawX;
                downRawY = lastRawY;
                break;
            case MotionEvent.ACTION_MOVE:
                // 获取手指移动的距离
                int dx = (int) (event.getRawX() - lastRawX);
                int dy = (int) (event.getRawY() - lastRawY);
                layoutParams.x += dx;
                layoutParams.y += dy;
                windowManager.updateViewLayout(this, layoutParams);
                // Moves the reference point forward so the next MOVE applies only the new movement
                // and not the whole distance again.
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                int offsetX = (int) currentX - downRawX;
                int offsetY = (int) currentY - downRawY;
                // A release within 10 pixels of the down point on both axes counts as a tap: there
                // is no snap, and the method returns false, as it does for every event except a
                // drag release.
                if (Math.abs(offsetX) < 10 && Math.abs(offsetY) < 10) {
                } else {
                    //按下的距离大于10，移动view
                    ValueAnimator animator = null;
                    int time = 0;
                    if (currentX < screenWidth / 2) {
                        //靠左边
                        time = (int) (currentX - event.getX());
                        animator = ValueAnimator.ofInt((int) (currentX - event.getX()), 0);
                        PrefsHelper.putInt(AppContext.getContext(), "X", 0);
                    } else {
                        //靠右边
                        time = screenWidth - view.getWidth() - (int) (currentX - event.getX());
                        animator = ValueAnimator.ofInt((int) (currentX - event.getX()), screenWidth - view.getWidth());
                        PrefsHelper.putInt(AppContext.getContext(), "X", screenWidth - view.getWidth());
                    }
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int currentValue = (Integer) animation.getAnimatedValue();
                            layoutParams.x = currentValue;
                            windowManager.updateViewLayout(ControlView.this, layoutParams);
                        }
                    });
                    animator.setInterpolator(new DecelerateInterpolator(1.5f));
                    // The duration is 1.2 ms per pixel, so 300 pixels take 360 ms.
                    animator.setDuration((long) (1.2 * Math.abs(time)));
                    animator.start();
                    // y is saved as it stands after the drag, while x was saved above as the snap
                    // target before the animation finishes.
                    PrefsHelper.putInt(AppContext.getContext(), "Y", layoutParams.y);
                    // Consuming the drag release keeps it from also being handled as a click.
                    return true;
                }
                break;
        }
        return false;
    }
}
