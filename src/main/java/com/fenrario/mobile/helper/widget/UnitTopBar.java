/*
 * Compound top bar that inflates a layout holding left and right image buttons, a title and a
 * right-hand text, and fills them from the TopBar styleable attributes at construction. It does
 * not use click listeners on its children. Instead it intercepts every touch, and on ACTION_DOWN
 * picks a callback of the registered TopBarClickListener by comparing the touch x with the
 * buttons' x positions. showRightText and showRightIcon choose which right element is shown, and
 * that choice decides whether a right-side touch reports a text click or an icon click.
 */
package com.fenrario.mobile.helper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrario.mobile.helper.R;

/**
 * 通用顶部组件
 */
public class UnitTopBar extends LinearLayout {

    /**
     * Null until setTopBarClickListener is called. Every callback site checks for null first.
     */
    private TopBarClickListener clickListener;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private TextView titleView;
    private TextView rightTextView;

    private Drawable leftIcon;
    private String title;
    private String rightTitle;
    private Drawable rightIcon;

    public UnitTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        clickListener = null;
        this.loadAttributes(attrs);
    }

    public UnitTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clickListener = null;
        this.loadAttributes(attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Callbacks fire on press, not on release, and touches between the two buttons fire
        // nothing. Example: with a left button at x 0 and 48 wide, a press at x 30 calls
        // onLeftIconClick.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX();
            int[] locLayout = new int[2];
            leftButton.getLocationInWindow(locLayout);
            int[] rightLayout = new int[2];
            rightButton.getLocationInWindow(rightLayout);
            if ((leftButton.getX() + leftButton.getMeasuredWidth()) > x) {
                if (clickListener != null) {
                    this.clickListener.onLeftIconClick();
                }
            } else if (rightButton.getX() < x) {
                if (clickListener != null) {
                    if (rightTextView.getVisibility() == View.VISIBLE) {
                        this.clickListener.onRightTextClick();
                    } else {
                        this.clickListener.onRightIconClick();
                    }
                }
            }
        }

        // Returning true intercepts every gesture, so child views never receive touches and the
        // bar's own dispatch above is the only click handling.
        return true;
    }


    private void loadAttributes(AttributeSet attrs) {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // The layout is inflated without attaching and then added, making it this bar's single
        // child. The findViewById calls below search inside it.
        View mView = mInflater.inflate(R.layout.layout_unit_top_bar, this, false);
        this.addView(mView);

        // Attributes left unset come back null. The title and right text then show empty, and the
        // buttons get no background.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TopBar);
        this.title = typedArray.getString(R.styleable.TopBar_title);
        this.leftIcon = typedArray.getDrawable(R.styleable.TopBar_leftIcon);
        this.rightIcon = typedArray.getDrawable(R.styleable.TopBar_rightIcon);
        this.rightTitle = typedArray.getString(R.styleable.TopBar_rightTitle);

        // The TypedArray is recycled once the four values have been copied into fields.
        typedArray.recycle();
        leftButton = (ImageButton) findViewById(R.id.imgbtn_left);
        rightButton = (ImageButton) findViewById(R.id.imgbtn_right);
        titleView = (TextView) findViewById(R.id.txt_title);
        rightTextView = (TextView) findViewById(R.id.txt_right);
        this.leftButton.setBackgroundDrawable(leftIcon);
        this.rightButton.setBackgroundDrawable(rightIcon);
        titleView.setText(title);
        rightTextView.setText(rightTitle);
    }

    public void setTopBarClickListener(TopBarClickListener l) {
        this.clickListener = l;
    }

    /**
     * The right button becomes GONE and the text VISIBLE. A right-side press then calls
     * onRightTextClick.
     */
    public void showRightText() {
        this.rightButton.setVisibility(GONE);
        this.rightTextView.setVisibility(VISIBLE);

    }

    /**
     * Restores the icon and hides the text, so right-side presses report onRightIconClick.
     */
    public void showRightIcon() {
        this.rightButton.setVisibility(VISIBLE);
        this.rightTextView.setVisibility(GONE);

    }


    /**
     * The setters change only the views. The fields loaded from attributes keep their
     * construction-time values.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setRightTitle(String title) {
        rightTextView.setText(title);
    }

    public void setLeftIcon(Drawable drawable) {
        this.leftButton.setBackgroundDrawable(drawable);
    }

    public void setRightIcon(Drawable drawable) {
        this.rightButton.setBackgroundDrawable(drawable);
    }

    /**
     * The callbacks are chosen from touch position and right-text visibility, not from listeners
     * on the buttons.
     */
    public interface TopBarClickListener {
        void onLeftIconClick();

        void onRightTextClick();

        void onRightIconClick();
    }
}
