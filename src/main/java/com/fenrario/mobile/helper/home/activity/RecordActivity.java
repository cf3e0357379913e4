/*
 * Lists watch records and lets the user copy one, open its source in ThirdPlatformActivity, or
 * push it for playback through RemoteControl. The static IS_USE_TV_RECORD flag picks the mode:
 * when true, records come from RecordManager's remote list and the top-bar edit controls do
 * nothing; when false, they come from GreenDaoUtils and can be selected and deleted. initViews
 * seeds records from RecordManager's local list, then each onResume and each REFRESH_RECORD
 * broadcast received while resumed runs loadRecords. selectedCount, allSelected and each item's
 * checked flag together hold the selection.
 */
package com.fenrario.mobile.helper.home.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.common.dev.analytics.Analytics;
import com.common.dev.base.AppContext;
import com.common.dev.callback.RemoteControl;
import com.common.dev.http.HttpExecutor;
import com.common.dev.util.TaskExecutor;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.greendao.GreenDaoUtils;
import com.fenrario.mobile.helper.greendao.VodRecord;
import com.fenrario.mobile.helper.home.adapter.CommonAdapter;
import com.fenrario.mobile.helper.home.adapter.base.ViewHolder;
import com.fenrario.mobile.helper.home.manager.RecordManager;
import com.fenrario.mobile.helper.home.model.VodRecordItem;
import com.fenrario.mobile.helper.home.util.ConnectGuard;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Public and mutable; it is read at each decision point, so changing it affects editing,
     * loading and pushing from then on.
     */
    public static boolean IS_USE_TV_RECORD = true;  // 客户端是否使用电视上的观看记录

    private String title;

    private UnitTopBar topBar;
    private View emptyView;
    private TextView emptyText1, emptyText2;
    private RadioButton selectAllButton, deleteButton;
    private RadioGroup radioGroup;
    private RecyclerView recordRecyclerView;

    private CommonAdapter<VodRecordItem> recordAdapter;
    private List<VodRecordItem> records = new ArrayList<>();

    /**
     * The state select-all last applied; leaving edit mode clears it, a single check box click
     * does not.
     */
    private boolean allSelected;
    /**
     * isEditing decides whether a row tap toggles its check box or opens the source.
     */
    private boolean isEditing, isViewingRecord;

    /**
     * Drives the number in the delete button label and gates deletion, which needs it above zero.
     */
    private int selectedCount;
    private RefreshReceiver refreshReceiver;
    /**
     * Fetched on the first long press and reused afterwards.
     */
    private ClipboardManager clipboard;

    private TopBarClickAdapter topBarListener = new TopBarClickAdapter() {

        @Override
        public void onLeftIconClick() {
            finish();
        }

        @Override
        public void onRightIconClick() {
            // Entering edit mode: checkBoxVisible makes each row's check box visible but does not
            // check it. The check state is kept in checked.
            if (!IS_USE_TV_RECORD) {
                topBar.showRightText();
                radioGroup.setVisibility(View.VISIBLE);
                isEditing = true;

                for (VodRecordItem record : records) {
                    record.checkBoxVisible = true;
                }
                recordAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRightTextClick() {
            if (!IS_USE_TV_RECORD) {
                topBar.showRightIcon();
                radioGroup.setVisibility(View.GONE);
                deleteButton.setText("删除");
                isEditing = false;
                allSelected = false;

                for (VodRecordItem record : records) {
                    record.checkBoxVisible = false;
                    record.checked = false;
                }
                recordAdapter.notifyDataSetChanged();
                selectedCount = 0;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        readIntent();
        initViews();

        // Registered for the activity's whole life and removed in onDestroy; the receiver reloads
        // only while resumed.
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter("com.fenrario.mobile.helper.REFRESH_RECORD");
        registerReceiver(refreshReceiver, intentFilter);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            isViewingRecord = TextUtils.equals(title, "观看记录");
        }
    }

    private void initViews() {
        topBar = (UnitTopBar) findViewById(R.id.unit_top_bar);
        topBar.setTopBarClickListener(topBarListener);
        topBar.setTitle(title);
        // In TV-record mode the right title and icon are cleared, so the top bar shows no edit
        // entry.
        if (IS_USE_TV_RECORD) {
            topBar.setRightTitle("");
            topBar.setRightIcon(null);
        }

        emptyView = findViewById(R.id.rl_empty);
        emptyText1 = (TextView) findViewById(R.id.txt_empty1);
        emptyText2 = (TextView) findViewById(R.id.txt_empty2);
        selectAllButton = (RadioButton) findViewById(R.id.rbt_select_all);
        deleteButton = (RadioButton) findViewById(R.id.rbt_delete_count);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        recordRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_record);
        recordRecyclerView.setLayoutManager(new LinearLayoutManager(RecordActivity.this, LinearLayoutManager.VERTICAL, false));
        recordRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Seeds the list so rows show before onResume runs loadRecords; a null result leaves it
        // empty.
        ArrayList<VodRecordItem> recordList = RecordManager.getInstance().getLocalRecords();
        if (recordList != null) {
            records.addAll(recordList);
        }

        // The adapter reads records directly, so every change to that list is followed by a notify
        // call.
        recordAdapter = new CommonAdapter<VodRecordItem>(AppContext.get(), R.layout.item_record, records) {
            @Override
            protected void convert(ViewHolder holder, final VodRecordItem item, int position) {
                holder.setText(R.id.txt_film_name, item.title);
                String viewInfo = item.title;
                // The episode text appears only when total is above 1. Example: index 12 gives
                // "第12集", while the five-digit 12345 passes isVarity and gives "第12345期".
                if (item.total > 1) {
                    holder.setVisible(R.id.txt_view_index, true);
                    String index = "第" + item.index + (isVarity(String.valueOf(item.index)) ? "期" : "集");
                    holder.setText(R.id.txt_view_index, index);
                    viewInfo += " " + index;
                } else {
                    holder.setVisible(R.id.txt_view_index, false);
                }

                // Fixed at bind time: title, the episode text when shown, then the url, joined by
                // spaces; the long press copies this.
                final String copyInfo = viewInfo + " " + item.url;
                holder.setText(R.id.txt_platform, PluginManager.getInstance().getSiteName(item.url));
                holder.setText(R.id.txt_view_progress, countProgress(item.progress, item.duration));

                holder.setChecked(R.id.check_box, item.checked);
                holder.setVisible(R.id.check_box, item.checkBoxVisible);
                holder.setOnClickListener(R.id.check_box, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectedCount tracks checked rows one at a time. Any path that changes
                        // checked in bulk must reset it, as select-all and cancel do.
                        item.checked = ((CheckBox) v).isChecked();
                        if (item.checked) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        deleteButton.setText(selectedCount > 0 ? "删除(" + selectedCount + ")" : "删除");
                    }
                });

                holder.setOnClickListener(R.id.img_push_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ConnectGuard.checkConnected(AppContext.get())) {
                            TaskExecutor.executeSingle(new Runnable() {
                                @Override
                                public void run() {
                                    // Looks up the stored record for this uuid, with the second
                                    // argument 2 that every GreenDaoUtils call here uses, and
                                    // falls back to the list item itself, which the assignment
                                    // shows is a VodRecord.
                                    VodRecord record = GreenDaoUtils.getVodRecord(item.uuid, 2);
                                    if (record == null) {
                                        record = item;
                                    }

                                    final VodRecord pushRecord = record;
                                    HttpExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Carries link, title, episode number as setNum,
                                                // saved progress as seekPosition and uuid;
                                                // fromRecord is added only in TV-record mode.
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("link", pushRecord.getUrl());
                                                jsonObject.put("title", pushRecord.getTitle());
                                                jsonObject.put("setNum", pushRecord.getIndex());
                                                jsonObject.put("seekPosition", pushRecord.getProgress());
                                                jsonObject.put("uuid", pushRecord.getUuid());
                                                if (IS_USE_TV_RECORD) {
                                                    jsonObject.put("fromRecord", true);
                                                }

                                                // An exception here skips the rest, so the analytics
                                                // event, toast and ConnectGuard call run only after
                                                // sendPlay returns normally.
                                                RemoteControl.getInstance().sendPlay(jsonObject.toString());
                                                Analytics.logEvent(AppContext.get(), "key_phone_push_source", PluginManager.getInstance().getSiteName(item.getUrl()));
                                                ToastHelper.makeText(AppContext.get(), "正在电视上打开").show();

                                                ConnectGuard.onActivityEnter(RecordActivity.this);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditing) {
                            // Clicking the check box toggles it and runs its listener, so
                            // selectedCount and the delete label stay in step.
                            holder.getView(R.id.check_box).performClick();
                        } else {
                            Intent intent = new Intent(RecordActivity.this, ThirdPlatformActivity.class);
                            intent.putExtra("source_url", item.url);
                            startActivity(intent);
                        }
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (clipboard == null) {
                            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        }
                        ClipData clip = ClipData.newPlainText("text", copyInfo);
                        clipboard.setPrimaryClip(clip);
                        ToastHelper.makeText(RecordActivity.this, "观看记录已复制").show();
                        // Returning true consumes the long press, so no normal click follows it.
                        return true;
                    }
                });
            }
        };
        recordRecyclerView.setAdapter(recordAdapter);
    }

    /**
     * Gives the watched share as a truncated whole percent, computed in long before the int cast.
     * Example: progress 45000 of total 90000 gives 4500000 / 90000 = 50, shown as "观看至50%". A
     * total of 0 returns an empty string instead of dividing by zero.
     */
    public static String countProgress(long progress, long total) {
        if (total != 0) {
            return "观看至" + (int) (progress * 100 / total) + "%";
        } else {
            return "";
        }
    }

    /**
     * True only when the trimmed text has at least five characters and the untrimmed text parses
     * as an int. Example: "12345" is true, "1234" false, "abcde" false because parseInt throws; a
     * null str throws inside the try and also gives false.
     */
    public static boolean isVarity(String str) {
        try {
            if (str.trim().length() >= 5) {
                Integer.parseInt(str);
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * In TV-record mode the remote list is fetched only while RemoteControl is connected,
     * otherwise list stays null; local mode reads GreenDaoUtils.getRecordList(2).
     */
    private void loadRecords() {
        TaskExecutor.executeCached(new Runnable() {

            @Override
            public void run() {
                ArrayList<VodRecordItem> list = null;
                if (IS_USE_TV_RECORD) {
                    if (RemoteControl.getInstance().isConnected()) {
                        list = RecordManager.getInstance().getRemoteRecords();
                    }
                } else {
                    list = GreenDaoUtils.getRecordList(2);
                }

                // The list is replaced on the UI thread, where the adapter reads it, and the
                // adapter is told each time, also when the list has emptied.
                final ArrayList<VodRecordItem> loaded = list;
                HttpExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // A null result keeps the current rows, so while disconnected the earlier
                        // list, including the seeded one, stays on screen.
                        if (loaded != null) {
                            records.clear();
                            records.addAll(loaded);
                        }
                        recordAdapter.notifyDataSetChanged();
                        if (records.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            // Only in TV-record mode does the empty text follow the connection:
                            // connected shows the first line and a prompt to start watching,
                            // disconnected hides it and asks to connect a device.
                            if (IS_USE_TV_RECORD) {
                                boolean isConnected = RemoteControl.getInstance().isConnected();
                                emptyText1.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);
                                emptyText2.setText(isConnected ? "开始您的观影之旅吧!" : "请先连接设备");
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rbt_select_all:
                ToastHelper.makeText(AppContext.get(), "全选").show();
                // Each press flips allSelected and applies it to every row; with no rows only the
                // toast shows.
                if (records != null && !records.isEmpty()) {
                    allSelected = !allSelected;
                    for (VodRecordItem record : records) {
                        record.checked = allSelected;
                    }
                    recordAdapter.notifyDataSetChanged();
                    deleteButton.setText(allSelected ? "删除(" + records.size() + ")" : "删除");
                    // Setting the count to the full size or zero lets later single check box
                    // clicks count from the right base.
                    selectedCount = allSelected ? records.size() : 0;
                }
                break;
            case R.id.rbt_delete_count:
                if (selectedCount > 0) {
                    // Removing at i shifts the next row into slot i, so i steps back to examine
                    // it. Example: rows a,b,c with b and c checked: i=1 removes b, i returns to 1
                    // and c is removed. Each removal also deletes the stored record by uuid and
                    // notifies that single position.
                    for (int i = 0; i < records.size(); i++) {
                        VodRecordItem record = records.get(i);
                        if (record.checked) {
                            records.remove(i);
                            recordAdapter.notifyItemRemoved(i);
                            GreenDaoUtils.deleteSingleVodRecord(record.uuid, 2);
                            i--;
                        }
                    }
                    selectedCount = 0;
                    deleteButton.setText("删除");
                    // With no rows left, the right icon returns, the select and delete bar hides
                    // and the empty view shows.
                    if (records.isEmpty()) {
                        topBar.showRightIcon();
                        radioGroup.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With nothing selected the press only shows a toast asking for at least one.
                    ToastHelper.makeText(AppContext.get(), "至少选择一个").show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadRecords();
    }

    @Override
    protected void onDestroy() {
        // Errors from unregisterReceiver are caught and printed so super.onDestroy still runs;
        // nulling the field makes a second pass skip it.
        try {
            if (refreshReceiver != null) {
                unregisterReceiver(refreshReceiver);
                refreshReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // isResume comes from BaseActivity; a broadcast that arrives while paused is dropped,
            // and the next onResume reloads anyway.
            if (isResume)
                loadRecords();
        }
    }

}
