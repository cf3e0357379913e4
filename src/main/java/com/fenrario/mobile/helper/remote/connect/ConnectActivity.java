/*
 * Lists the devices found on the current Wi-Fi network and connects the phone to the one picked
 * from the list or typed in as an IP. Devices come from DeviceRegistry, both its listener and
 * getDevices(), and from RemoteControl's device list. They are merged by IP into static lists that
 * also back the RecyclerView adapter, and the last-connected and recent IPs are moved to the top.
 * connectDevice starts a connection. If it has not succeeded after one second, AdbPusher pushes
 * and installs, and the verify-code dialog appears when AdbPusher asks for one. Wi-Fi broadcasts
 * and onResume switch between the device list and the "not connected" layout, and drive the radar
 * animation.
 */
package com.fenrario.mobile.helper.remote.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.common.dev.analytics.Analytics;
import com.common.dev.autofitviews.RecyclerView;
import com.common.dev.base.AppContext;
import com.common.dev.drawable.ShapeDrawables;
import com.common.dev.http.HttpExecutor;
import com.common.dev.http.IpValidator;
import com.common.dev.callback.DefaultCallback;
import com.common.dev.callback.PlayerListener;
import com.common.dev.callback.RemoteControl;
import com.common.dev.prefs.Prefs;
import com.common.dev.util.AppBootstrap;
import com.common.dev.util.Logger;
import com.common.dev.util.ScreenAdapter;
import com.common.dev.util.TaskExecutor;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.adb.AdbPusher;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.home.adapter.BaseItemAdapter;
import com.fenrario.mobile.helper.home.adapter.CommonAdapter;
import com.fenrario.mobile.helper.home.adapter.base.ViewHolder;
import com.fenrario.mobile.helper.home.adapter.wrapper.HeaderFooterWrapper;
import com.fenrario.mobile.helper.remote.HelpActivity;
import com.fenrario.mobile.helper.remote.connect.device.DeviceHistory;
import com.fenrario.mobile.helper.remote.connect.device.DeviceRegistry;
import com.fenrario.mobile.helper.remote.connect.view.ScanRadarView;
import com.fenrario.mobile.helper.remote.control.bean.DeviceBean;
import com.fenrario.mobile.helper.remote.control.view.IpInputDialog;
import com.fenrario.mobile.helper.remote.control.view.VerifyCodeDialog;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectActivity extends BaseActivity {
    private UnitTopBar topBar = null;
    /**
     * This preference key holds the last IP passed to saveLastConnectIp.
     */
    public static final String LAST_CONNECT_IP = "last_connect_ip";
    private RecyclerView deviceList;
    private HeaderFooterWrapper deviceAdapter;
    /**
     * These lists are static, so they outlive a single activity instance. devices is the adapter's
     * backing list, so the screen only changes after notifyDataSetChanged.
     */
    private static List<DeviceBean> devices = new ArrayList<>();
    /**
     * This map holds the bean listed for each IP, so later reports about the same IP are merged
     * into that bean. clearDevices does not empty it; put replaces an entry when the IP is added
     * again.
     */
    private static Map<String, DeviceBean> devicesByIp = new HashMap<>();
    private static String lastConnectedIp = null;
    /**
     * This mirrors the IPs in devices. It is the only duplicate check used by addOrUpdateDevice.
     */
    private static ArrayList<String> deviceIps = new ArrayList<>();
    private Button setWifiButton = null;
    private TextView wifiNameText = null;
    private TextView totalText = null;
    private View notConnectLayout = null;
    private ScanRadarView radarView = null;
    /**
     * This starts as true, so when initViews finds no Wi-Fi, setDiscovering(false) sees a change
     * and swaps in the "not connected" layout.
     */
    private boolean discovering = true;
    private NetworkChangeReceiver networkReceiver = null;
    private AdbPusher.VerifyCallback connectCallback = new AdbPusher.VerifyCallback() {
        @Override
        public void onVerifyRequired() {
            // AdbPusher may call this from a worker thread, so the dialog is posted to the UI
            // thread.
            HttpExecutor.runOnUi(new Runnable() {
                @Override
                public void run() {
                    showVerifyCodeDialog();
                }
            });

        }
    };
    private Animation loadingAnimation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_connect);
        // initViews must run first, because the discovery listener and the network receiver both
        // touch views it looks up.
        initViews();
        registerDiscoveryListener();
        registerNetworkReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshWifiState();
        updateSelectIcon();
        // Connection events that arrive while paused are dropped by connectListener, so the title
        // and radar are rebuilt here.
        updateConnectState();
        Analytics.logEvent(AppContext.get(),"key_phone_connect_page");
    }

    private void initViews(){
        topBar = (UnitTopBar)findViewById(R.id.unit_top_bar);
        topBar.setTopBarClickListener(new TopBarClickAdapter(){
            @Override
            public void onLeftIconClick(){
                finish();
            }

            @Override
            public void onRightIconClick(){
                startActivity(new Intent(ConnectActivity.this, HelpActivity.class));
            }
        });
        deviceList = (RecyclerView) findViewById(R.id.recyclerview);
        deviceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        deviceList.setItemAnimator(new DefaultItemAnimator());
        CommonAdapter<DeviceBean> common = new CommonAdapter<DeviceBean>(this, R.layout.item_connect_device, devices) {
            @Override
            protected void convert(ViewHolder holder, DeviceBean data, int position) {
                if(holder != null) {
                    holder.setText(R.id.txt_name, data.deviceName);
                    holder.setText(R.id.txt_ip, data.ip);
                    updateItemState(holder, data);
                }
            }
        };

        // The footer holds the manual-IP button. HeaderFooterWrapper adds it after the device
        // rows, so the positions given to the item listener match indexes in devices.
        View footer = LayoutInflater.from(this).inflate(R.layout.item_connect_device_footer,deviceList,false);
        deviceAdapter = new HeaderFooterWrapper<>(common);
        deviceAdapter.addFooterView(footer);
        View button = footer.findViewById(R.id.btn_input_ip);
        if(button != null) {
            button.setBackgroundDrawable(buildButtonBackground());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInputIpDialog();
                }
            });
        }
        common.setOnItemClickListener(new BaseItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
                // This range check skips positions that no longer fit devices, for example after
                // the list was cleared.
                if(position >= 0 && position < devices.size()) {
                    DeviceBean bean = devices.get(position);
                    connectDevice(bean.ip,bean);
                }
            }

            @Override
            public boolean onItemLongClick(View view, android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        RemoteControl.getInstance().startFastScan();

        wifiNameText = (TextView) findViewById(R.id.txt_cur_wifi);
        totalText = (TextView) findViewById(R.id.txt_scan_result);
        setWifiButton = (Button) findViewById(R.id.btn_set_wifi);
        setWifiButton.setBackgroundDrawable(buildButtonBackground());
        setWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        notConnectLayout = findViewById(R.id.layout_wifi_not_connect);
        radarView = (ScanRadarView) findViewById(R.id.scan_radar);

        deviceList.setAdapter(deviceAdapter);
        RemoteControl.getInstance().addListener(connectListener);
        updateConnectState();
        // The views start out matching the current Wi-Fi state.
        setDiscovering(IpValidator.isWifiConnected(this));
    }

    private void connectDevice(final String ip, DeviceBean deviceBean){
        if(!TextUtils.isEmpty(ip)) {
            // Picking the device that is already connected just closes the screen.
            if(TextUtils.equals(ip,RemoteControl.getInstance().getTargetIp())
                    && RemoteControl.getInstance().isConnected()) {
                finish();
            }
            else {
                // The IP is saved before the move, so lastConnectedIp already points at this
                // device when the list is reordered.
                saveLastConnectIp(ip);
                moveDeviceToTop(ip,true);
                RemoteControl.getInstance().startConnect(ip);
                // With a null bean, the plugin's current device is left unchanged.
                if(deviceBean != null)
                    PluginManager.getInstance().setCurrentDevice(DeviceRegistry.createDeviceBundle(ip,deviceBean,null));
                updateConnectState();
                updateSelectIcon();
                // This check runs once, after 1000 ms. If still not connected, it shows a toast
                // and falls back to AdbPusher.pushAndInstall. If connected, the screen closes.
                HttpExecutor.runOnUiDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!RemoteControl.getInstance().isConnected()) {
                            ToastHelper.makeText(getApplicationContext(),R.string.device_connect_try).show();
                            AdbPusher.getInstance().pushAndInstall(ip, true, connectCallback);
                        }
                        else{
                            finish();
                        }
                    }
                },1000L);
            }
        }
    }

    private PlayerListener connectListener = new DefaultCallback(){
        @Override
        public void onConnected(int type) {
            // isResume gates the handlers, so events that arrive while the screen is paused only
            // update it on the next onResume.
            if(ConnectActivity.this.isResume) {
                Logger.d("sean","onConnectResult = " + type);
                updateConnectState();
            }
        }


        @Override
        public void onDisconnected(int type) {
            if(ConnectActivity.this.isResume) {
                updateConnectState();
                // After a disconnect, the list is rebuilt from both device sources.
                reloadDevices();
                Logger.d("sean","onDisconnect = " + type);
            }
        }
    };

    private IpInputDialog connectDialog = null;
    private VerifyCodeDialog verifyCodeDialog = null;
    private Drawable buttonBackground = null;

    /**
     * A row shows the spinner when its device is the current one but RemoteControl is not
     * connected. It shows the check icon when it is the current one and connected, and neither
     * icon otherwise. All rows share one Animation instance, loaded on first use.
     */
    private void updateItemState(ViewHolder holder, DeviceBean data) {
        if(holder != null && data != null) {
            View loadingImg = holder.getView(R.id.img_loading_icon);
            if(loadingAnimation == null) {
                loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.connecting_device_rotate);
            }
            boolean isCurrent = data.isCurrentDevice();
            boolean isLoading = isCurrent && !RemoteControl.getInstance().isConnected();
            if(isLoading){
                holder.setVisible(R.id.img_select_icon, false);
                holder.setVisible(R.id.img_loading_icon,true);
                loadingImg.setAnimation(loadingAnimation);
                loadingAnimation.start();
            }else {
                holder.setVisible(R.id.img_select_icon, isCurrent);
                holder.setVisible(R.id.img_loading_icon,false);
                loadingImg.clearAnimation();
            }
        }
    }

    private void updateConnectState(){
        // This is posted to the UI thread because connection callbacks and onResume both call it.
        HttpExecutor.runOnUi(new Runnable() {
            @Override
            public void run() {
                boolean isConnected = RemoteControl.getInstance().isConnected();
                topBar.setTitle(isConnected ?
                        AppBootstrap.getString(R.string.device_connected) : AppBootstrap.getString(R.string.device_not_connect));
                updateRadarAnim(IpValidator.isWifiConnected(AppContext.get()), isConnected);
            }
        });
    }

    public void updateSelectIcon(){
        // Only rows now on screen are updated, by reading the ViewHolder stored in each row's tag.
        // Rows bound later get their state from convert().
        for(int i = 0; i < deviceList.getChildCount(); i++){
            View convertView = deviceList.getChildAt(i);
            if(convertView != null && convertView.getTag() instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                Logger.d("sean","holder = " + holder);
                if (holder != null) {
                    int index = holder.getAdapterPosition();
                    // getAdapterPosition can be -1, or refer to a list that has since shrunk, so
                    // out-of-range indexes are skipped.
                    if (index >= 0 && index < devices.size()) {
                        DeviceBean data = devices.get(index);
                        updateItemState(holder, data);
                    }
                }
            }
        }
    }

    private void showInputIpDialog(){
        if(connectDialog == null) {
            connectDialog = new IpInputDialog(this);
            connectDialog.setListener(new IpInputDialog.IpInputListener() {
                @Override
                public void onIpConfirmed(String ip, DeviceBean deviceBean) {
                    connectDevice(ip, deviceBean);
                }
            });
        }
        if(!connectDialog.isShowing()) {
            connectDialog.show();
        }
    }

    private void showVerifyCodeDialog(){
        // The dialog is created once. The entered code is checked on a cached worker thread,
        // because AdbPusher.verify runs off the UI thread here, with the same connectCallback.
        if(ConnectActivity.this.verifyCodeDialog == null) {
            ConnectActivity.this.verifyCodeDialog = new VerifyCodeDialog(ConnectActivity.this);
            ConnectActivity.this.verifyCodeDialog.setListener(new VerifyCodeDialog.VerifyCodeListener() {
                @Override
                public void onCodeEntered(final String code) {
                    TaskExecutor.executeCached(new Runnable() {
                        @Override
                        public void run() {
                            AdbPusher.getInstance().verify(code, connectCallback);
                        }
                    });
                }
            });
        }
        if(!ConnectActivity.this.verifyCodeDialog.isShowing()) {
            ConnectActivity.this.verifyCodeDialog.show();
        }
    }


    private void setDiscovering(boolean start){
        // Layout visibility changes only when the Wi-Fi state actually flips. The radar, the Wi-Fi
        // label and the device count are refreshed on every call.
        if(discovering != start) {
            notConnectLayout.setVisibility(start ? View.INVISIBLE : View.VISIBLE);
            deviceList.setVisibility(start ? View.VISIBLE : View.INVISIBLE);
            discovering = start;
            updateTotalText();
        }
        if(start) {
            radarView.startScan();
            wifiNameText.setText("当前WIFI:" + IpValidator.getWifiName(getApplicationContext()));
            updateRadarAnim(true, RemoteControl.getInstance().isConnected());
        }
        else {
            // With no Wi-Fi, the list is emptied at once and the count shows 0.
            clearDevices();
            deviceAdapter.notifyDataSetChanged();
            wifiNameText.setText("WIFI未连接");
            updateRadarAnim(false,false);
        }
        Logger.d("sean", "is discovery start = " + start);
    }

    private void updateRadarAnim(boolean showAnim, boolean isConnected){
        Logger.d(TAG,"showRadarAnim isShow = " + showAnim + " isConnect = " + isConnected);
        // Wi-Fi and connected: the radar stops and shows success. Wi-Fi and not connected: it
        // keeps scanning. No Wi-Fi: it stops, without success.
        if(showAnim) {
            if(isConnected) {
                radarView.stopScan();
                radarView.setIsSuccess(true);
            }
            else {
                radarView.startScan();
            }
        }else{
            radarView.setIsSuccess(false);
            radarView.stopScan();
        }
    }

    private Drawable buildButtonBackground(){
        // The background is built once and then reused for the footer button and the Wi-Fi
        // settings button.
        if(buttonBackground == null) {
            buttonBackground = ShapeDrawables.createStrokedShape(getApplication(),"#00000000",20,"#3bd77c",scale(1));
        }
        return buttonBackground;
    }

    private int scale(int dp){
        return ScreenAdapter.scaleInt(getApplicationContext(), dp);
    }

    private static final String TAG = ConnectActivity.class.getSimpleName();

    private void registerDiscoveryListener(){
        // This runs on a cached worker thread. It sets the listener, reads the saved IP, and then
        // reloadDevices posts the rebuild to the UI thread.
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                DeviceRegistry.getInstance().setListener(discoveryListener);
                lastConnectedIp = Prefs.getString(LAST_CONNECT_IP);
                reloadDevices();
            }
        });
    }

    private void saveLastConnectIp(String ip){
        // Only valid IPs are stored. Each one is also added to DeviceHistory's recent list.
        if(IpValidator.isValidIp(ip)) {
            lastConnectedIp = ip;
            Prefs.putString(LAST_CONNECT_IP,ip);
            DeviceHistory.getInstance().addRecent(ip);
        }
    }


    private DeviceRegistry.DeviceListener discoveryListener = new DeviceRegistry.DeviceListener() {
        @Override
        public void onDeviceChanged(final DeviceBean bean) {
            HttpExecutor.runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Passing false means a report about an IP already listed changes nothing.
                    // Only a new IP triggers a refresh.
                    if(addOrUpdateDevice(bean, false)){
                        refreshDeviceList();
                    }
                }
            });
        }
    };

    private synchronized boolean addDevice(DeviceBean bean){
        return addOrUpdateDevice(bean, true);
    }

    /**
     * This returns true only when an IP not yet listed is added. For a known IP with
     * updateExisting set, fields are merged one way each. A device-reported bean fills in
     * manufacturer and model on a bean that was not device-reported. A bean that is not
     * device-reported fills in originalName on a device-reported one. Blank values never
     * overwrite. Nothing is refreshed for a merge.
     */
    private synchronized boolean addOrUpdateDevice(DeviceBean bean, boolean updateExisting){
        if(bean != null) {
            //如果不包含ip列表，添加。
            if (!deviceIps.contains(bean.ip)) {
                deviceIps.add(bean.ip);
                devices.add(bean);
                devicesByIp.put(bean.ip, bean);
                // A new bean matching the last-connected IP goes to index 0. A recent IP goes to
                // index 1 if index 0 holds the last-connected device, and to index 0 otherwise.
                // Neither case refreshes or scrolls, because scrollToTop is false.
                if (lastConnectedIp != null && TextUtils.equals(bean.ip, lastConnectedIp)) {
                    moveDeviceToTop(bean.ip, false);
                    return true;
                } else if (DeviceHistory.getInstance().isRecent(bean.ip)) {
                    moveDeviceToTopAndScroll(bean.ip, false, true);
                }
                return true;
            } else if (updateExisting) {
                DeviceBean existBean = devicesByIp.get(bean.ip);
                if (existBean != null) {
                    if (bean.fromDevice && !existBean.fromDevice) {
                        if(!TextUtils.isEmpty(bean.manufacturer)) {
                            existBean.manufacturer = bean.manufacturer;
                        }
                        if(!TextUtils.isEmpty(bean.model)) {
                            existBean.model = bean.model;
                        }
                    }
                    else if(!bean.fromDevice && existBean.fromDevice){
                        if(!TextUtils.isEmpty(bean.originalName)) {
                            existBean.originalName = bean.originalName;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void clearDevices(){
        // devicesByIp is left as it is; see its field comment.
        devices.clear();
        deviceIps.clear();
    }

    private void reloadDevices(){
        // The list is the adapter's: it changes on the UI thread, where the list view reads it.
        HttpExecutor.runOnUi(new Runnable() {
            @Override
            public void run() {
                clearDevices();
                // Registry devices are added first. A RemoteControl device with the same IP is
                // then merged into the registry bean instead of being listed twice.
                List<DeviceBean> devices = DeviceRegistry.getInstance().getDevices();
                for(DeviceBean bean : devices){
                    addDevice(bean);
                }
                List<RemoteControl.Device> tvDevices = RemoteControl.getInstance().getDeviceList();
                for(RemoteControl.Device dev : tvDevices){
                    addDevice(new DeviceBean(dev.name,dev.ip));
                }
                refreshDeviceList();
            }
        });
    }

    /**
     * 将指定ip的设备置顶
     */
    private void moveDeviceToTop(final String ip, boolean scrollToTop){
        moveDeviceToTopAndScroll(ip,scrollToTop,false);
    }

    /**
     * Nothing happens when the IP is missing or already at index 0, because indexOf returns -1 or
     * 0. With prior set, the target slot is 1 when devices[0] is the last-connected device, and 0
     * otherwise. Example: with [A(last), B, C], moving C as prior gives [A, C, B], while moving C
     * as not prior gives [C, A, B].
     */
    private void moveDeviceToTopAndScroll(final String ip, final boolean scrollToTop,boolean prior){
        if(!TextUtils.isEmpty(ip)) {
            DeviceBean bean = null;
            for(DeviceBean b : devices){
                if(b != null && TextUtils.equals(ip,b.ip)){
                    bean = b;
                    break;
                }
            }
            int index = devices.indexOf(bean);
            if(index > 0) {
                boolean top = TextUtils.equals(devices.get(0).ip, lastConnectedIp);
                // A prior device already sitting at index 1 behind the last-connected one stays
                // where it is.
                if(prior && top && index == 1 && top){
                    return;
                }
                devices.remove(bean);
                devices.add(prior ? top ? 1 : 0 : 0 ,bean);
                Logger.d("sean","找到设备，置顶 ip = " + bean.ip);
                // The list is refreshed only when scrollToTop is set. It scrolls to the first row
                // only for a move that is not prior.
                if(scrollToTop) {
                    if(!prior)
                        deviceList.scrollToPosition(0);
                    refreshDeviceList();
                }
            }
        }
    }

    private void refreshDeviceList(){
        // Posted to the UI thread, because callers include worker-thread paths through
        // addOrUpdateDevice.
        HttpExecutor.runOnUi(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
                updateTotalText();
            }
        });
    }

    private void updateTotalText(){
        // The count is 0 whenever discovery is off, even if devices is not yet empty.
        totalText.setText(String.format(getResources().getString(R.string.total_deives),discovering ? devices.size() : 0));
    }

    private void registerNetworkReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, filter);
        registerConnectReceiver();
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Of the three registered actions, only CONNECTIVITY_ACTION causes a refresh.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                Logger.d("sean","action = " + intent.getAction());
                refreshWifiState();
            }
        }
    }

    private void refreshWifiState(){
        setDiscovering(IpValidator.isWifiConnected(getApplicationContext()));
    }

    @Override
    public void onCommonBroadcast(Intent intent) {
        // A connect-change broadcast refreshes the check and spinner icons on the visible rows.
        if(intent != null && TextUtils.equals("com.fenrario.mobile.helper.CONNECT_CHANGE", intent.getAction())) {
            updateSelectIcon();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The steps run in order, so if one throws, the exception is printed and the steps after
        // it are skipped.
        try {
            DeviceRegistry.getInstance().setListener(null);
            RemoteControl.getInstance().removeListener(connectListener);
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
