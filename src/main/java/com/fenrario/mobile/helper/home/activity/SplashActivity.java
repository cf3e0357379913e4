/*
 * Shows a fullscreen splash with a delayed fade-and-slide logo animation, then opens MainActivity
 * once the animation has ended and plugins are initialized, or after a 3000 ms cap.
 * initLogoAnimation builds the animation, schedules it to start 1000 ms later, and sets
 * animationEnded when it finishes. waitThenOpenMain polls that flag and PluginManager.initialized
 * on a TaskExecutor task. When the conditions allow, it calls openMainActivity, which starts
 * MainActivity and finishes the splash.
 */
package com.fenrario.mobile.helper.home.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.common.dev.base.AppContext;
import com.common.dev.http.HttpExecutor;
import com.common.dev.util.ScreenAdapter;
import com.common.dev.util.TaskExecutor;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.api.PrefsHelper;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.home.MainActivity;

/**
 * 启动页面
 * 
 */
public class SplashActivity extends BaseActivity {
    private ImageView logoView;
    private ImageView wordmarkView;
    private AnimatorSet animatorSet;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        initLogoAnimation();
        waitThenOpenMain();
    }

    /** 外链视频地址 */
    private String videoUrl = PrefsHelper.getStringOrEmpty(AppContext.getContext(), "videoUrl");

	private void initLogoAnimation() {
		logoView = (ImageView) findViewById(R.id.img_logo);
		wordmarkView = (ImageView) findViewById(R.id.img_wenzi);

        ObjectAnimator logoAlphaAnim = ObjectAnimator.ofFloat(logoView, "alpha", 0f, 1f);
        ObjectAnimator wordmarkAlphaAnim = ObjectAnimator.ofFloat(wordmarkView, "alpha", 0f, 1f);
        // Both images fade from 0 to 1 while moving on Y. The logo moves down from scaled 322 to
        // 392, a distance of 70. The wordmark moves up from scaled 676 to 636, a distance of 40.
        // The AnimatorSet's setDuration gives all four animations the same 1600 ms.
        ObjectAnimator logoTransYAnim = ObjectAnimator.ofFloat(logoView, "Y", ScreenAdapter.scaleInt(SplashActivity.this, 322), ScreenAdapter.scaleInt(SplashActivity.this, 392));
        ObjectAnimator wordmarkTransYAnim = ObjectAnimator.ofFloat(wordmarkView, "Y", ScreenAdapter.scaleInt(SplashActivity.this, 676), ScreenAdapter.scaleInt(SplashActivity.this, 636));
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(1600).playTogether(logoAlphaAnim, wordmarkAlphaAnim, logoTransYAnim, wordmarkTransYAnim);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animationEnded = true;
            }
        });

        // The views are made visible and the set is started 1000 ms after onCreate, so the
        // animation ends about 2600 ms in; the polling loop can't open the main screen before
        // then.
        HttpExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                logoView.setVisibility(View.VISIBLE);
                wordmarkView.setVisibility(View.VISIBLE);
                animatorSet.start();
            }
        }, 1000);
	}

    /** 动画是否结束 */
    private volatile boolean animationEnded;
    private void waitThenOpenMain() {
        final long startTime = System.currentTimeMillis();
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                // The loop spins until the animation has ended. It then opens the main screen at
                // once if plugins are initialized; otherwise it keeps looping until more than 3000
                // ms have passed since waitThenOpenMain was called. Example: the animation ends
                // near 2600 ms with plugins still loading, so the screen opens just after 3000 ms.
                // break is reached only after openMainActivity has been called.
                while (true) {
                    if (animationEnded) {
                        if (PluginManager.initialized) {
                            openMainActivity();
                        } else {
                            if (System.currentTimeMillis() - startTime > 3000) {
                                openMainActivity();
                            } else {
                                continue;
                            }
                        }
                        break;
                    }
                }
            }
        });
    }

    private void openMainActivity() {
        // The start and finish are handed to HttpExecutor.execute rather than run on the polling
        // thread.
        HttpExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
