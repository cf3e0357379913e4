/*
 * Hosts the home screen's four tabs as child fragments inside R.id.home_content, under a top bar
 * and above a connection tip. onActivityCreated shows the video tab, and onTabSelected maps each
 * BottomNavigation tab to a fragment class name that it passes to switchTab. switchTab looks
 * children up with the class name as tag, so each tab is created once and later only hidden and
 * shown again. The top bar icons open the connect and search screens, and the tip opens help or
 * connect depending on whether a target is known.
 */
package com.fenrario.mobile.helper.home.frag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.dev.analytics.Analytics;
import com.common.dev.base.AppContext;
import com.common.dev.callback.RemoteControl;
import com.common.dev.util.AppBootstrap;
import com.common.dev.util.Logger;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.base.BaseFragment;
import com.fenrario.mobile.helper.home.activity.SearchActivity;
import com.fenrario.mobile.helper.home.widget.BottomNavigation;
import com.fenrario.mobile.helper.remote.HelpActivity;
import com.fenrario.mobile.helper.remote.connect.ConnectActivity;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;

/**
 * 首页底部Tab Fragment，包括 视频 直播 下载 我的
 */
public class HomeBaseFrag extends BaseFragment implements BottomNavigation.OnNavigationClickListener {
    private final static String TAG = HomeBaseFrag.class.getSimpleName();

    private BottomNavigation bottomNav;
    private UnitTopBar topBar;
    private TextView tipText;

    /**
     * Given to every tab fragment when it is instantiated; set in onActivityCreated before the
     * first switchTab and never null after that.
     */
    private Bundle arguments;

