/*
 * Image carousel that flips its children every five seconds while attached and lets the user fling
 * left or right to change pages. Every page change goes through setDisplayedChild, which picks the
 * slide direction, copies the parent's wrap-around into currentChild and tells the listener. Taps
 * are reported with the current index. Touches go only to a GestureDetector that calls back into
 * this class.
 */
package com.fenrario.mobile.helper.home.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.fenrario.mobile.helper.R;

/** 图片轮播 */
public class ViewFlipper extends com.common.dev.autofitviews.ViewFlipper implements GestureDetector.OnGestureListener {
  private static final String TAG = ViewFlipper.class.getSimpleName();
  private GestureDetector gestureDetector;
  /**
   * Mirrors the index the parent shows; setDisplayedChild keeps it in range so animations and
   * listener calls get a valid index.
   */
  private int currentChild = 0;
  private boolean autoFlip = true;//自动轮播
  private OnChildChangeListener listener;

  public ViewFlipper(Context context, AttributeSet attrs) {
    super(context, attrs);
    initGestures(context);
  }

  /**
   * 初始化手势方法.
   * @param context
   */
  private void initGestures(Context context) {
    gestureDetector = new GestureDetector(context, this);
    setFlipInterval(5000);//轮播间隔
    setFocusable(false);
    setClickable(false);
  }

  /**
   * 轮播显示的内容改动时的接口监听器
   * @param l
   */
  public void setOnChildChangListener(OnChildChangeListener l) {
    this.listener = l;
  }

  /**
   * 设置显示的子视图
   * @param whichChild
   */
  @Override
  public void setDisplayedChild(int whichChild) {
    // The new index is compared with the old one before wrapping, so a next from the last child
    // (index equal to the child count) still slides right to left; an equal index keeps the
    // previous animations.
    if(whichChild < currentChild) { // 根据切换方向设置动画
      this.setInAnimation(getContext(), R.anim.in_leftright);
      this.setOutAnimation(getContext(), R.anim.out_leftright);
    }
    else if(whichChild > currentChild) {
      this.setInAnimation(getContext(), R.anim.in_rightleft);
      this.setOutAnimation(getContext(), R.anim.out_rightleft);
    }
    super.setDisplayedChild(whichChild);
    // The parent wraps out-of-range indexes the same way, so currentChild matches the child
    // actually shown.
    if(whichChild >= getChildCount()) { // 循环模式
      whichChild = 0;
    }
    else if(whichChild < 0) {
      whichChild = getChildCount() - 1;
    }
    currentChild = whichChild;
    if(listener != null) {
      // Fires on every call, even when the index did not change.
      listener.onChildChanged(currentChild);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if(autoFlip) { // 自动播放
      startFlipping();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    stopFlipping();
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // Returning true here makes the detector keep tracking the gesture, so fling and single-tap
    // callbacks can fire.
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    if(listener != null) {
      listener.onChildClick(currentChild);
    }
    return true;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    if(e1 == null || e2 == null) {
      return false;
    }
    int width = getWidth();
    // A fling counts only if it travels at least a quarter of the width sideways, such as 200px on
    // an 800px view; speed is not checked.
    if(e1.getX() - e2.getX() >= (width / 4)) { // 向左滑 Next
      // With auto flip off, a fling past the last child is consumed and does not wrap to the
      // first.
      if(!autoFlip && currentChild == getChildCount() - 1) {
        return true;
      }
      showNext();
      if(autoFlip) {
        // Calls startFlipping again after a manual flip so automatic flipping stays on.
        startFlipping();
      }
      return true;
    }
    else if(e1.getX() - e2.getX() <= -(width / 4)) { // 向右 Pre
      if(!autoFlip && currentChild == 0) {
        return true;
      }
      showPrevious();
      if(autoFlip) {
        startFlipping();
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every touch goes to the gesture detector, and the parent's default touch handling is not
    // called.
    return gestureDetector.onTouchEvent(event);
  }

  /**
   * 轮播显示的内容改动时的接口监听器
   */
  public interface OnChildChangeListener {
    /** 当前轮播的子视图的索引改变时 */
    public void onChildChanged(int index);
    public void onChildClick(int index);
  }
}
