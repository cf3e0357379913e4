/*
 * Home screen activity: it shows the main layout and the connect guide, keeps the home fragment
 * from that layout, and refreshes it on every resume and on connection-change broadcasts received
 * while resumed. On its first creation in a process it looks for a conflicting installed package
 * and, if one is present, opens the system uninstall screen with a warning toast. Leaving by back
 * takes two presses within two seconds. One TouchListener can watch every touch event before
 * normal dispatch.
 */
package com.fenrario.mobile.helper.home;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Toast;

import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.base.MyApplication;
import com.fenrario.mobile.helper.home.frag.HomeBaseFrag;

public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    private Fragment currentFragment;
    private static boolean deviceChecked = false; // 只在首次启动时检查一次

    // Press back twice to exit
    private boolean exitPending = false;
    private Handler exitHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        showGuidePage("connect_btn", R.layout.home_connect_guide);

        currentFragment = getSupportFragmentManager().findFragmentById(R.id.home_base_frag);
        initBase();

        checkConflictingTvApp();

        ((MyApplication) getApplication()).startBackupOnce();
    }

    private void checkConflictingTvApp() {
        // The static flag limits this to once per process, so recreating the activity does not
        // prompt again.
        if (!deviceChecked) {
            deviceChecked = true;
            PackageInfo packageInfo = null;
            try {
                // An absent package throws, which leaves packageInfo null, so nothing is shown.
                packageInfo = getApplicationContext().getPackageManager().getPackageInfo("com.love.tuidan", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (packageInfo != null) {
                Intent intent = new Intent();
                // ACTION_DELETE with a package: URI opens the system uninstall confirmation, and
                // the removal is left to the user.
                intent.setAction(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:com.love.tuidan"));
                startActivity(intent);
                ToastHelper.makeText(this, "手机端和TV端不能同时存在，否则会导致连接失败").show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also catches up on connection changes broadcast while paused, which
        // onCommonBroadcast ignores.
        refreshHomeFrag();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the home fragment, whatever the request code.
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCommonBroadcast(Intent intent) {
        super.onCommonBroadcast(intent);
        if (intent != null) {
            if (TextUtils.equals("com.fenrario.mobile.helper.CONNECT_CHANGE", intent.getAction())) {
                if (currentFragment != null && isResume
                        && currentFragment instanceof HomeBaseFrag) {
                    refreshHomeFrag();
                }
            }
        }
    }

    private void refreshHomeFrag() {
        if (currentFragment instanceof HomeBaseFrag) {
            ((HomeBaseFrag) currentFragment).updateTipVisible();
            ((HomeBaseFrag) currentFragment).refreshLeftIcon();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Example: presses at 0 ms and 1500 ms exit; with presses at 0 ms and 2500 ms the posted
        // reset has already cleared exitPending, so the toast shows again.
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            exitHandler.removeCallbacksAndMessages(null);
            exitHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
            Toast.makeText(this, R.string.exit_soft, Toast.LENGTH_SHORT).show();
        }
    }

    public void showControl() {
        showControl(this);
    }

    public interface TouchListener {
        void onTouch(MotionEvent ev);
    }

    private TouchListener touchListener;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener only observes, and the return value always comes from normal dispatch.
        if (touchListener != null) {
            touchListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only one listener is held, and setting another replaces it.
     */
    public void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    public void clearTouchListener() {
        this.touchListener = null;
    }
}