    private Fragment videoFrag;
    private Fragment liveFrag;
    private Fragment downFrag;
    private Fragment userFrag;
    //当前显示的Fragment
    private Fragment currentFrag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_home_base, container, false);
        bottomNav = (BottomNavigation) view.findViewById(R.id.home_navi);
        tipText = (TextView)view.findViewById(R.id.bottom_tip);
        bottomNav.setOnNavigationClickListener(this);

        topBar = (UnitTopBar) view.findViewById(R.id.unit_top_bar);
        topBar.setTopBarClickListener(
                new TopBarClickAdapter() {
                    @Override
                    public void onLeftIconClick() {
                        startActivity(new Intent(AppContext.getContext(), ConnectActivity.class));

                        Analytics.logEvent(AppContext.getContext(), "key_phone_home_click", "连接");
                    }

                    @Override
                    public void onRightIconClick() {

                        startActivity(new Intent(AppContext.getContext(), SearchActivity.class));

                        Analytics.logEvent(AppContext.getContext(), "key_phone_home_click", "搜索");
                    }
                }
        );

        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A known target leads to help; no target leads to the connect screen.
                if(RemoteControl.getInstance().hasTarget()) {
                    startActivity(new Intent(AppContext.getContext(), HelpActivity.class));

                    Analytics.logEvent(AppContext.getContext(), "key_phone_home_click", "帮助");
                } else {
                    startActivity(new Intent(AppContext.getContext(), ConnectActivity.class));

                    Analytics.logEvent(AppContext.getContext(), "key_phone_home_click", "连接");
                }
            }
        });

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The tip is refreshed only when this fragment becomes visible.
        if (!hidden) {
            updateTipVisible();
        }
    }

    /**
     * 刷新连接/断开状态图标
     */
    public void refreshLeftIcon() {
        //刷新TopBar状态显示
        if (topBar != null) {
            // topBar is null before onCreateView, and the check skips the update then. The icon
            // shows connected or disconnected from RemoteControl's current state.
            topBar.setLeftIcon(getResources().getDrawable(RemoteControl.getInstance().isConnected()
                    ? R.mipmap.ic_h_lianjie : R.mipmap.ic_h_duankai));
        }
    }

    /**
     * Needs tipText, so it must run after onCreateView.
     */
    public void updateTipVisible() {
        boolean isConnect = RemoteControl.getInstance().isConnected();
        boolean hasConnectHistory = RemoteControl.getInstance().hasTarget();

        Logger.debug("jorin", "updateHomeTipVisible  isConnect = " + isConnect);
        // INVISIBLE keeps the tip's layout space while connected.
        tipText.setVisibility(isConnect ? View.INVISIBLE : View.VISIBLE);
        // The text depends on hasTarget, not on the connection, so a known but unconnected target
        // gets the first message.
        tipText.setText(hasConnectHistory ?
            "未安装电视端，点击查看安装教程" : "未连接设备，点击连接设备");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // arguments must be set before switchTab, which passes them to new tab fragments.
        arguments = getArguments();

        if (arguments == null) {
            arguments = new Bundle();
        }

        super.onActivityCreated(savedInstanceState);

        // The video tab is shown first.
        switchTab(this.videoFrag, VideoFrag.class.getName(), AppBootstrap.getString(R.string.home_tab_video));
    }

    /**
     * 切换当前显示的Fragment
     *
     * @param frag      - 对应的Fragment
     * @param fragTAG   - Fragment的Tag（类名）
     * @param fragTitle - 该Fragment应显示的Title
     * @return 当前显示的Fragment，失败时为null
     */
    private Fragment switchTab(Fragment frag, String fragTAG, String fragTitle) {
        // Returns the existing child with tag fragTAG or creates one, hides whatever is shown and
        // shows or adds the target, then records it in currentFrag. Selecting the tab already
        // shown returns early without a commit.
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            Fragment tabFrag = getChildFragmentManager().findFragmentByTag(fragTAG);
            if (tabFrag == null) {//Fragment尚未加载
                tabFrag = Fragment.instantiate(getActivity(), fragTAG, arguments);
            }

            if (tabFrag == currentFrag) {//切换的是已经显示的fragment
                return tabFrag;
            }

            //隐藏当前显示页
            if (currentFrag != null) {
                ft.hide(currentFrag);
            } else {
                // After a recreation the tabs come back restored, the one shown last among them
                for (Fragment restored : getChildFragmentManager().getFragments()) {
                    if (restored != tabFrag) {
                        ft.hide(restored);
                    }
                }
            }

            //显示已隐藏的页面&添加Fragment
            if (tabFrag.isAdded()) {
                ft.show(tabFrag);
            } else {
                ft.add(R.id.home_content, tabFrag, fragTAG);
            }

            // Allows the commit after state was saved, where commit would throw
            // IllegalStateException; such a change may be lost on restore.
            ft.commitAllowingStateLoss();

            currentFrag = tabFrag;//当前显示的是新的fragment

            return tabFrag;
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Reached only after an exception; callers ignore the return value.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTabSelected(BottomNavigation.Tab tab) {
        if (tab.value == BottomNavigation.Tab.VIDEO.value) {//视频
            switchTab(this.videoFrag, VideoFrag.class.getName(), AppBootstrap.getString(R.string.home_tab_video));
            // The title is set even if switchTab returned null.
            topBar.setTitle(AppBootstrap.getString(R.string.home_tab_video));
        } else if (tab.value == BottomNavigation.Tab.LIVE.value) {
            switchTab(this.liveFrag, LiveFrag.class.getName(), AppBootstrap.getString(R.string.home_tab_live));
            topBar.setTitle(AppBootstrap.getString(R.string.home_tab_live));
        } else if (tab.value == BottomNavigation.Tab.DOWN.value) {//应用
            switchTab(this.downFrag, DownLoadFrag.class.getName(), AppBootstrap.getString(R.string.home_tab_down));
            topBar.setTitle(AppBootstrap.getString(R.string.home_tab_down));
        } else if (tab.value == BottomNavigation.Tab.USER.value) {//我的
            switchTab(this.userFrag, UserFrag.class.getName(), AppBootstrap.getString(R.string.home_tab_user));
            topBar.setTitle(AppBootstrap.getString(R.string.home_tab_user));
        }
    }
}
