/*
 * Shows a scan animation from an inflated layout: a ripple and a rotating pointer while scanning,
 * and a scan button in their place once stopped. The scanning flag starts true because each
 * constructor inflates the layout and starts the animation at once. startScan and stopScan check
 * that flag, so each acts only when the state changes. setIsSuccess picks the button's
 * pressed-state icon for success or failure.
 */
package com.fenrario.mobile.helper.remote.connect.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.common.dev.autofitviews.FrameLayout;
import com.common.dev.drawable.PressedDrawables;
import com.fenrario.mobile.helper.R;

/**
 * 扫描动画相关
 */
public class ScanRadarView extends FrameLayout {

    private Button scanButton;

    private ImageView pointer;

    private RippleView ripple;

    /**
     * 扫描失败时的图标
     */
    private Drawable failIcon;

    /**
     * 连接成功时的图标
     */
    private Drawable connectedIcon;

    /**
     * 防止重复开始
     */
    public boolean scanning = true;

    public ScanRadarView(Context context) {
        super(context);
        initViews();
    }

    public ScanRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ScanRadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * 初始化
     */
    private void initViews() {

        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_scan_radar, this, false);
        addView(v);
        scanButton = (Button) v.findViewById(R.id.btn_scan);
        pointer = (ImageView) v.findViewById(R.id.img_pointer);
        // Looked up on this view rather than on v, which still finds it because v has just been
        // added. If no view has this id, ripple stays null and the animation methods do nothing.
        ripple = (RippleView) findViewById(R.id.content);
        failIcon = PressedDrawables.createPressedSelector(R.mipmap.btn_saomiao_shibai_nor, R.mipmap.btn_saomiao_shibai_sel);
        connectedIcon = PressedDrawables.createPressedSelector(R.mipmap.btn_saomiao_lianjie_nor, R.mipmap.btn_saomiao_lianjie_sel);
        startScanAnimation();
    }

    public void startScan() {
        if (!scanning) {
            scanning = true;
            startScanAnimation();
        }
    }

    /**
     * 开始动画
     */
    private void startScanAnimation() {

        // Pointer and button are touched only inside this check, so a layout without the ripple
        // never reaches them.
        if (ripple != null) {
            ripple.start();
            Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.radar_rotate);
            pointer.setAnimation(rotateAnimation);
            pointer.setVisibility(VISIBLE);
            scanButton.setVisibility(INVISIBLE);
        }
    }


    /**
     * 设置扫描成功与否
     */
    public void setIsSuccess(boolean isSuccess) {
        // Only the button background changes; this neither stops the scan nor shows the button.
        scanButton.setBackgroundDrawable(isSuccess ? connectedIcon : failIcon);
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        if (scanning) {
            // Cleared before the ripple check, so startScan can run again even when no ripple was
            // found.
            scanning = false;
            if (ripple != null) {
                ripple.stop();
                pointer.clearAnimation();
                pointer.setVisibility(INVISIBLE);
                scanButton.setVisibility(VISIBLE);
            }
        }
    }

}
