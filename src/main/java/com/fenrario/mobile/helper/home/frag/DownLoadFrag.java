/*
 * Shows a list of recommended apps and lets the user install or open each one on the connected TV.
 * loadRecommendApps reads the app list from PluginManager on a worker thread, falls back to the
 * copy cached in preferences, and parses it into appList on the UI thread. refreshInstallStatus
 * fetches the TV's app list from the target address and sets each item's installed mark, which
 * decides the button text and action. The refresh is triggered after loading, on connect, when the
 * tab becomes visible and on the TV package broadcasts. Network calls run through TaskExecutor,
 * and changes to appList and the adapter are posted back with HttpExecutor.runOnUiThread.
 */
package com.fenrario.mobile.helper.home.frag;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.common.dev.analytics.Analytics;
import com.common.dev.base.AppContext;
import com.common.dev.callback.DefaultCallback;
import com.common.dev.callback.RemoteControl;
import com.common.dev.http.HttpExecutor;
import com.common.dev.http.HttpFetcher;
import com.common.dev.util.BlurTransformation;
import com.common.dev.util.Logger;
import com.common.dev.util.TaskExecutor;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.api.PrefsHelper;
import com.fenrario.mobile.helper.api.UrlBuilder;
import com.fenrario.mobile.helper.base.BaseFragment;
import com.fenrario.mobile.helper.home.adapter.CommonAdapter;
import com.fenrario.mobile.helper.home.adapter.base.ViewHolder;
import com.fenrario.mobile.helper.home.model.MediaItem;
import com.fenrario.mobile.helper.home.util.ConnectGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用下载Fragment
 */
public class DownLoadFrag extends BaseFragment {

    private static final String TAG = "DownLoadFrag";

    /**
     * Backing list shared with the adapter. parseAppList clears and refills this same instance, so
     * the adapter keeps seeing it, and it must not be reassigned.
     */
    private List<MediaItem>   appList;
    private CommonAdapter     adapter;
    private RecyclerView      recyclerView;
    private Activity          activity;
    private View              emptyView;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so there is one registration
     * per created view.
     */
    private PackageReceiver   receiver;
    /** Added to RemoteControl with the view, removed in onDestroyView */
    private DefaultCallback   stateListener;

    /**
     * The list is created here so the adapter built in bindViews has a list to hold before any
     * data arrives.
     */
    public DownLoadFrag() {
        this.appList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the receiver is registered and unregistered on this activity.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_down, container, false);
        bindViews(view);
        receiver = new PackageReceiver();
        IntentFilter filter = new IntentFilter();
        // These are custom action strings, not the system package broadcasts, so only broadcasts
        // sent with exactly these names trigger a refresh.
        filter.addAction("android.intent.action.PACKAGE_ADDED.fromtv");
        filter.addAction("android.intent.action.PACKAGE_REMOVED.fromtv");
        filter.addAction("android.intent.action.PACKAGE_REPLACED.fromtv");
        activity.registerReceiver(receiver, filter);

