/*
 * Turns the screen into a remote control for another device, with a key tab (a d-pad view plus
 * menu, back and volume buttons) and a touch tab (a pad where a tap sends the center key and a
 * swipe sends a direction key). Every input becomes an Android key code and goes through
 * sendKeyCode, which vibrates and forwards the key to PluginManager or RemoteControl. A listener
 * on RemoteControl receives play info and shows the title, the time text and a seek bar for 3 s
 * after each report. Dragging the seek bar sends a new position. A Handler carries the 3 s timers,
 * and the seeking flag and duration are shared by the seek bar and the play-info listener.
 */
package com.fenrario.mobile.helper.remote.control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.common.dev.analytics.Analytics;
import com.common.dev.autofitviews.TextView;
import com.common.dev.base.AppContext;
import com.common.dev.drawable.PressedDrawables;
import com.common.dev.http.HttpExecutor;
import com.common.dev.callback.DefaultCallback;
import com.common.dev.callback.RemoteControl;
import com.common.dev.data.model.PlayInfo;
import com.common.dev.data.model.PlayPosition;
import com.common.dev.util.Logger;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.api.PrefsHelper;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.home.activity.ThirdPlatformActivity;
import com.fenrario.mobile.helper.home.util.ConnectGuard;
import com.fenrario.mobile.helper.remote.connect.ConnectActivity;
import com.fenrario.mobile.helper.remote.control.view.DpadClickListener;
import com.fenrario.mobile.helper.remote.control.view.DpadItem;
import com.fenrario.mobile.helper.remote.control.view.DpadView;
import com.fenrario.mobile.helper.widget.TopBarClickAdapter;
import com.fenrario.mobile.helper.widget.UnitTopBar;

import java.util.HashMap;
import java.util.Map;

public class ControlActivity extends BaseActivity
{
    private static final String TAG = ControlActivity.class.getSimpleName();

    private DpadView dpadView = null;

    private UnitTopBar topBar = null;

    private SeekBar seekBar = null;

    private View touchPadLayout = null;

    private Button menuButton;

    private Button volumeDownButton;

    private Button volumeUpButton;

    private Button backButton;

    private View leftArrow = null;

    private View upArrow = null;

    private View rightArrow = null;

    private View downArrow = null;

    /**
     * Where the current touch went down on the pad. Moves are measured from here: 10 px leaves the
     * tap state and 100 px picks a swipe direction.
     */
    private float touchDownX;

    private float touchDownY;

    private Vibrator vibrator;

    private  Handler handler = null;

    /** Registered with RemoteControl in initViews, removed in onDestroy */
    private DefaultCallback playListener;

    /**
     * True while the d-pad view is the input shown. setInputMode compares against it, so choosing
     * the tab already active changes nothing.
     */
    private boolean keyMode = true;

    private TextView keyTab;
    private View keyUnderline;

    private TextView touchTab;
    private View touchUnderline;
    private TextView videoTitleText;
    private TextView progressText;

    /**
     * Set while the user drags the seek bar, and for 3 s after the release. It suppresses
     * updates from incoming play info.
     */
    private boolean seeking = false;

    /**
     * State of the current touch-pad gesture: DIRECTION_OK for a tap, DIRECTION_INVALID once the
     * finger has drifted, or one of four directions once a swipe is recognized. handleTouchUp
     * sends whatever it holds when the finger lifts.
     */
    private int gestureDirection = DIRECTION_OK;

    /**
     * Last duration from play info, in the unit formatTime treats as milliseconds. It stays 0
     * until the first report, so any seek before then targets 0.
     */
    private long duration = 0;

    /**
     * Seek bar progress from the last user drag, read as a percentage of duration.
     */
    private long seekPosition = 0;

    /**
     * When true, sendKeyCode offers each key to PluginManager before RemoteControl.
     */
    public static boolean sendKeysThroughPlugin = false;

    private DpadClickListener dpadClickListener = new DpadClickListener()
    {
        @Override
        public void onItemClicked(DpadItem item)
        {
            // The icon index is used directly as a DIRECTION_ constant: 0 sends down, 1 left, 2
            // up, 3 right and 4 the center key, and any other index sends nothing.
            sendDirection(item.getIconIndex());
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);
        initViews();
    }

