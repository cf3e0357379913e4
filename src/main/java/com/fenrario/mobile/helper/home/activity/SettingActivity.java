/*
 * Shows a settings menu of three rows (device info, preferences, connection check) and opens the
 * same DetailSetActivity for each row, telling it which section to show through a title and a flag
 * extra. initViews fills each row's icon and label and routes all three row clicks to onClick,
 * which maps the tapped row's id to its title and DetailSetActivity flag.
 */
package com.fenrario.mobile.helper.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;

/**
 * 设置页面
 * 
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        UnitTopBar topBar = (UnitTopBar) findViewById(R.id.unit_top_bar);
        // Only the left icon click is overridden here, and it closes this screen.
        topBar.setTopBarClickListener(new TopBarClickAdapter() {
            @Override
            public void onLeftIconClick() {
                finish();
            }
        });

        // All three rows use the same child ids img_user and txt_user, so each lookup is scoped to
        // that row's RelativeLayout; a lookup on the whole activity would return only the first
        // match.
        RelativeLayout deviceInfoLayout = (RelativeLayout) findViewById(R.id.rl_device_info);
        ((ImageView) deviceInfoLayout.findViewById(R.id.img_user)).setImageResource(R.mipmap.ic_kqtp_sz_shebei);
        ((TextView) deviceInfoLayout.findViewById(R.id.txt_user)).setText("设备信息");
        deviceInfoLayout.setOnClickListener(this);


        RelativeLayout pianhaoLayout = (RelativeLayout) findViewById(R.id.rl_preference);
        ((ImageView) pianhaoLayout.findViewById(R.id.img_user)).setImageResource(R.mipmap.ic_kqtp_sz_pianhao);
        ((TextView) pianhaoLayout.findViewById(R.id.txt_user)).setText("偏好设置");
        pianhaoLayout.setOnClickListener(this);

        RelativeLayout lianjieLayout = (RelativeLayout) findViewById(R.id.rl_connect_test);
        ((ImageView) lianjieLayout.findViewById(R.id.img_user)).setImageResource(R.mipmap.ic_kqtp_sz_lianjie);
        ((TextView) lianjieLayout.findViewById(R.id.txt_user)).setText("连接检测");
        lianjieLayout.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String title = "";
        // The defaults cover the device row, which only sets its title and keeps FLAG_DEVICE. For
        // example, tapping the preference row gives title 偏好设置 and flag FLAG_SETTING.
        int flag = DetailSetActivity.FLAG_DEVICE;
        Intent intent = new Intent(this, DetailSetActivity.class);
        switch (id) {
            case R.id.rl_device_info:
                title = "设备信息";
                break;
            case R.id.rl_preference:
                title = "偏好设置";
                flag = DetailSetActivity.FLAG_SETTING;
                break;
            case R.id.rl_connect_test:
                title = "连接检测";
                flag = DetailSetActivity.FLAG_CHECK;
                break;
        }
        // DetailSetActivity has to read these values under the keys title and flag.
        intent.putExtra("title", title);
        intent.putExtra("flag", flag);
        startActivity(intent);
    }
}
