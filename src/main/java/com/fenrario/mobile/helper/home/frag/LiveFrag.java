/*
 * Shows live TV channels as two linked lists: category groups on the left and the channels of all
 * groups on the right, one after another. loadData reads the groups and their channel rows from a
 * database on a worker thread. bindGroups then refills the shared lists on the UI thread and
 * refreshes both adapters. Scrolling the right list moves the left highlight to the group of the
 * top visible row. Clicking a group scrolls the right list to that group's first channel. When
 * scrolling stops, loadVisiblePrograms fills in the current programme name for the visible rows,
 * and tapping a channel sends a play request to the TV.
 */
package com.fenrario.mobile.helper.home.frag;

import android.animation.ObjectAnimator;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import com.common.dev.analytics.Analytics;
import com.common.dev.autofitviews.ImageView;
import com.common.dev.autofitviews.RecyclerView;
import com.common.dev.base.AppContext;
import com.common.dev.callback.RemoteControl;
import com.common.dev.http.HttpExecutor;
import com.common.dev.util.Logger;
import com.common.dev.util.NumberParser;
import com.common.dev.util.TaskExecutor;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.base.BaseFragment;
import com.fenrario.mobile.helper.greendao.SqLiteDao;
import com.fenrario.mobile.helper.home.MainActivity;
import com.fenrario.mobile.helper.home.adapter.CommonAdapter;
import com.fenrario.mobile.helper.home.adapter.base.ViewHolder;
import com.fenrario.mobile.helper.home.util.ConnectGuard;
import com.fenrario.mobile.helper.home.model.LabelCount;
import com.fenrario.mobile.helper.home.model.LiveChannel;
import com.fenrario.mobile.helper.home.model.SectionGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFrag extends BaseFragment {
    private MainActivity activity;

    private View lineView, emptyView;
    private RecyclerView leftList, rightList;
    private CommonAdapter<LabelCount> leftAdapter;
    private CommonAdapter<LiveChannel> rightAdapter;
    private LinearLayoutManager leftLayoutManager, rightLayoutManager;
    /**
     * selectedGroup is an index into groups, while selectedChannel holds a channel's vid, not a
     * row index.
     */
    private int selectedGroup, selectedChannel;

    /**
     * Set by scrollToChannel when the target row lies below the visible rows. The next onScrolled
     * or idle callback, whichever runs first, clears it and aligns the row at pendingPosition.
     */
    private boolean pendingScroll;
    private int pendingPosition;

    /**
     * These list objects are handed to the adapters in initViews, so they are only ever cleared
     * and refilled, never replaced. channels holds every group's rows, concatenated in group
     * order.
     */
    private List<LabelCount> groups = new ArrayList<>();
    private List<LiveChannel> channels = new ArrayList<>();
    /**
     * -1 means no channel has been tapped yet.
     */
    private int playingPosition = -1;

    private ImageView loadingView;
    private ObjectAnimator loadingAnimator;

    /**
     * Runs parallel to groups: entry i holds the channel rows of group i, and selectGroup sums
     * their sizes to find a group's offset in channels.
     */
    private List<SectionGroup> groupDetails = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, or this cast throws a ClassCastException.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_live, container, false);
        initViews(view);
        Analytics.logEvent(AppContext.getContext(), "key_phone_home_page", "直播");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // groups stays empty until bindGroups posts its results, so showing the page again
            // retries the load after an empty or failed read.
            if (groups.isEmpty())
                loadData();
            Analytics.logEvent(AppContext.getContext(), "key_phone_home_page", "直播");
        }
    }

    private void initViews(View root) {
        lineView = root.findViewById(R.id.line);
        emptyView = root.findViewById(R.id.rl_empty);
        loadingView = (ImageView) root.findViewById(R.id.img_loading);
        leftList = (RecyclerView) root.findViewById(R.id.recyclerview_live_left);
        rightList = (RecyclerView) root.findViewById(R.id.recyclerview_live_right);
        rightList.setMargin(0);

        leftLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        rightLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        leftList.setLayoutManager(leftLayoutManager);
        rightList.setLayoutManager(rightLayoutManager);
        leftList.setItemAnimator(new DefaultItemAnimator());
        rightList.setItemAnimator(new DefaultItemAnimator());

        leftAdapter = new CommonAdapter<LabelCount>(activity, R.layout.item_live_left, groups) {
            @Override
            protected void convert(ViewHolder holder, LabelCount item, final int position) {
                // Only the row whose index equals selectedGroup gets the green marker, green text
                // and the #eeeeee background; every other row is reset, because holders are
                // recycled.
                if (selectedGroup == position) {
                    holder.setBackgroundColor(R.id.view_left_line, getResources().getColor(R.color.status_bar_green));
                    holder.setTextColor(R.id.txt_channel_name, getResources().getColor(R.color.status_bar_green));
                    holder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
                } else {
                    holder.setBackgroundColor(R.id.view_left_line, getResources().getColor(R.color.transparent));
                    holder.setTextColor(R.id.txt_channel_name, getResources().getColor(R.color.color_1c));
                    holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                holder.setText(R.id.txt_channel_name, item.label);
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        leftAdapter.refresh();
                        // selectGroup is called with scroll true, so it only moves the right list;
                        // the onScrolled handler then keeps the highlight in step with the top
                        // visible row.
                        selectedGroup = position;
                        selectGroup(position, true);
                    }
                });
            }
        };
        leftList.setAdapter(leftAdapter);

        rightAdapter = new CommonAdapter<LiveChannel>(activity, R.layout.item_live_right, channels) {

            @Override
            protected void convert(final ViewHolder holder, final LiveChannel channel, final int position) {
                // Both the index and the vid must match. After a reload refills channels, a
                // different channel at the same index therefore stays unhighlighted.
                if (playingPosition == position && selectedChannel == channel.vid) {
                    holder.itemView.setSelected(true);
                    holder.setTextColor(R.id.txt_tv_name, getResources().getColor(R.color.status_bar_green));
                    holder.setTextColor(R.id.txt_program_name, getResources().getColor(R.color.status_bar_green));
                    holder.setImageResource(R.id.img_play, R.mipmap.ic_live_ontv_foucs);
                } else {
                    holder.setTextColor(R.id.txt_tv_name, getResources().getColor(R.color.color_1c));
                    holder.setTextColor(R.id.txt_program_name, getResources().getColor(R.color.color_1c));
                    holder.setImageResource(R.id.img_play, R.mipmap.ic_live_ontv);
                }
                holder.setText(R.id.txt_tv_name, channel.name);
                holder.setText(R.id.txt_program_name, channel.programName);
                holder.setOnClickListener(R.id.img_play, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Tapping the play icon runs the row's own click handler, so both targets
                        // behave the same.
                        holder.itemView.performClick();
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The state is set before the refresh so convert sees the new selection.
                        // The highlight changes even when the TV is not connected; the push, toast
                        // and onActivityEnter happen only when checkConnected returns true.
                        selectedChannel = channel.vid;
                        playingPosition = position;
                        rightAdapter.refresh();
                        Analytics.logEvent(AppContext.getContext(), "key_phone_live_click", channel.name);
                        if (ConnectGuard.checkConnected(AppContext.getContext())) {
                            sendPushToTv(channel.name, channel.cid, channel.vid);
                            ToastHelper.makeText(AppContext.getContext(), "正在电视上打开").show();
                            ConnectGuard.onActivityEnter(activity);
                        }
                    }
                });
            }
        };
        rightList.setOnScrollListener(new android.support.v7.widget.RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(android.support.v7.widget.RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops, programme names are fetched for the rows now on screen,
                // and any alignment still pending is finished. n is the target's child index: with
                // pendingPosition 12 and first visible 9, child 3 is scrolled up by its top offset
                // so it sits at the top.
                if (newState == android.support.v7.widget.RecyclerView.SCROLL_STATE_IDLE) {
                    int p1 = rightLayoutManager.findFirstVisibleItemPosition();
                    int p2 = rightLayoutManager.findLastVisibleItemPosition();
                    loadVisiblePrograms(p1, p2);
                    if (pendingScroll) {
                        pendingScroll = false;
                        int n = pendingPosition - p1;
                        if (n >= 0 && n < rightList.getChildCount()) {
                            int top = rightList.getChildAt(n).getTop();
                            rightList.smoothScrollBy(0, top);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(android.support.v7.widget.RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Clears the same pending alignment, but with an instant scrollBy. The bounds
                // check skips it if the target row is not yet laid out.
                if (pendingScroll) {
                    pendingScroll = false;
                    int n = pendingPosition - rightLayoutManager.findFirstVisibleItemPosition();
                    if (n >= 0 && n < rightList.getChildCount()) {
                        int top = rightLayoutManager.getChildAt(n).getTop();
                        rightList.scrollBy(0, top);
                    }
                }
                // The left highlight follows the group of the top visible row, and the left list
                // refreshes only when that group changes.
                final int p1 = rightLayoutManager.findFirstVisibleItemPosition();
                if (p1 < 0 || p1 >= channels.size()) {
                    return;
                }
                int groupPosition = channels.get(p1).groupIndex;
                if (selectedGroup != groupPosition) {
                    selectedGroup = groupPosition;
                    leftAdapter.refresh();
                }
            }
        });

        rightList.setAdapter(rightAdapter);
        showLoading();
    }

    /**
     * The animator is built once, as one linear 0–359 degree turn every 500 ms repeating forever,
     * and reused on later calls.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        if (loadingAnimator == null) {
            loadingAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 359f).setDuration(500);
            loadingAnimator.setInterpolator(new LinearInterpolator());
            loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        loadingAnimator.start();
    }

    /**
     * With scroll true, this scrolls the right list to the group's first channel. With scroll
     * false, it cancels a pending alignment if one is set, and otherwise only moves the left
     * highlight.
     */
    private void selectGroup(int position, boolean scroll) {
        if (scroll) {
            // A group's first row in channels is the sum of the row counts of all earlier groups.
            // For groups of 3, 5 and 4 rows, position 2 gives 3 + 5 = 8. groupDetails must hold at
            // least position entries.
            int startIndex = 0;

            for (int i = 0; i < position; i++) {
                startIndex += groupDetails.get(i).items.size();
            }

            // Stopping a running fling first keeps it from moving the list away after the jump.
            rightList.stopScroll();
            pendingPosition = startIndex;

            scrollToChannel(startIndex);
        } else if (pendingScroll) {
            pendingScroll = false;
        } else {
            selectedGroup = position;
            leftAdapter.refresh();
        }
    }

    /**
     * There are three cases. A target above the visible rows is brought in with scrollToPosition.
     * A target inside the range is scrolled by the top of its child view: with p1 4 and position
     * 7, child 3 is used. Because the check is position < p2, the last visible row falls to the
     * third branch.
     */
    private void scrollToChannel(int position) {
        final int p1 = rightLayoutManager.findFirstVisibleItemPosition();
        final int p2 = rightLayoutManager.findLastVisibleItemPosition();

        if (position < p1) {
            rightList.scrollToPosition(position);
        } else if (position < p2) {
            int top = rightList.getChildAt(position - p1).getTop();
            rightList.scrollBy(0, top);
        } else {
            // target lies below the visible range; align it to the top once scrolling has moved it into view
            rightList.scrollToPosition(position);
            pendingScroll = true;
        }
    }

    /**
     * Builds a JSON object with cid, vid, title and isLive true and hands it to
     * RemoteControl.sendPlay. Any exception is printed and swallowed, so the caller's toast is
     * shown whether or not the send succeeded.
     */
    private void sendPushToTv(String title, int cid, int vid) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("cid", cid);
            payload.put("vid", vid);
            payload.put("title", title);
            payload.put("isLive", true);
            RemoteControl.getInstance().sendPlay(payload.toString());
            Analytics.logEvent(AppContext.getContext(), "key_phone_push_source", "直播");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The database is read on a cached worker thread. If openLiveDataDb returns null, nothing
     * further happens and the views keep their current state.
     */
    private void loadData() {
        TaskExecutor.executeCached(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = PluginManager.getInstance().openLiveDataDb();
                if (db != null) {
                    SqLiteDao dao = new SqLiteDao(db);
                    List<LabelCount> liveBeanList = dao.getLiveBeanList();

                    if (!liveBeanList.isEmpty()) {
                        // bindGroups still runs here on the worker thread; it posts to the UI
                        // thread only when its rows are ready.
                        bindGroups(liveBeanList);
                    } else {
                        // With no group rows, the spinner is stopped and the empty view is shown
                        // in place of the divider line.
                        HttpExecutor.post(new Runnable() {

                            @Override
                            public void run() {
                                loadingAnimator.cancel();
                                loadingView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                lineView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads each group's rows on the calling worker thread into a new list. The fields the
     * adapters read are swapped in only inside the posted runnable.
     */
    private void bindGroups(final List<LabelCount> groups) {
        SQLiteDatabase db = PluginManager.getInstance().openLiveDataDb();
        if (db != null) {
            SqLiteDao dao = new SqLiteDao(db);
            final List<SectionGroup> details = new ArrayList<>();
            for (int i = 0; i < groups.size(); i++) {
                LabelCount labelCount = groups.get(i);
                SectionGroup group = new SectionGroup();
                group.count = labelCount.count;
                // Each query gets the group's count, a flag that is true only for the last group,
                // and the group's index.
                group.items = dao.getLiveDetailBeanList(labelCount.count, i == groups.size() - 1, i);
                details.add(group);
            }

            HttpExecutor.post(new Runnable() {

                @Override
                public void run() {
                    // The lists are refilled in place, here on the UI thread where they are read:
                    // leftAdapter and rightAdapter were given these same list objects.
                    LiveFrag.this.groups.clear();
                    LiveFrag.this.groups.addAll(groups);
                    groupDetails.clear();
                    groupDetails.addAll(details);
                    channels.clear();
                    for (SectionGroup sectionGroup : groupDetails) {
                        channels.addAll(sectionGroup.items);
                    }
                    // If every group came back without rows, the spinner keeps running and no list
                    // is shown.
                    if (!channels.isEmpty()) {
                        loadingAnimator.cancel();
                        loadingView.setVisibility(View.GONE);

                        emptyView.setVisibility(View.GONE);
                        lineView.setVisibility(View.VISIBLE);

                        leftAdapter.refresh();
                        rightList.setVisibility(View.VISIBLE);
                        rightAdapter.refresh();

                        // The refreshed rows are not laid out yet, so the visible range is read on
                        // the next layout pass. The listener removes itself on its first call, so
                        // it runs once per load.
                        rightList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                rightList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                int i = rightLayoutManager.findFirstVisibleItemPosition();
                                int j = rightLayoutManager.findLastVisibleItemPosition();
                                loadVisiblePrograms(i, j);
                            }
                        });
                    }
                }
            });
        }
    }

    private void loadVisiblePrograms(final int p1, final int p2) {
        // The method returns early when no row is laid out (both indices negative) or when an
        // index is past the end of channels. For p1 3 and p2 7, rows 3 to 7 are copied; the + 1 is
        // needed because subList excludes its end index.
        if (p1 < 0 && p2 < 0 || p1 >= channels.size() || p2 >= channels.size()) {
            return;
        }
        // The worker reads these rows, not channels, which a reload refills on the UI thread.
        final List<LiveChannel> visible = new ArrayList<>(channels.subList(p1, p2 + 1));
        TaskExecutor.executeCached(new Runnable() {

            @Override
            public void run() {
                for (LiveChannel channel : visible) {
                    // loading keeps two overlapping batches from fetching the same row. Rows that
                    // already have a programme name are skipped, so a row is fetched again on each
                    // pass until it gets one.
                    if (!channel.loading && TextUtils.isEmpty(channel.programName)) {
                        channel.loading = true;
                        // Only rows of type 0 with an epgId are looked up; others pass through and
                        // have loading reset below.
                        if (channel.type == 0 && !TextUtils.isEmpty(channel.epgId)) {
                            String epgData = PluginManager.getInstance().getEpgData("" + channel.vid, channel.epgId);
                            if (TextUtils.isEmpty(epgData)) {
                                channel.loading = false; // looked up again on a later pass
                                continue;
                            } else {
                                // Picks the first programme whose start and end strictly enclose
                                // the server time. With start 100 and end 200, a server time of
                                // 150 matches, but 100 or 200 does not.
                                long serverTime = PluginManager.getInstance().getServerTime();
                                try {
                                    JSONArray programs = new JSONArray(epgData);
                                    for (int j = 0; j < programs.length(); j++) {
                                        JSONObject object = programs.getJSONObject(j);
                                        long startTime = NumberParser.parseLong(object.optString("startTime"));
                                        long endTime = NumberParser.parseLong(object.optString("endTime"));

                                        if (serverTime > startTime && serverTime < endTime) {
                                            String programName = object.optString("text");
                                            Logger.log(channel.name + "当前直播=" + programName);
                                            channel.programName = programName;
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        channel.loading = false;
                    }
                }

                // Refreshes the right list once per batch, whether or not any name changed, so
                // convert shows the names found.
                HttpExecutor.post(new Runnable() {

                    @Override
                    public void run() {
                        rightAdapter.refresh();
                    }
                });
            }
        });
    }
}