        Analytics.logEvent(AppContext.getContext(), "key_phone_home_page", "下载");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here, after onCreateView has bound the adapter and emptyView that the
        // UI-thread callback in loadRecommendApps uses.
        loadRecommendApps();
    }

    private void bindViews(View rootView) {

        emptyView = rootView.findViewById(R.id.rl_empty);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_download);
        recyclerView.setLayoutManager(new LinearLayoutManager(AppContext.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Row binder: fills each row from one MediaItem and wires its status button to open or
        // install on the TV.
        adapter = new CommonAdapter<MediaItem>(AppContext.getContext(), R.layout.item_app, appList) {
            @Override
            protected void convert(ViewHolder holder, final MediaItem item, int position) {
                if (item != null) {
                    // Reused by parseAppList: url holds the description text.
                    holder.setText(R.id.txt_app_name, item.title);
                    holder.setText(R.id.txt_app_desc, item.url);
                    holder.setText(R.id.txt_app_size, item.size);
                    holder.setText(R.id.txt_app_download_count, item.downloads);
                    // installed marks an app found on the TV by refreshInstallStatus, so the
                    // button offers to open it instead of installing it.
                    holder.setText(R.id.txt_status, item.installed ? "电视上打开" : "安装到电视");
                    // The icon is cropped to the view first and then passed through
                    // BlurTransformation, in that order.
                    Glide.with(context).load(item.poster)
                            .transform(new BitmapTransformation[]{new CenterCrop(context),
                                    new BlurTransformation(context, 16)})
                            .into((ImageView) holder.getView(R.id.img_app_icon));

                    RatingBar ratingBar = (RatingBar) holder.getView(R.id.rating_bar);
                    ratingBar.setProgress((int) item.rating);

                    holder.setOnClickListener(R.id.txt_status, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When not connected, checkConnected opens the connect screen and
                            // returns false, so no request is sent.
                            if (ConnectGuard.checkConnected(AppContext.getContext())) {

                                // Only an item marked installed and not running is opened; every
                                // other case takes the install branch.
                                if (item.installed && !item.running) {
                                    TaskExecutor.executeCached(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The start URL is built from the target IP and the
                                            // package name that parseAppList stored in item.id.
                                            String res = HttpFetcher.get(UrlBuilder.buildStartUrl(getDeviceAddress(), item.id));
                                            showOperationResult(res);

                                            // Unlike the install branch, this report is sent from
                                            // the worker thread, after the request returns.
                                            reportDownloadAction(item.title, "打开");
                                        }
                                    });
                                } else {
                                    TaskExecutor.executeCached(new Runnable() {
                                        @Override
                                        public void run() {
                                            // item.description holds the JSON "url" field, as
                                            // parseAppList swaps url and description.
                                            String res = HttpFetcher.get(UrlBuilder.buildInstallUrl(getDeviceAddress(), item.description, item.title));
                                            showOperationResult(res);
                                        }
                                    });

                                    reportDownloadAction(item.title, "安装");

                                    // This toast appears right away, before the request's own
                                    // result toast from showOperationResult.
                                    ToastHelper.makeText(AppContext.getContext(), "安装" + item.title).show();
                                }
                            }
                        }
                    });
                }
            }
        };
        // The listener is added on each bindViews call and kept in stateListener so onDestroyView
        // can remove the same instance.
        recyclerView.setAdapter(adapter);

        // A connect triggers a refresh. A disconnect clears every installed mark while this tab
        // is visible.
        RemoteControl.getInstance().addListener(stateListener = new DefaultCallback() {
            @Override
            public void onConnected(int type) {
                // isHidden is passed on, so a hidden tab schedules no request.
                refreshInstallStatus(getDeviceAddress(), isHidden());
            }

            @Override
            public void onDisconnected(int type) {
                if (!isHidden()) {
                    Logger.debug(TAG, "onDisconnect");
                    // called on RemoteControl's receive thread; the list is redrawn on the UI thread
                    HttpExecutor.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearInstallStatus();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends one analytics event with the app name and the action taken.
     */
    private void reportDownloadAction(String title, String state) {
        Map<String, String> props = new HashMap<>();
        props.put("应用名称", title);
        props.put("动作", state);
        Analytics.logEvent(AppContext.getContext(), "key_phone_down_click", props);
    }

    /**
     * Turns a TV reply into a success or failure toast. An empty or non-JSON reply leaves msg
     * empty and counts as failure; success needs msg to contain "成功", e.g. {"msg":"安装成功"} gives
     * success and a null reply gives failure. The toast is posted because callers run on worker
     * threads.
     */
    private void showOperationResult(String res) {
        String msg = "";
        if (!TextUtils.isEmpty(res)) {
            try {
                msg = new JSONObject(res).optString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(TAG, "res=" + msg);

        final String result = msg;

        HttpExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.makeText(AppContext.getContext(), result.contains("成功") ? "操作成功" : "操作失败").show();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // refreshInstallStatus does nothing for hidden = true, so only becoming visible refreshes
        // the marks.
        refreshInstallStatus(getDeviceAddress(), hidden);

        if (!isHidden()) {
            Analytics.logEvent(AppContext.getContext(), "key_phone_home_page", "下载");
        }
    }

    /**
     * May be empty when no target is known; the callers check for that before requesting.
     */
    private String getDeviceAddress() {
        return RemoteControl.getInstance().getTargetIp();
    }

    private void loadRecommendApps() {
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                String allAppListStr = PluginManager.getInstance().getAppList();
                JSONArray recommendApp = null;
                boolean isNewest = true;
                try {
                    // The fresh list is tried first; any parse failure switches to the cached
                    // copy.
                    recommendApp = new JSONArray(allAppListStr);
                } catch (Exception e) {
                    isNewest = false;//失败
                    e.printStackTrace();
                    try {
                        allAppListStr = PrefsHelper.getStringOrEmpty(AppContext.getContext(), "recommendApp");
                        recommendApp = new JSONArray(allAppListStr);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Only a string that parsed is cached, so a bad fetch never overwrites the last
                // good copy.
                if (isNewest)
                    PrefsHelper.putString(AppContext.getContext(), "recommendApp", allAppListStr);

                final JSONArray apps = recommendApp;
                HttpExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If both sources fail, apps is null, the list ends up empty and the empty
                        // view is shown. Parsed here, on the UI thread the adapter reads appList on.
                        parseAppList(apps);
                        if (!appList.isEmpty()) {
                            adapter.notifyDataSetChanged();
                            // Without a target address there is nothing to query, so the marks
                            // stay unset.
                            if (!TextUtils.isEmpty(getDeviceAddress())) {
                                refreshInstallStatus(getDeviceAddress(), isHidden());
                            }
                        } else {
                            // Nothing in this class hides the empty view again once shown.
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds appList from the JSON array. Elements that are not objects are skipped, and missing
     * keys give "" or 0 through the opt getters; a null array leaves the list empty.
     */
    private void parseAppList(JSONArray json) {
        appList.clear();
        if (json != null) {
            JSONObject entry = null;
            for (int i = 0; i < json.length(); i++) {
                entry = json.optJSONObject(i);
                if (entry != null) {
                    MediaItem item = new MediaItem();
                    item.title = entry.optString("name");
                    item.id = entry.optString("packageName");
                    item.poster = entry.optString("icon");
                    item.rating = entry.optInt("score");
                    item.description = entry.optString("url");
                    item.url = entry.optString("description");
                    item.size = entry.optString("size");
                    item.downloads = entry.optString("downloads");
                    item.versionCode = entry.optInt("versionCode");
                    item.updateTime = entry.optString("updateTime");
                    appList.add(item);
                }
            }
        }
    }

    /**
     * Does nothing on an empty list, so no redraw happens when there is nothing to clear.
     */
    private void clearInstallStatus() {
        if (!(appList == null || appList.isEmpty())) {
            for (MediaItem item : appList) {
                item.installed = false;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the TV at address for its app list and marks matching items installed. Hidden tab or
     * empty address: no request. Empty reply: all marks cleared. A reply without a "list" array or
     * with bad JSON: error logged, marks unchanged.
     */
    private void refreshInstallStatus(final String address, final boolean isHidden) {
        if (!isHidden) {
            TaskExecutor.executeCached(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(address)) {
                        String url = UrlBuilder.buildListUrl(address);
                        Logger.debug(TAG, "refresh_url=" + url);

                        String res = HttpFetcher.get(UrlBuilder.buildListUrl(address));
                        if (TextUtils.isEmpty(res)) {
                            HttpExecutor.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    clearInstallStatus();
                                }
                            });
                        } else {

                            try {
                                // Device entries are parsed into temporary MediaItems, then
                                // compared with appList through contains.
                                List<MediaItem> deviceAppList = new ArrayList<>();
                                JSONObject jsonObject = new JSONObject(res);
                                JSONObject entry;
                                JSONArray jsonArray = jsonObject.getJSONArray("list");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    MediaItem item = new MediaItem();
                                    entry = jsonArray.getJSONObject(i);
                                    item.title = entry.optString("appname");
                                    item.id = entry.optString("packagename");
                                    item.favorite = entry.optBoolean("flag");
                                    item.running = entry.optBoolean("isrun");
                                    item.versionCode = entry.optInt("appcode");
                                    deviceAppList.add(item);
                                }

                                HttpExecutor.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On the UI thread, where appList is changed and read.
                                        // An empty device list leaves the previous marks as they
                                        // were; only a non-empty list resets each mark.
                                        if (!deviceAppList.isEmpty() && !appList.isEmpty()) {
                                            for (MediaItem remote : appList) {
                                                if (deviceAppList.contains(remote)) {//contains需要重写object的equals方法
                                                    remote.installed = true;
                                                    Logger.debug(TAG, "已安装=" + remote.title);
                                                } else {
                                                    remote.installed = false;
                                                }
                                            }
                                        }
                                        // Redrawn even when no mark changed.
                                        adapter.notifyDataSetChanged();
                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Wrapped because unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        receiver = null;
        // Pairs with addListener in bindViews, so the listener does not outlive the view.
        RemoteControl.getInstance().removeListener(stateListener);
        super.onDestroyView();
    }

    /**
     * Each of the three package actions triggers the same full refresh; the action itself does not
     * change what happens.
     */
    class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            refreshInstallStatus(getDeviceAddress(), isHidden());
        }
    }

}
