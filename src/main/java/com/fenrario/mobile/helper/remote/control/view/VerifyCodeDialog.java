/*
 * Full-screen dialog that asks for a verification code and hands it to a VerifyCodeListener. It
 * looks up the same view ids as the IP dialog inside its own layout and clears the field each time
 * it is shown. An empty entry is rejected with a toast and the dialog stays open. A non-empty
 * entry or cancel dismisses it.
 */
package com.fenrario.mobile.helper.remote.control.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.common.dev.drawable.ShapeDrawables;
import com.common.dev.util.ScreenAdapter;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;

public class VerifyCodeDialog extends Dialog {

    private View rootLayout = null;

    private EditText codeEdit = null;

    private Button okButton = null;

    private Button cancelButton = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    String code = codeEdit.getText().toString();
                    // Only a zero-length entry is rejected. The text is passed on unchanged, so
                    // spaces are kept.
                    if (!TextUtils.isEmpty(code)) {
                        // The listener is optional and is called before dismiss.
                        if (listener != null) {
                            listener.onCodeEntered(code);
                        }
                        dismiss();
                    } else {
                        ToastHelper.makeText(getContext(), "验证码不能为空").show();
                    }
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
                default:
                    break;
            }
        }

    };
    private VerifyCodeListener listener = null;

    public VerifyCodeDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Must precede setContentView, as in IpInputDialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_verify_code_pop_new);
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Zero dim with FLAG_DIM_BEHIND and an empty BitmapDrawable background leave only the
        // rounded layout visible over the screen.
        params.dimAmount = 0.0f;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setBackgroundDrawable(new BitmapDrawable());
        win.setAttributes(params);
        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The ids layout_input_ip and edit_ip are looked up in layout_verify_code_pop_new, so that
        // layout must declare both for these lookups and the calls on them to succeed.
        rootLayout = findViewById(R.id.layout_input_ip);
        rootLayout.setBackgroundDrawable(ShapeDrawables.createBackground(getContext(), "#ffffff", scale(20)));
        codeEdit = (EditText) findViewById(R.id.edit_ip);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
    }

    @Override
    public void show() {
        super.show();
        // Clearing after super.show() means a reopened dialog never shows the previous code.
        codeEdit.setText("");
    }

    private int scale(int pixel) {
        return ScreenAdapter.scaleInt(getContext(), pixel);
    }

    public void setListener(VerifyCodeListener listener) {
        this.listener = listener;
    }

    public interface VerifyCodeListener {
        void onCodeEntered(String code);
    }
}
