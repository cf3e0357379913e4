/*
 * Runs background tasks driven by Handler messages whose what field is a task id. A start intent
 * carries "task", an optional "delay" and extras, and onStartCommand posts them as a message.
 * handleMessage builds a fresh task through createTask, hands it the message data and runs it on
 * the cached executor. If the task's interval is positive, it posts the same id again after that
 * interval. A connectivity receiver posts the upgrade task (id 3) when the network comes up and
 * clears every pending message when it goes down. Creation also posts id 3 once.
 */
package com.common.dev.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.common.dev.analytics.SyncTask;
import com.common.dev.http.NetListnerReceiver;
import com.common.dev.util.TaskExecutor;
import com.common.dev.weather.WeatherUpdateTask;

/**
 * 后台任务服务
 * 
 */
public class BackupService extends Service implements NetListnerReceiver.NetworkListener {

    private Handler handler;
    private NetListnerReceiver netReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // new Handler() binds to the looper of the creating thread, so messages are handled on the
        // main thread while the tasks run on executor threads.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int taskId = msg.what;
                Bundle data = msg.getData();

                // Each message creates a new task instance, so data collected in one run does not
                // carry into the next. Unknown ids give null and are dropped without rescheduling.
                BackgroundTask task = createTask(taskId);
                if (task != null) {
                    task.collectData(data);
                    TaskExecutor.executeCached(task);
                    // This re-post is what makes tasks repeat. For example, UpgradeTask's interval
                    // re-posts id 3 every four hours, and the re-post carries no data.
                    if (task.getIntervalMillis() > 0) {
                        sendTaskMessageDelayed(taskId, task.getIntervalMillis());
                    }
                }
            }
        };

        registerNetReceiver();

        startUpgradeTask();
    }

    private void registerNetReceiver() {
        netReceiver = new NetListnerReceiver(getApplicationContext(), this);
        registerReceiver(netReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetReceiver() {
        try {
            unregisterReceiver(netReceiver);
        } catch (Exception e) {
            // do nothing
        }
    }

    private void startUpgradeTask() {
        sendTaskNow(3);
    }

    // 3: 升级, 7: 天气, 8: 同步
    private BackgroundTask createTask(int taskId) {
        BackgroundTask result = null;
        switch (taskId) {
            case 3:
                result = new UpgradeTask(this);
                break;
            case 7:
                result = new WeatherUpdateTask(this);
                break;
            case 8:
                result = new SyncTask(this);
                break;
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // -1 means no task was requested. The delay defaults to 0, which sends the message at
            // once.
            int taskId = intent.getIntExtra("task", -1);
            long delay = intent.getLongExtra("delay", 0);
            Bundle extras = intent.getExtras();

            if (taskId != -1) {
                sendTaskMessage(taskId, extras, delay);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // 注销网络监听广播
        unregisterNetReceiver();

        // Clears every pending and repeating task message so nothing reruns after the service is
        // gone.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onNetTypeChanged(boolean netConnected, int netType) {
    }

    @Override
    public void onNetStateChanged(boolean netConnected) {
        if (netConnected) {
            sendTaskNow(3);
        } else {
            // Dropping all messages stops every repeating chain. They start again only when a
            // later connect or start intent posts them.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private synchronized void sendTaskMessage(int what, Bundle data, long delay) {
        Message msg = handler.obtainMessage(what);
        // An empty bundle is not attached, so the task's collectData receives the empty Bundle
        // from getData instead.
        if (data != null && !data.isEmpty()) {
            msg.setData(data);
        }

        if (delay > 0) {
            handler.sendMessageDelayed(msg, delay);
        } else {
            handler.sendMessage(msg);
        }
    }

    private synchronized void sendTaskMessageDelayed(int what, long delay) {
        sendTaskMessage(what, null, delay);
    }

    private synchronized void sendTaskNow(int what) {
        sendTaskMessage(what, null, 0);
    }
}
