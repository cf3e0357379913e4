/*
 * Shows a draggable-looking remote-control button as a small square window added through
 * WindowManager, and opens ControlActivity when it is tapped. show() builds the window parameters
 * and the view the first time, adds the view, and then always moves it to the position saved under
 * the "X" and "Y" preferences. hide() removes the view and clears the shown flag, so the next
 * show() rebuilds the parameters and adds the same view again. The shown flag and the stored
 * context are shared by both methods.
 */
package com.fenrario.mobile.helper.home.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.common.dev.base.AppContext;
import com.common.dev.util.ScreenAdapter;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PrefsHelper;
import com.fenrario.mobile.helper.remote.control.ControlActivity;

public class FloatingRemoteButton {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ControlView floatingView;
    /**
     * True only while the view is attached through windowManager; it stops show() from adding the
     * view twice.
     */
    private boolean shown = false;
    private Context context;

    public void show(Context context){
        // The context is replaced on every call, so a tap starts ControlActivity from the context
        // given to the latest show().
        this.context = context;
        if(!shown) {
            shown = true;
            initLayoutParams();
            if(floatingView == null) {
                floatingView = new ControlView(context);
                floatingView.setImageResource(R.mipmap.btn_sy_remote);
                floatingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FloatingRemoteButton.this.context.startActivity(new Intent(AppContext.get(), ControlActivity.class));
                    }
                });
            }
            try {
                // If addView throws, the flag is reset and the method returns before the position
                // update, because updateViewLayout needs an attached view.
                windowManager.addView(floatingView, layoutParams);
            } catch (Exception e) {
                // not shown: the next show tries again, and there is no view to place
                shown = false;
                return;
            }
        }
        // When no position is saved, the defaults are 625 and 858, each passed through
        // ScreenAdapter.scaleInt.
        int x = PrefsHelper.getInt(this.context,"X", ScreenAdapter.scaleInt(this.context,625));
        int y = PrefsHelper.getInt(this.context,"Y", ScreenAdapter.scaleInt(this.context,858));
        setPosition(x,y);
    }

    public void hide(){
        try {
            // If show() never ran, windowManager is null and this throws a NullPointerException.
            // It is caught, and shown keeps its old value.
            windowManager.removeView(floatingView);
            shown = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPosition(int x, int y) {
        // This does nothing until initLayoutParams has created the window manager and the
        // parameters.
        if(windowManager != null) {
            if(layoutParams != null) {
                layoutParams.x = x;
                layoutParams.y = y;
                windowManager.updateViewLayout(floatingView, layoutParams);
            }
        }
    }

    private void initLayoutParams(){
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // The parameters are rebuilt on every first show after a hide. x and y start at 0 and are
        // then set from preferences in show().
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
        // This replaces the type given to the constructor, so TYPE_APPLICATION is the window type
        // actually used.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.width = ScreenAdapter.scaleInt(AppContext.get(),106);
        // The window is square: its width is 106 passed through ScreenAdapter.scaleInt, and its
        // height is the same value.
        layoutParams.height = layoutParams.width;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

}
