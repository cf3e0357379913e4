/*
 * Settings detail screen whose content depends on the int extra "flag": FLAG_DEVICE lists fixed
 * device facts, FLAG_SETTING lists switches stored in preferences, and FLAG_CHECK lists network
 * check rows and opens an IP dialog. Confirming an IP starts a fixed chain of checks. Each check
 * spins its row's img_anim, does its work on TaskExecutor and posts a Message to handler one
 * second later. On the main thread, handler stops the spinner, writes the result into the row and
 * starts the next step: local network ping, internet ping, connection stats, then HTTP check. The
 * steps share itemHolder and rotationAnim, so only one runs at a time.
 */
package com.fenrario.mobile.helper.home.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.common.dev.autofitviews.TextView;
import com.common.dev.base.AppContext;
import com.common.dev.http.HttpFetcher;
import com.common.dev.http.IpValidator;
import com.common.dev.manager.DeviceManager;
import com.common.dev.prefs.Settings;
import com.common.dev.callback.RemoteControl;
import com.common.dev.util.AppUtils;
import com.common.dev.util.Logger;
import com.common.dev.util.TaskExecutor;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.api.PrefsHelper;
import com.fenrario.mobile.helper.api.UrlBuilder;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.home.adapter.CommonAdapter;
import com.fenrario.mobile.helper.home.adapter.base.ViewHolder;
import com.fenrario.mobile.helper.home.model.SetItem;
import com.fenrario.mobile.helper.home.widget.SwitchButton;
import com.fenrario.mobile.helper.remote.control.bean.DeviceBean;
import com.fenrario.mobile.helper.remote.control.view.IpInputDialog;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class DetailSetActivity extends BaseActivity {

    /**
     * These are the values of the "flag" extra; any other value builds no adapter, so the list
     * stays empty.
     */
    public static final int FLAG_DEVICE = 0;
    public static final int FLAG_SETTING = 1;
    public static final int FLAG_CHECK = 2;
    /**
     * fillDeviceInfo picks each row's value by its index in this array, so the order matters.
     */
    private final String[] deviceInfoLabels = new String[]{
            "品牌", "型号", "版本", "IP", "WIFI", "系统", "SDK", "STAMP"};
    private final String[] feedbackLabels = new String[]{"遥控震动反馈"};
    /**
     * The index order fixes the check rows: 0 to 3 are filled on confirm, 4 is local network, 5
     * internet, 6 connection data and 7 HTTP.
     */
    private final String[] networkLabels = new String[]{
            "盒子/电视IP", "本机IP", "版本", "WIFI", "局域网", "因特网", "连接数据", "HTTP服务"};
    private RecyclerView recyclerView;
    private TextView hintText = null;
    /**
     * Holds the row the current check step writes to. Each step sets it and handler reads it when
     * that step's message arrives, so it must not change in between.
     */
    private ViewHolder itemHolder;
    private CommonAdapter<SetItem> adapter;
    /**
     * Backing list shared by all three modes; each fill method clears it first.
     */
    private ArrayList<SetItem> items = new ArrayList<>();
    private int flag;
    /**
     * True from confirming an IP until the HTTP step reports.
     */
    private boolean checking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_set);
        // A missing extra falls back to FLAG_DEVICE.
        flag = getIntent().getIntExtra("flag", FLAG_DEVICE);
        initViews();
        // initViews must run first, because setupList writes hintText and sets the adapter on
        // recyclerView.
        setupList();
    }

    private void initViews() {
        hintText = (TextView) findViewById(R.id.txt_hint);
        UnitTopBar topBar = (UnitTopBar) findViewById(R.id.unit_top_bar);
        topBar.setTitle(getIntent().getStringExtra("title"));
        topBar.setTopBarClickListener(new TopBarClickAdapter() {

            @Override
            public void onLeftIconClick() {
                DetailSetActivity.this.finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_detail_set);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void setupList() {
        switch (flag) {
            case FLAG_DEVICE:
                adapter = new CommonAdapter<SetItem>(this, R.layout.item_set_content, items) {
                    @Override
                    protected void convert(ViewHolder holder, SetItem item, int position) {
                        holder.setText(R.id.txt_set_key, item.key);
                        holder.setText(R.id.txt_res, item.value);
                    }
                };
                // The rows are filled before setAdapter below, so the first layout already shows
                // them.
                fillDeviceInfo();
                hintText.setText(R.string.setting_report_hint);
                break;
            case FLAG_SETTING:
                adapter = new CommonAdapter<SetItem>(this, R.layout.item_set_pre, items) {
                    @Override
                    protected void convert(ViewHolder holder, SetItem item, int position) {
                        SwitchButton sb = (SwitchButton) holder.getView(R.id.toggle);
                        holder.setText(R.id.txt_title, item.key);
                        // Only the first row has a preference key; later rows get an empty key and
                        // no binding.
                        String key = position == 0 ? "open_vibrate" : "";
                        if (!TextUtils.isEmpty(key)) {
                            bindToggle(DetailSetActivity.this, sb, key);
                        }
                    }
                };
                getPreferencesInfo();
                break;
            case FLAG_CHECK:
                adapter = new CommonAdapter<SetItem>(this, R.layout.item_set_content, items) {
                    @Override
                    protected void convert(ViewHolder holder, SetItem item, int position) {
                        // The tag lets setItemValue and the check steps get the holder back from a
                        // child view. Only this mode sets it, so those methods work only here.
                        holder.itemView.setTag(holder);
                        holder.setText(R.id.txt_set_key, item.key);
                    }
                };
                fillNetworkLabels();
                // The dialog opens over still-empty result rows, and the check starts only when an
                // IP is confirmed.
                showIpInputDialog();
                break;
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Dismissing the dialog before a check starts finishes the activity, since the rows have
     * nothing to show without an IP.
     */
    private boolean exitOnDismiss = true; // cleared once a check has been started from the dialog

    private void bindToggle(final Context context, SwitchButton sb, final String key) {
        // An unset key reads as true, so the switch starts on by default.
        if (PrefsHelper.getBoolean(context, key, true)) {
            sb.setToggleOn(false);
        } else {
            sb.setToggleOff(false);
        }
        // Each bind sets a new listener, so a recycled view writes to the key of the row it now
        // shows.
        sb.setOnToggleChanged(new SwitchButton.OnToggleChangedListener() {
            @Override
            public void onToggleChanged(boolean on) {
                PrefsHelper.putBoolean(context, key, on);
            }
        });
    }

    private void showIpInputDialog() {
        IpInputDialog ipInputDialog = new IpInputDialog(this);
        // onIpConfirmed starts the connection itself through RemoteControl.
        ipInputDialog.setConnectOnConfirm(false);
        ipInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (exitOnDismiss) {
                    DetailSetActivity.this.finish();
                }
            }
        });
        ipInputDialog.setListener(new IpInputDialog.IpInputListener() {
            @Override
            public void onIpConfirmed(String ip, DeviceBean bean) {
                // Rows 0 to 3 must be laid out as children before they can be written. With fewer
                // children the confirm does nothing and exitOnDismiss stays set.
                if (recyclerView.getChildCount() > 3) {
                    exitOnDismiss = false;
                    RemoteControl.getInstance().startConnect(ip);
                    DeviceManager.getInstance(AppContext.getContext()).init();
                    setItemValue(0, ip);
                    setItemValue(1, AppUtils.getLocalIp());
                    setItemValue(2, AppUtils.getVersionName(AppContext.getContext()));
                    setItemValue(3, IpValidator.getWifiName(AppContext.getContext()));
                    checking = true;
                    // true selects the local network row (4) and pings the entered ip; the chain
                    // continues from handler.
                    checkConnectivity(ip, true);
                    logDeviceInfo();
                    hintText.setText("正在检测，请稍后");
                }
            }
        });
        ipInputDialog.show();
    }

    /**
     * getChildAt indexes laid-out children, which matches the item position only while the list
     * shows its first row at the top. A missing child is skipped.
     */
    private void setItemValue(int position, String value) {
        View view = recyclerView.getChildAt(position);
        if (view != null) {
            itemHolder = (ViewHolder) view.getTag();
            itemHolder.setText(R.id.txt_res, value);
        }
    }

    /**
     * The view turns once per 600 ms at constant speed, repeating until stopRotation; the new
     * animator replaces rotationAnim.
     */
    private void startRotation(View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            rotationAnim = ObjectAnimator.ofFloat(
                    v, "rotation", 0f, 359f).setDuration(600);
            rotationAnim.setRepeatCount(ObjectAnimator.INFINITE);
            rotationAnim.setInterpolator(new LinearInterpolator());
            rotationAnim.start();
        }
    }

    /** The spinner turning, cancelled by stopRotation (one check step runs at a time) */
    private ObjectAnimator rotationAnim;

    /**
     * Cancels the shared animator, then hides v.
     */
    private void stopRotation(View v) {
        if (rotationAnim != null) {
            rotationAnim.cancel();
        }
        if (v != null) {
            v.clearAnimation();
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Check connectivity
     *
     * @param ip        host to ping
     * @param isWifiNet true for the local area network row, false for the internet row
     */
    private void checkConnectivity(final String ip, final boolean isWifiNet) {
        // Row 4 or 5 must be laid out; otherwise no message is posted and the chain stops here.
        if (recyclerView.getChildCount() > 5) {
            final View view = recyclerView.getChildAt(isWifiNet ? 4 : 5);
            if (view != null) {
                itemHolder = (ViewHolder) view.getTag();
                startRotation(itemHolder.getView(R.id.img_anim));
                TaskExecutor.executeSingle(new Runnable() {
                    @Override
                    public void run() {
                        // pingHost blocks, so it runs off the main thread. The one-second delay
                        // keeps each spinner visible at least that long after the ping ends.
                        boolean connectStatus = pingHost(ip);
                        Message msg = Message.obtain();
                        // what 1 or 2 tells handler which row finished and what to start next.
                        msg.what = isWifiNet ? 1 : 2;
                        msg.obj = connectStatus;
                        handler.sendMessageDelayed(msg, 1000);
                    }
                });
            }
        }
    }

    private void checkReport() {
        if (recyclerView.getChildCount() > 7) {
            final View view = recyclerView.getChildAt(7);
            if (view != null) {
                itemHolder = (ViewHolder) view.getTag();
                startRotation(itemHolder.getView(R.id.img_anim));
                TaskExecutor.executeSingle(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.what = 4;
                        boolean res = false;
                        try {
                            // The target ip comes from RemoteControl, not from the entered text,
                            // and the other two URL parts are empty.
                            String url = UrlBuilder.buildInstallUrl(getIp(), "", "");
                            String result = HttpFetcher.get(url);
                            JSONObject json = new JSONObject(result);
                            if (json != null) {
                                // Success only needs the key "suc" to be present, whatever its
                                // value. Any exception, such as a failed request or a body that is
                                // not JSON, leaves res false.
                                if (json.has("suc")) {
                                    res = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        msg.obj = res;
                        handler.sendMessageDelayed(msg, 1000);
                    }
                });
            }
        }
    }

    private void checkTvConnection() {
        if (recyclerView.getChildCount() > 6) {
            final View view = recyclerView.getChildAt(6);
            if (view != null) {
                itemHolder = (ViewHolder) view.getTag();
                startRotation(itemHolder.getView(R.id.img_anim));
                // There is no background work here: the message always carries true, and handler
                // shows RemoteControl.getStats() instead of a yes/no result.
                Message msg = Message.obtain();
                msg.what = 3;
                msg.obj = true;
                handler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * The handler is created on the main thread with the activity, so handleMessage runs there and
     * may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message sent to this handler carries a Boolean, so the unboxing holds for all
            // four cases.
            boolean res = (Boolean) msg.obj;
            switch (msg.what) {
                case 1: // 局域网
                    // itemHolder still points at row 4 here, since checkConnectivity set it and no
                    // other step runs in between.
                    stopRotation(itemHolder.getView(R.id.img_anim));
                    itemHolder.setText(R.id.txt_res, res ? "连接正常" : "连接失败");
                    // The internet step pings a public host (setting ping_host), not the device ip.
                    checkConnectivity(Settings.get("ping_host"), false);
                    break;
                case 2: // Internet
                    stopRotation(itemHolder.getView(R.id.img_anim));
                    itemHolder.setText(R.id.txt_res, res ? "连接正常" : "连接异常");
                    checkTvConnection();
                    break;
                case 3: // 遥控器连接数据
                    stopRotation(itemHolder.getView(R.id.img_anim));
                    itemHolder.setText(R.id.txt_res, RemoteControl.getStats());
                    checkReport();
                    break;
                case 4: // HTTP
                    stopRotation(itemHolder.getView(R.id.img_anim));
                    itemHolder.setText(R.id.txt_res, res ? "正常" : "异常");
                    // End of the chain: checking is cleared and the hint goes back to its normal
                    // text.
                    checking = false;
                    hintText.setText(R.string.setting_report_hint);
                    break;
            }
        }
    };

    /**
     * Runs the system ping and returns true only when it exits with status 0; an I/O error or an
     * interrupt gives false.
     */
    private boolean pingHost(String ipAddr) {
        String result = "";
        Process p = null;
        try {
            // A null address becomes the text "null" here.
            String ip = String.valueOf(ipAddr); // IP地址
            // the address is passed as a single argument so it cannot add further ping options
            p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "4", "-w", "100", ip});// ping4次
            // 读取ping的内容
            InputStream input = p.getInputStream();
            // All output is read to the end before waitFor, which keeps the child from blocking on
            // a full pipe. -c 4 sends four requests and -w 100 caps the run at 100 seconds.
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer stringBuffer = new StringBuffer();
            String content = "";
            while ((content = in.readLine()) != null) {
                stringBuffer.append(content);
            }
            Logger.debug("andy", "result content : " + stringBuffer.toString());
            // PING的状态
            int status = p.waitFor();
            // Exit status 0 means ping received replies; any other status counts as unreachable.
            if (status == 0) {
                result = "successful";
                return true;
            } else {
                result = "failed~ cannot reach the IP address";
                return false;
            }
        } catch (IOException e) {
            result = "failed~ IOException";
        } catch (InterruptedException e) {
            result = "failed~ InterruptedException";
        } finally {
            Logger.debug("andy", "result = " + result);
            if (p != null) {
                p.destroy(); // also closes its streams
            }
        }
        // Reached only after a caught exception.
        return false;
    }

    /**
     * Labels only; the values stay null because check results are written into the row views
     * rather than into items.
     */
    private void fillNetworkLabels() {
        items.clear();
        for (int i = 0; i < networkLabels.length; i++) {
            items.add(new SetItem(networkLabels[i]));
        }
    }

    /**
     * 获取个人偏好信息
     */
    public void getPreferencesInfo() {
        items.clear();
        for (int i = 0; i < feedbackLabels.length; i++) {
            items.add(new SetItem(feedbackLabels[i]));
        }
    }

    /**
     * Fills the device info rows
     */
    private void fillDeviceInfo() {
        // One row per label, with the value chosen by index; every index from 0 to 7 has a branch.
        items.clear();
        SetItem si;
        for (int i = 0; i < deviceInfoLabels.length; i++) {
            si = new SetItem();
            si.key = deviceInfoLabels[i];
            if (i == 0) { // 品牌
                si.value = Build.BRAND;
            } else if (i == 1) { // 型号
                si.value = Build.DEVICE + "|" + Build.MODEL;
            } else if (i == 2) { // 版本
                si.value = AppUtils.getVersionName(AppContext.getContext());
            } else if (i == 3) { // 本机IP
                si.value = AppUtils.getLocalIp();
            } else if (i == 4) { // WIFI
                si.value = IpValidator.getWifiName(AppContext.getContext());
            } else if (i == 6) { // SDK
                si.value = Build.VERSION.SDK;
            } else if (i == 7) { // STAMP
                si.value = RemoteControl.pendingKeyName;
            } else if (i == 5) { // 系统版本
                si.value = Build.VERSION.RELEASE;
            }
            items.add(si);
        }
    }

    /**
     * Logs a one-line device summary, including the plugin version, once per started check.
     */
    private void logDeviceInfo() {
        Logger.print("开始检测deviceInfo==" + " brand=" + Build.BRAND + " model=" + Build.DEVICE
                + "|" + Build.MODEL + " ip=" + AppUtils.getLocalIp() + " wifi=" + IpValidator.getWifiName(this)
                + " 系统=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT
                + " plugin=" + PluginManager.getInstance().getPluginVersion());
    }

    public String getIp() {
        return RemoteControl.getInstance().getTargetIp();
    }

    @Override
    protected void onDestroy() {
        // Drops queued step messages so handler does not write to the rows of a destroyed screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
