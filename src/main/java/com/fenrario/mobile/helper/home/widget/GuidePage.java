/*
 * Lays a guide overlay over an activity's content FrameLayout and removes it on a close-button tap
 * or, optionally, on any touch. A Builder fills in the activity, layout, close id, tag and
 * listener. build() then inflates the view and binds the handlers in that order, because binding
 * needs the inflated view. show() adds the overlay and records the tag as true in preferences.
 * dismiss() removes it and calls the listener.
 */
package com.fenrario.mobile.helper.home.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fenrario.mobile.helper.api.PrefsHelper;

public class GuidePage {
    private GuidePage(){}
    private Activity activity;
    private int layoutId;
    private View view;
    private int closeViewId;
    private OnDismissListener dismissListener;
    /**
     * This is the preference key that show() sets to true. build() refuses a null or empty value.
     */
    private String pageTag;
    private FrameLayout container;
    /**
     * When this is false, touches still never reach the views under the overlay; they just don't
     * close it.
     */
    private boolean touchDismiss = false;

    /**
     * 加载视图
     */
    public void inflate(){
        if(activity != null) {
            // The overlay is placed in the activity's android.R.id.content container. The layout
            // is inflated without a parent, so addView later gives it the container's default
            // layout params.
            container = (FrameLayout) activity.findViewById(android.R.id.content);
            view = LayoutInflater.from(activity).inflate(layoutId, null);
        }
    }

    /**
     * 绑定关闭按钮
     */
    public void bindClose(){
        if(view != null) {
            View close = view.findViewById(closeViewId);
            // If the layout has no view with closeViewId, no close handler is set. The page then
            // closes only by touch, or when the caller calls dismiss().
            if(close != null) {
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }
    }

    /**
     * 绑定触摸
     */
    public void bindTouch(){
        if(view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(touchDismiss)
                        dismiss();
                    // Returning true consumes every touch on the overlay, whatever touchDismiss
                    // is.
                    return true;
                }
            });
        }
    }


    /**
     * 关闭页面
     */
    public void dismiss(){
        // Before inflate() has found a container and a view, this does nothing and the listener is
        // not called.
        if(container != null && view != null) {
            container.removeView(view);
            if(dismissListener != null)
                dismissListener.onDismiss();
        }
    }

    /**
     * 显示页面
     */
    public void show(){
        if(container != null && view != null) {
            container.addView(view);
            // The tag is written on every show(), at the moment the view is added.
            PrefsHelper.putBoolean(activity,pageTag, true);
        }
    }


    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Each Builder owns one GuidePage. Every setter writes straight into it, so calling build()
     * again returns the same instance, inflated and bound anew.
     */
    public static class Builder {
        private GuidePage page = new GuidePage();

        public Builder setActivity(Activity activity) {
            page.activity = activity;
            return this;
        }

        public Builder setLayout(int layout) {
            page.layoutId = layout;
            return this;
        }

        public Builder setCloseId(int closeId) {
            page.closeViewId = closeId;
            return this;
        }

        public Builder setPageTag(String pageTag){
            page.pageTag = pageTag;
            return this;
        }

        public Builder setTouchDismiss(boolean dismiss){
            page.touchDismiss = dismiss;
            return this;
        }

        public GuidePage build() {
            // A null or empty tag throws here, because show() uses the tag as a preference key.
            if(TextUtils.isEmpty(page.pageTag)){
                throw new RuntimeException("the guide page must set page tag");
            }
            // Calling setActivity or setLayout after build() has no effect until build() runs
            // again. The dismiss listener is read only when dismiss() runs, so it can be set at
            // any time.
            page.inflate();
            page.bindClose();
            page.bindTouch();
            return page;
        }


        public Builder setOnDismissListener(OnDismissListener dismissListener) {
            page.dismissListener = dismissListener;
            return this;
        }
    }
}
