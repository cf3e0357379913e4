/*
 * Full-screen dialog for typing a device IP address by hand. Showing it prefills the field with
 * the phone's own address up to its last dot. Confirming validates the text with IpValidator and
 * wraps it in a DeviceBean with a fixed display name. That bean is optionally recorded through
 * DeviceRegistry, passed with the IP to the IpInputListener, and the dialog closes. An invalid
 * address keeps the dialog open with a toast, and cancel just dismisses it.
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

import com.common.dev.http.IpValidator;
import com.common.dev.drawable.ShapeDrawables;
import com.common.dev.util.AppUtils;
import com.common.dev.util.ScreenAdapter;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.remote.connect.device.DeviceRegistry;
import com.fenrario.mobile.helper.remote.control.bean.DeviceBean;

public class IpInputDialog extends Dialog {

    private View ipLayout = null;

    private EditText ipEdit = null;

    private Button okButton = null;

    private Button cancelButton = null;

    /**
     * When true, a confirmed address is passed to DeviceRegistry.storeDevice with true before the
     * listener runs. setConnectOnConfirm switches this off.
     */
    private boolean connectOnConfirm = true;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    String ip = ipEdit.getText().toString();
                    if (IpValidator.isValid(ip)) {
                        DeviceBean deviceBean = new DeviceBean("智能电视", ip);
                        if (connectOnConfirm) {
                            DeviceRegistry.getInstance().storeDevice(deviceBean, true);
                        }
                        // The listener is optional and runs before dismiss.
                        if (listener != null) {
                            listener.onIpConfirmed(ip, deviceBean);
                        }
                        dismiss();
                    } else {
                        ToastHelper.makeText(getContext(), "请输入有效ip").show();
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
    private IpInputListener listener = null;

    public IpInputDialog(Context context) {
        super(context);
        initViews();
    }

    public void setConnectOnConfirm(boolean connectOnConfirm) {
        this.connectOnConfirm = connectOnConfirm;
    }

    private void initViews() {
        // The no-title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_input_ip_pop);
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // A dim amount of 0 with FLAG_DIM_BEHIND means nothing behind is darkened. The empty
        // BitmapDrawable replaces the default window background, so only the rounded layout shows.
        params.dimAmount = 0.0f;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setBackgroundDrawable(new BitmapDrawable());
        win.setAttributes(params);
        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ipLayout = findViewById(R.id.layout_input_ip);
        // White rounded background with a corner size of 20 scaled units.
        ipLayout.setBackgroundDrawable(ShapeDrawables.createBackground(getContext(), "#ffffff", scale(20)));
        ipEdit = (EditText) findViewById(R.id.edit_ip);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
    }

    @Override
    public void show() {
        super.show();
        // The prefill runs after super.show(), so it overwrites whatever was typed at the previous
        // showing.
        fillLocalIp();
    }

    private void fillLocalIp() {
        String ip = AppUtils.getIpAddress();
        if (ip != null) {
            int pos = ip.lastIndexOf(".");
            if (pos >= 0) {
                ip = ip.substring(0, pos + 1);
            }
        }
        if (!TextUtils.isEmpty(ip)) {
            ipEdit.setText(ip);
            ipEdit.setSelection(ip.length());
        }
    }

    private int scale(int pixel) {
        return ScreenAdapter.scaleInt(getContext(), pixel);
    }

    public void setListener(IpInputListener listener) {
        this.listener = listener;
    }

    public interface IpInputListener {
        void onIpConfirmed(String ip, DeviceBean deviceBean);
    }
}
