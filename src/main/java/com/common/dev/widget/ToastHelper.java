/*
 * Shows short messages either as a real Toast or, by default, as a small untitled dialog near the
 * bottom of the screen. makeText prepares the text through work posted to HttpExecutor and returns
 * a helper. show then posts the display step, so preparation and display run in posting order.
 * Both modes share static state: one Toast, or one dialog held weakly and reused while reachable,
 * plus one dismiss task that closes it after at most three seconds. setUseToast switches the mode
 * for later calls.
 */
package com.common.dev.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.common.dev.AppResources;
import com.common.dev.autofitviews.TextView;
import com.common.dev.base.AppContext;
import com.common.dev.drawable.ShapeDrawables;
import com.common.dev.http.HttpExecutor;
import com.common.dev.util.ScreenAdapter;

import java.lang.ref.WeakReference;

/**
 * 用于替换Toast的一些属性，替换为对话框样式
 *
 */
public class ToastHelper {

    /**
     * Weak, so the dialog may be garbage collected; createDialogRef builds a new one once the
     * reference is cleared.
     */
    private static WeakReference<ToastDialog> dialogRef;

    private static boolean useToast = false;

    /**
     * Created on the first post and then reused, with its text and duration replaced for each
     * message.
     */
    private static Toast toast = null;
    private static ToastHelper instance = null;

    private ToastHelper() {
    }

    /**
     * When useToast is set, one Toast and one helper instance are reused. Otherwise the shared
     * dialog gets the text and a dismiss timer, and each call returns a new helper whose show
     * shows that dialog.
     */
    public static ToastHelper makeText(final Context context, final CharSequence text, final int duration) {
        if (useToast) {
            if (instance == null) {
                synchronized (ToastHelper.class) {
                    if (instance == null) {
                        instance = new ToastHelper();
                    }
                }
            }
            // Uses the application-wide context from AppContext rather than the caller's context.
            showToast(AppContext.get(), text, duration);
            return instance;
        } else {
            final ToastHelper helper = new ToastHelper();

            try {
                HttpExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reuses the existing dialog if it is still referenced; otherwise it
                        // builds one on the application context.
                        dialogRef = createDialogRef(context.getApplicationContext());
                        // 设置文字，最长3秒后消失
                        dialogRef.get().getTextView().setText(text);

                        final int MAX_DURATION = 3000;
                        // Cancels a pending dismissal from an earlier message so the timer
                        // restarts for this text. A duration of 5000 is cut to 3000, and 2000 is
                        // kept.
                        HttpExecutor.removeCallbacks(dismissTask);
                        HttpExecutor.postDelayed(dismissTask, duration > MAX_DURATION ? MAX_DURATION : duration);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return helper;
        }
    }

    public static ToastHelper makeText(Context context, CharSequence text) {
        // Defaults to 3000 ms, the same value as the dialog cap.
        return makeText(context, text, 3000);
    }

    public static ToastHelper makeText(Context context, int resId) {
        return makeText(context, context.getString(resId));
    }

    public static void setUseToast(boolean useToast) {
        ToastHelper.useToast = useToast;
    }

    private static void showToast(final Context context, final CharSequence text, final int duration) {
        HttpExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    synchronized (ToastHelper.class) {
                        if (toast == null) {
                            toast = Toast.makeText(context, text, duration);
                        }
                    }
                } else {
                    toast.setText(text);
                    toast.setDuration(duration);
                }
            }
        });
    }

    public void show() {
        try {
            if (useToast) {
                // Checked when the post runs, after makeText's posted creation of the toast.
                HttpExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (toast != null) {
                            toast.show();
                        }
                    }
                });
            } else {
                HttpExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows only a live dialog that has a window and is not already showing; a
                        // dialog that is still up just keeps its new text.
                        if (dialogRef != null && dialogRef.get() != null && !dialogRef.get().isShowing()
                                && dialogRef.get().getWindow() != null) {
                            // A system alert window type lets a dialog built on an application
                            // context appear without an activity's window token.
                            dialogRef.get().getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            dialogRef.get().show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static WeakReference<ToastDialog> createDialogRef(Context context) {
        if (dialogRef == null || dialogRef.get() == null) {
            dialogRef = new WeakReference<ToastDialog>(new ToastDialog(context));
        }
        return dialogRef;
    }

    /**
     * Closes the shared dialog if it is still showing; makeText cancels and reschedules it for
     * each message.
     */
    private static Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (dialogRef != null && dialogRef.get() != null && dialogRef.get().isShowing()) {
                    dialogRef.get().dismiss();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    private static class ToastDialog extends Dialog {

        private TextView textView;

        public ToastDialog(Context context) {
            super(context);

            init();
        }

        private void init() {
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            initContent();
            initWindow();
        }

        private void initContent() {
            // The layout root is cast directly, so it must be the project's TextView type.
            textView = (TextView) View.inflate(getContext(), AppResources.Layout.ly_toast, null);
            textView.setBackgroundDrawable(ShapeDrawables.createBorderedBox(getContext()));
            setContentView(textView);
        }

        private void initWindow() {
            Window win = getWindow();

            // Not focusable, so key input keeps going to the window behind the message.
            win.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            WindowManager.LayoutParams lp = win.getAttributes();
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0f;
            // With bottom gravity, y is the offset from the bottom edge: 42 units scaled to screen
            // height by ScreenAdapter.
            lp.y = ScreenAdapter.scaleIntHeight(getContext(), 42);

            win.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // An empty BitmapDrawable replaces the default dialog frame, leaving only the bordered
            // text box visible.
            win.setBackgroundDrawable(new BitmapDrawable());
            win.setAttributes(lp);
        }

        public TextView getTextView() {
            return textView;
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }
    }
}