    private void initViews()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // True only between the start and stop of a user drag, so setProgress calls made for
            // incoming play info never overwrite seekPosition.
            private boolean tracking = false;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Releasing the thumb sends the chosen position to the remote player. seeking
                // stays set until MSG_CHANGE_SEEK fires 3 s later, so incoming play info cannot
                // move the thumb back in between.
                tracking = false;
                handler.sendEmptyMessageDelayed(MSG_CHANGE_SEEK, 3000);
                sendSeekPosition();
                Logger.debug("sean", "onStopTrackingTouch = ");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // seeking holds for the whole drag, however long the thumb is held
                tracking = true;
                seeking = true;
                // Cancels a pending clear left by an earlier release, which would otherwise turn
                // seeking off in the middle of this drag.
                handler.removeMessages(MSG_CHANGE_SEEK);
                Logger.debug("sean", "onStartTrackingTouch = ");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (tracking)
                {
                        seekPosition = progress;
                        // Shows the target time while dragging, e.g. progress 25 with duration
                        // 120000 gives 30000, printed as 00:00:30/00:02:00.
                        progressText.setText(formatTime((long) (seekPosition / 100f * duration)) + "/" + formatTime(duration));
                }
                Logger.debug("sean", "onProgressChanged = " + progress);
            }
        });

        topBar = (UnitTopBar) findViewById(R.id.unit_top_bar);
        topBar.setTopBarClickListener(new TopBarClickAdapter()
        {
            @Override
            public void onLeftIconClick()
            {
                finish();
            }

            @Override
            public void onRightIconClick()
            {
                startActivity(new Intent(ControlActivity.this, ConnectActivity.class));
            }
        });

        keyUnderline = findViewById(R.id.key_under_line);
        touchUnderline = findViewById(R.id.touch_under_line);

        keyTab = (TextView) findViewById(R.id.btn_key);
        touchTab = (TextView) findViewById(R.id.btn_touch);

        keyTab.setOnClickListener(clickListener);
        touchTab.setOnClickListener(clickListener);

        dpadView = (DpadView) findViewById(R.id.dpad_view);
        dpadView.setOnDpadClick(dpadClickListener);

        touchPadLayout = findViewById(R.id.layout_touchpad);
        // Returning true for every event, ACTION_DOWN included, keeps the pad receiving the rest
        // of each gesture.
        touchPadLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Logger.debug("sean", "onTouch = " + event.getAction());
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        // Each touch starts as a tap, which drops the state left by the previous
                        // gesture.
                        gestureDirection = DIRECTION_OK;
                        break;
                    case MotionEvent.ACTION_UP:
                        handleTouchUp();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move leaves the tap state after drifting at least 10 px on either
                        // axis. Until then, lifting the finger still sends the center key.
                        if (gestureDirection == DIRECTION_OK
                                && (Math.abs(event.getX() - touchDownX) >= 10f
                                || Math.abs(event.getY() - touchDownY) >= 10f))
                        {
                            gestureDirection = DIRECTION_INVALID;
                        }
                        // Only the INVALID state is refined. Once detectSwipe picks a direction it
                        // stays fixed until the finger lifts, so the first axis to pass 100 px
                        // wins.
                        if (gestureDirection == DIRECTION_INVALID)
                        {
                            // 阔以检测手势了
                            detectSwipe(event);
                        }
                        break;
                }
                return true;
            }
        });

        // Each arrow is stored in directionViews under its direction so that handleTouchUp can
        // flash it after a swipe.
        leftArrow = bindDirectionView(R.id.touch_left_arrow, DIRECTION_LEFT, R.mipmap.ic_yaokongqi_left_sel,
                R.mipmap.ic_yaokongqi_left_nor);
        upArrow = bindDirectionView(R.id.touch_up_arrow, DIRECTION_UP, R.mipmap.ic_yaokongqi_up_sel,
                R.mipmap.ic_yaokongqi_up_nor);
        rightArrow = bindDirectionView(R.id.touch_right_arrow, DIRECTION_RIGHT, R.mipmap.ic_yaokongqi_right_sel,
                R.mipmap.ic_yaokongqi_right_nor);
        downArrow = bindDirectionView(R.id.touch_down_arrow, DIRECTION_DOWN, R.mipmap.ic_yaokongqi_down_sel,
                R.mipmap.ic_yaokongqi_down_nor);

        backButton = bindButton(R.id.btn_back, R.mipmap.btn_yaokongqi_fanhui_sel, R.mipmap.btn_yaokongqi_fanhui_nor);
        menuButton = bindButton(R.id.btn_menu, R.mipmap.btn_yaokongqi_caidan_sel, R.mipmap.btn_yaokongqi_caidan_nor);
        volumeDownButton = bindButton(R.id.btn_voice_down, R.mipmap.btn_yaokongqi_yinliangjian_sel, R.mipmap.btn_yaokongqi_yinliangjian_nor);
        volumeUpButton = bindButton(R.id.btn_voice_up, R.mipmap.btn_yaokongqi_yinliangjia_sel, R.mipmap.btn_yaokongqi_yinliangjia_nor);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        RemoteControl.getInstance().addListener(playListener = new DefaultCallback()
        {
            // Last title and position shown; each text is rewritten only when its value changes.
            private String lastTitle = null;

            private long lastPosition = 0;

            @Override
            public void onInfoChanged(final PlayInfo info)
            {
                // Reports are dropped unless isResume is set, and the view work is posted through
                // HttpExecutor.post instead of being done inside the callback.
                if (isResume)
                {
                    HttpExecutor.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (info != null)
                            {
                                if (!seeking)
                                {
                                    // Percent played, computed in long before the cast: position
                                    // 30000 of duration 120000 gives 25. A zero duration gives 0
                                    // instead of dividing by zero, and Math.max clamps a negative
                                    // result to 0.
                                    int percent = (int) (0L == info.duration ? 0 : (100 * info.position / info.duration));
                                    seekBar.setProgress(Math.max(0, percent));
                                    if (!TextUtils.equals(info.title, lastTitle))
                                    {
                                        videoTitleText.setText("正在播放:" + info.title);
                                        lastTitle = info.title;
                                    }

                                    if (lastPosition != info.position)
                                    {
                                        progressText.setText(formatTime(info.position) + "/" + formatTime(info.duration));
                                        lastPosition = info.position;
                                    }
                                }
                                // duration is refreshed even while seeking, so sendSeekPosition
                                // converts the dragged percentage with the latest value.
                                duration = info.duration;

                                setPlayInfoVisible(true);

                                // Each report restarts the 3 s timer, so the info stays visible
                                // while reports keep arriving and hides 3 s after the last one.
                                handler.removeMessages(MSG_HIDE_STATUS);
                                handler.sendEmptyMessageDelayed(MSG_HIDE_STATUS, 3000);
                            }
                        }
                    });
                }
            }
        });

        videoTitleText = (TextView) findViewById(R.id.txt_video_title);
        progressText = (TextView) findViewById(R.id.txt_progress);

        // MSG_HIDE_STATUS hides the play info and MSG_CHANGE_SEEK ends the seeking hold. Both are
        // queued with a 3 s delay.
        handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_HIDE_STATUS:
                        setPlayInfoVisible(false);
                        break;
                    case MSG_CHANGE_SEEK:
                        seeking = false;
                        break;
                }
                return false;
            }
        });

        registerConnectReceiver();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        updateConnectIcon();

        ThirdPlatformActivity.hadOpenControlActivity = true;

        Analytics.logEvent(AppContext.getContext(), "key_phone_control_page");
    }

    @Override
    protected void onDestroy()
    {
        // Removes the same instance added in initViews, so RemoteControl stops calling into this
        // activity after it is destroyed.
        RemoteControl.getInstance().removeListener(playListener);
        super.onDestroy();
    }

    @Override
    public void onCommonBroadcast(Intent intent)
    {
        super.onCommonBroadcast(intent);
        if (intent == null)
        {
            return;
        }
        // Only the connection-change action refreshes the icon. Other actions reach just the
        // superclass.
        if (TextUtils.equals("com.fenrario.mobile.helper.CONNECT_CHANGE", intent.getAction()))
        {
            updateConnectIcon();
        }
    }

    private void updateConnectIcon()
    {
        // topBar is null until initViews has run, and in that case no icon is set.
        if (topBar != null)
        {
            topBar.setRightIcon(getResources().getDrawable((RemoteControl.getInstance().isConnected() ?
                    R.mipmap.ic_h_lianjie : R.mipmap.ic_h_duankai)));
        }
    }

    /**
     * Converts the dragged percentage back to a position in duration's unit: seekPosition 50 with
     * duration 600000 sends 300000, with the type field set to 3.
     */
    private void sendSeekPosition()
    {
        PlayPosition pp = new PlayPosition();
        pp.type = 3;
        pp.position = (long) (seekPosition / 100f * duration);
        RemoteControl.getInstance().sendPlayControl(pp);
    }

    /**
     * Formats milliseconds as hh:mm:ss and shows negative input as 00:00:00. For 3725000 that is
     * 3725 s, 62 minutes and 1 hour, and 62 % 60 leaves 2 minutes, so the result is 01:02:05.
     * Hours do not wrap, so 100 hours prints as 100:00:00.
     */
    private String formatTime(long duration)
    {
        long time = duration < 0 ? 0 : duration;
        time /= 1000;
        long minute = time / 60;
        long hour = minute / 60;
        long second = time % 60;
        minute %= 60;
        return String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
    }


    /**
     * After a swipe, shows the matching arrow as pressed for 200 ms and sends its key. After a
     * tap, sends the center key. A drift that never reached 100 px leaves DIRECTION_INVALID, which
     * finds no arrow and sends nothing.
     */
    private void handleTouchUp()
    {
        if (DIRECTION_OK != gestureDirection)
        {
            View v = directionViews.get(gestureDirection);
            if (null != v)
            {
                v.setPressed(true);
                HttpExecutor.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        v.setPressed(false);
                    }
                }, 200);
            }
        }
        sendDirection(gestureDirection);
    }

    /**
     * INVISIBLE rather than GONE keeps the space reserved, so the layout does not shift when the
     * info hides.
     */
    private void setPlayInfoVisible(boolean show)
    {
        progressText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        videoTitleText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        seekBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Any value outside the five DIRECTION_ constants, DIRECTION_INVALID included, leaves
     * KEYCODE_UNKNOWN and nothing is sent.
     */
    private void sendDirection(int direction)
    {
        int keyCode = KeyEvent.KEYCODE_UNKNOWN;
        switch (direction)
        {
            case DIRECTION_UP:
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case DIRECTION_RIGHT:
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case DIRECTION_DOWN:
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case DIRECTION_LEFT:
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case DIRECTION_OK:
                keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
                break;
        }
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN)
        {
            sendKeyCode(keyCode);
        }
    }

    /**
     * Differences are down minus current, so a positive x means the finger moved left and a
     * positive y means it moved up. The larger axis decides, ties go to vertical, and a direction
     * is set only past 100 px. For example, a touch down at (300, 400) that is now at (180, 420)
     * gives x = 120 and y = -20, so LEFT.
     */
    void detectSwipe(MotionEvent me)
    {
        float x = touchDownX - me.getX();
        float y = touchDownY - me.getY();
        if (Math.abs(x) > Math.abs(y))
        {
            // 水平方向
            if (x > 100)
            {
                // 向左
                gestureDirection = DIRECTION_LEFT;
            }
            else if (x < -100)
            {
                // 向右
                gestureDirection = DIRECTION_RIGHT;
            }
        }
        else
        {
            // 垂直方向
            if (y > 100)
            {
                //向上
                gestureDirection = DIRECTION_UP;
            }
            else if (y < -100)
            {
                //向下
                gestureDirection = DIRECTION_DOWN;
            }
        }
    }

    /**
     * Shared by the four bound buttons and the two tabs. Buttons map to a key code, and tabs only
     * switch the input mode.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int keyCode = KeyEvent.KEYCODE_UNKNOWN;
            switch (v.getId())
            {
                case R.id.btn_menu:
                    keyCode = KeyEvent.KEYCODE_MENU;
                    break;
                case R.id.btn_voice_up:
                    keyCode = KeyEvent.KEYCODE_VOLUME_UP;
                    break;
                case R.id.btn_voice_down:
                    keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
                    break;
                case R.id.btn_back:
                    keyCode = KeyEvent.KEYCODE_BACK;
                    break;
                case R.id.btn_key:
                    setInputMode(true);
                    break;
                case R.id.btn_touch:
                    setInputMode(false);
                    break;
            }
            // The tab buttons leave keyCode at KEYCODE_UNKNOWN, which sendKeyCode ignores, so
            // switching modes sends no key.
            sendKeyCode(keyCode);
        }
    };

    /**
     * Gives the button a pressed-state background built from the two drawable ids and routes its
     * clicks to clickListener.
     */
    private Button bindButton(int id, int deselId, int selectedId)
    {
        final Button btn = (Button) findViewById(id);
        btn.setBackgroundDrawable(PressedDrawables.createPressedSelector(deselId, selectedId));
        btn.setOnClickListener(clickListener);
        return btn;
    }

    /**
     * Shows one input surface with its tab underline and hides the other.
     */
    private void setInputMode(boolean useKeyPad)
    {
        if (keyMode != useKeyPad)
        {
            if (useKeyPad)
            {
                dpadView.setVisibility(View.VISIBLE);
                touchPadLayout.setVisibility(View.INVISIBLE);

                keyUnderline.setVisibility(View.VISIBLE);
                touchUnderline.setVisibility(View.INVISIBLE);
            }
            else
            {
                dpadView.setVisibility(View.INVISIBLE);
                touchPadLayout.setVisibility(View.VISIBLE);

                touchUnderline.setVisibility(View.VISIBLE);
                keyUnderline.setVisibility(View.INVISIBLE);
            }
            keyMode = useKeyPad;
        }
    }

    private Map<Integer, View> directionViews = new HashMap<Integer, View>();

    private View bindDirectionView(int id, int direction, int deselId, int selectedId)
    {
        final View view = findViewById(id);
        directionViews.put(direction, view);
        view.setBackgroundDrawable(PressedDrawables.createPressedSelector(deselId, selectedId));
        return view;
    }

    /**
     * Hardware volume keys are forwarded on key down and consumed, so the default dispatch never
     * sees those events. Their key-up events and all other keys go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    sendKeyCode(event.getKeyCode());
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Vibrates for 100 ms when the open_vibrate preference is on (default true), before the
     * connection check and regardless of it. The key is sent only when ConnectGuard.checkConnected
     * returns true.
     */
    private void sendKeyCode(int keyCode)
    {
        if (KeyEvent.KEYCODE_UNKNOWN != keyCode)
        {
            if(PrefsHelper.getBoolean(this, "open_vibrate", true)){
                vibrator.vibrate(100);
            }

            if (ConnectGuard.checkConnected(AppContext.getContext()))
            {
                // With sendKeysThroughPlugin set, PluginManager is tried first, and RemoteControl
                // is used only when sendKey returns 0.
                if (!sendKeysThroughPlugin || (sendKeysThroughPlugin && PluginManager.getInstance().sendKey(keyCode) == 0))
                {
                    RemoteControl.getInstance().sendControl(keyCode);
                }
            }
        }
    }

    private static final int MSG_HIDE_STATUS = 0x100;

    private static final int MSG_CHANGE_SEEK = MSG_HIDE_STATUS + 1;

    // a swipe has started but its direction is not yet known
    private static final int DIRECTION_INVALID = -1;

    /**
     * The four direction values also serve as d-pad icon indices and as keys of directionViews.
     */
    private static final int DIRECTION_DOWN = 0;

    private static final int DIRECTION_LEFT = 1;

    private static final int DIRECTION_UP = 2;

    private static final int DIRECTION_RIGHT = 3;

    // also the state of a touch without a swipe, so a tap sends the center key
    private static final int DIRECTION_OK = 4;
}
