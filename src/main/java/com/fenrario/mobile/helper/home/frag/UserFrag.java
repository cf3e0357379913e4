/*
 * "Me" tab that opens watch history, network disk, settings or help when a row is tapped. Each
 * row's intent is built once, when the view is created. The help URL is therefore read from
 * PluginManager at that moment and not again on each tap. A page-view event is logged on creation
 * and each time the fragment is shown again.
 */
package com.fenrario.mobile.helper.home.frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.dev.analytics.Analytics;
import com.common.dev.base.AppContext;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.base.BaseFragment;
import com.fenrario.mobile.helper.home.activity.CommonWebActivity;
import com.fenrario.mobile.helper.home.activity.NetWorkDiskActivity;
import com.fenrario.mobile.helper.home.activity.RecordActivity;
import com.fenrario.mobile.helper.home.activity.SettingActivity;

/**
 * 我的：观看记录、网盘、设置、帮助
 */
public class UserFrag extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_user, container, false);
        // The "title" extra is passed only to the record and disk screens; the settings intent
        // carries none.
        bindRow(view, R.id.row_record, new Intent(getActivity(), RecordActivity.class).putExtra("title", "观看记录"));
        bindRow(view, R.id.row_disk, new Intent(getActivity(), NetWorkDiskActivity.class).putExtra("title", "网盘"));
        bindRow(view, R.id.row_setting, new Intent(getActivity(), SettingActivity.class));
        bindRow(view, R.id.row_help, new Intent(getActivity(), CommonWebActivity.class)
                .putExtra(CommonWebActivity.EXTRA_URL, PluginManager.getInstance().getHelpUrl()));
        Analytics.logEvent(AppContext.getContext(), "key_phone_home_page", "我的");
        return view;
    }

    /**
     * The intent is captured, not rebuilt, so every tap starts an activity with the same extras.
     */
    private void bindRow(View root, int rowId, final Intent intent) {
        root.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    /**
     * Fragments shown and hidden in a host do not get new views, so this logs the return to the
     * tab.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Analytics.logEvent(AppContext.getContext(), "key_phone_home_page", "我的");
        }
    }
}
