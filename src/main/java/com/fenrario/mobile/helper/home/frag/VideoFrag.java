/*
 * "Video" tab: a grid of videos and a banner of the first few posters, both fed by one list from
 * PluginManager. The list is fetched on a background thread and parsed there. It is then applied
 * on the UI thread, where it replaces the list, refreshes the grid and rebuilds the banner. A tap
 * on a grid item or a banner slide opens that entry's url in ThirdPlatformActivity. The fetch is
 * repeated when the tab is shown again with nothing loaded.
 */
package com.fenrario.mobile.helper.home.frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.dev.analytics.Analytics;
import com.common.dev.base.AppContext;
import com.common.dev.http.HttpExecutor;
import com.common.dev.util.TaskExecutor;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.base.BaseFragment;
import com.fenrario.mobile.helper.home.activity.ThirdPlatformActivity;
import com.fenrario.mobile.helper.home.model.MediaItem;
import com.fenrario.mobile.helper.home.widget.AdsPageHintView;
import com.fenrario.mobile.helper.home.widget.GridView;
import com.fenrario.mobile.helper.home.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频：轮播图和影片网格，点击在 ThirdPlatformActivity 打开
 */
public class VideoFrag extends BaseFragment {
    /** The banner shows the first entries */
    private static final int BANNER_COUNT = 5;

    /**
     * Banner child i is always the poster of videos i, so a banner index also indexes videos.
     */
    private ViewFlipper banner;
    private AdsPageHintView bannerDots;
    /**
     * The anonymous adapter reads videos directly, so it needs only a notifyDataSetChanged after
     * the list changes.
     */
    private BaseAdapter gridAdapter;
    /**
     * Touched only on the UI thread: the background load builds its own list and hands it over.
     */
    private List<MediaItem> videos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_video, container, false);
        banner = (ViewFlipper) view.findViewById(R.id.banner);
        bannerDots = (AdsPageHintView) view.findViewById(R.id.banner_dots);
        // The dots follow the banner's current child, and a tap on a slide opens the same index as
        // the grid would.
        banner.setOnChildChangListener(new ViewFlipper.OnChildChangeListener() {
            @Override
            public void onChildChanged(int index) {
                bannerDots.setSelectedPosition(index);
            }

            @Override
            public void onChildClick(int index) {
                openVideo(index);
            }
        });

        GridView grid = (GridView) view.findViewById(R.id.grid_video);
        gridAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return videos.size();
            }

            @Override
            public Object getItem(int position) {
                return videos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, so every field is set again for each position.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
                }
                MediaItem item = videos.get(position);
                ((TextView) convertView.findViewById(R.id.txt_video_name)).setText(item.title);
                ((TextView) convertView.findViewById(R.id.txt_video_score)).setText(String.valueOf(item.rating));
                // Glide loads the poster asynchronously; with a reused view the new load takes
                // over the ImageView.
                Glide.with(parent.getContext()).load(item.poster).into((ImageView) convertView.findViewById(R.id.img_poster));
                return convertView;
            }
        };
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openVideo(position);
            }
        });

        Analytics.logEvent(AppContext.getContext(), "key_phone_home_page", "视频");
        loadVideos();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // reloaded only if the earlier load found nothing
            if (videos.isEmpty())
                loadVideos();
            Analytics.logEvent(AppContext.getContext(), "key_phone_home_page", "视频");
        }
    }

    private void loadVideos() {
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                JSONArray json = PluginManager.getInstance().getVideoList();
                final List<MediaItem> list = new ArrayList<>();
                // A null result from getVideoList gives an empty list, and non-object array
                // entries are skipped.
                for (int i = 0; json != null && i < json.length(); i++) {
                    JSONObject entry = json.optJSONObject(i);
                    if (entry != null) {
                        MediaItem item = new MediaItem();
                        item.title = entry.optString("title");
                        item.poster = entry.optString("poster");
                        // A missing or non-numeric score shows as 0.
                        item.rating = (float) entry.optDouble("score", 0);
                        item.url = entry.optString("url");
                        list.add(item);
                    }
                }
                // Views may only be changed on the UI thread, so the result is posted there.
                HttpExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showVideos(list);
                    }
                });
            }
        });
    }

    private void showVideos(List<MediaItem> list) {
        // The list is replaced rather than added to, so a reload never duplicates entries.
        videos.clear();
        videos.addAll(list);
        gridAdapter.notifyDataSetChanged();
        // Old slides are removed first; the banner always has min(size, BANNER_COUNT) children.
        // For example, 3 videos give 3 slides and 12 give 5.
        banner.removeAllViews();
        for (int i = 0; i < videos.size() && i < BANNER_COUNT; i++) {
            ImageView poster = new ImageView(banner.getContext());
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(banner.getContext()).load(videos.get(i).poster).into(poster);
            banner.addView(poster);
        }
        // The dot count is taken from the banner after it is rebuilt, so the dots always match the
        // slides.
        bannerDots.setMaxPoints(banner.getChildCount());
    }

    private void openVideo(int index) {
        // The bounds check keeps a stale index from a cleared or shorter list from opening
        // anything.
        if (index >= 0 && index < videos.size()) {
            Intent intent = new Intent(getActivity(), ThirdPlatformActivity.class);
            intent.putExtra(ThirdPlatformActivity.SOURCE_URL, videos.get(index).url);
            startActivity(intent);
        }
    }
}
