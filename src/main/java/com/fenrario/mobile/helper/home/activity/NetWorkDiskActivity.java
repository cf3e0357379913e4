/*
 * Shows a two-column grid of network disk entries parsed from the JSON list that
 * PluginManager.getPanList returns, and opens ThirdPlatformActivity for the entry tapped. onCreate
 * reads the title extra, builds the views and adapter, then starts loadDisks. loadDisks parses the
 * list through TaskExecutor into diskItems and afterwards hands the view changes to HttpExecutor.
 * The adapter is attached only when at least one entry was parsed; otherwise the empty view is
 * shown. Both an enabled entry and the login text end in openThirdPlatform, which passes the
 * address on as the source_url extra.
 */
package com.fenrario.mobile.helper.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.dev.http.HttpExecutor;
import com.common.dev.util.ScreenAdapter;
import com.common.dev.util.TaskExecutor;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.home.adapter.CommonAdapter;
import com.fenrario.mobile.helper.home.adapter.base.ViewHolder;
import com.fenrario.mobile.helper.home.model.ConfigItem;
import com.fenrario.mobile.helper.widget.GridSpacingItemDecoration;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkDiskActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Renders diskItems, the same list object that loadDisks fills, so entries added there show
     * once the adapter is attached.
     */
    private CommonAdapter<ConfigItem> diskAdapter;
    private List<ConfigItem> diskItems = new ArrayList<>();

    /**
     * Stays null when there is no intent or no "title" extra.
     */
    private String pageTitle;

    private RecyclerView diskRecyclerView;
    private UnitTopBar topBar;
    private View emptyView;
    private TextView loginText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_work_disk);

        readTitle();
        // initViews must run before loadDisks, because the loader's follow-up step touches
        // emptyView, diskRecyclerView and diskAdapter.
        initViews();
        loadDisks();
    }

    /**
     * 从上个页面取标题
     */
    private void readTitle() {
        Intent intent = getIntent();
        if (intent != null) {
            pageTitle = intent.getStringExtra("title");
        }
    }

    private void initViews() {
        topBar = (UnitTopBar) findViewById(R.id.unit_top_bar);
        topBar.setTopBarClickListener(new TopBarClickAdapter() {
            @Override
            public void onLeftIconClick() {
                finish();
            }
        });

        emptyView = findViewById(R.id.rl_empty);
        loginText = (TextView) findViewById(R.id.txt_goto_login);
        loginText.setOnClickListener(this);

        diskRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_disk);
        // Two columns scrolling vertically; the decoration below is given the same span count of
        // 2, so both must change together.
        diskRecyclerView.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        // The gaps 170 and 52 go through ScreenAdapter.scaleInt, so the decoration receives the
        // scaled values, not the raw numbers.
        int spaceH = ScreenAdapter.scaleInt(this, 170);
        int spaceV = ScreenAdapter.scaleInt(this, 52);
        diskRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spaceH, spaceV, false));

        diskAdapter = new CommonAdapter<ConfigItem>(NetWorkDiskActivity.this, R.layout.item_disk, diskItems) {
            @Override
            protected void convert(ViewHolder holder, ConfigItem item, int position) {
                holder.setText(R.id.txt_name, item.name);
                // Each entry carries either a logo address in logoUrl or a drawable resource id in
                // iconRes. The loader sets exactly one of the two.
                if (TextUtils.isEmpty(item.logoUrl)) {
                    holder.setImageResource(R.id.img_disk_logo, item.iconRes);
                } else {
                    Glide.with(NetWorkDiskActivity.this).load(item.logoUrl)
                            .into((ImageView) holder.getView(R.id.img_disk_logo));
                }

                // A new listener is set on each bind, so a recycled row always acts on the item it
                // currently shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loader defaults enabled to true when the JSON has no "enable" field,
                        // so only an explicit false leads to the notice toast.
                        if (item.enabled) {
                            openThirdPlatform(item.link);
                        } else {
                            // A missing "msg" reads as an empty string and falls back to the fixed
                            // wait message; the toast gets duration argument 1000.
                            String tips = item.notice;
                            if (TextUtils.isEmpty(tips)) {
                                tips = "该模块正在修复中，请耐心等待";
                            }
                            ToastHelper.makeText(NetWorkDiskActivity.this, tips, 1000).show();
                        }
                    }
                });
            }
        };
    }

    /**
     * Called once, from onCreate; it appends to diskItems without clearing it first.
     */
    private void loadDisks() {
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                String diskContent = PluginManager.getInstance().getPanList();
                // When the plugin returns null or an empty string the method ends here with no
                // view change, so the layout keeps its initial visibility.
                if (!TextUtils.isEmpty(diskContent)) {
                    // A JSONException stops parsing at the bad element; entries parsed before it
                    // stay in diskItems and are still shown.
                    try {
                        JSONArray array = new JSONArray(diskContent);
                        for (int i = 0; i < array.length(); i++) {
                            ConfigItem item = new ConfigItem();
                            JSONObject object = array.getJSONObject(i);
                            // optString yields an empty string for a missing key, so an absent
                            // name shows as blank text rather than failing.
                            item.name = object.optString("name");
                            // The "link" field is later passed on as source_url.
                            item.link = object.optString("link");
                            item.enabled = object.optBoolean("enable", true);
                            item.notice = object.optString("msg");
                            // A non-empty "logo" wins and the site key is ignored. With no logo,
                            // the site key picks a bundled icon: {"site":"btytwp"} gets
                            // ic_my_cloud_btyt, while an unknown or missing site, read as an empty
                            // string, falls to ic_ss_moren.
                            String logo = object.optString("logo");
                            if (TextUtils.isEmpty(logo)) {
                                String site = object.optString("site");
                                switch (site) {
                                    case "baiduwp":
                                        item.iconRes = R.mipmap.ic_my_cloud_baiduy;
                                        break;
                                    case "btytwp":
                                        item.iconRes = R.mipmap.ic_my_cloud_btyt;
                                        break;
                                    case "btmywp":
                                        item.iconRes = R.mipmap.ic_my_cloud_btmy;
                                        break;
                                    case "btttwp":
                                        item.iconRes = R.mipmap.ic_my_cloud_bttt;
                                        break;
                                    case "btclwp":
                                        item.iconRes = R.mipmap.ic_my_cloud_btcl;
                                        break;
                                    default:
                                        item.iconRes = R.mipmap.ic_ss_moren;
                                        break;
                                }
                            } else {
                                item.logoUrl = logo;
                            }
                            diskItems.add(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The visibility and adapter changes run inside the runnable given to
                    // HttpExecutor, queued only after all parsing has finished.
                    HttpExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!diskItems.isEmpty()) {
                                emptyView.setVisibility(View.GONE);
                                diskRecyclerView.setVisibility(View.VISIBLE);
                                // Setting the adapter here rather than in initViews means the grid
                                // binds only after diskItems is complete.
                                diskRecyclerView.setAdapter(diskAdapter);
                            } else {
                                diskRecyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_goto_login:
                // The login text opens a fixed address through the same path as a disk entry.
                openThirdPlatform("http://pan.baidu.com/");
                break;
        }
    }

    /**
     * The address is not checked, so an empty link from the JSON is passed on as it is.
     */
    private void openThirdPlatform(String url) {
        Intent intent = new Intent(NetWorkDiskActivity.this, ThirdPlatformActivity.class);
        intent.putExtra("source_url", url);
        startActivity(intent);
    }
}
