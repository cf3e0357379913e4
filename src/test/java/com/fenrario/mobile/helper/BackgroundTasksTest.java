package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.common.dev.analytics.SyncManager;
import com.common.dev.prefs.CityPrefs;
import com.common.dev.screensaver.ScreenService;
import com.common.dev.service.BackupService;
import com.common.dev.service.SoketSpeedService;
import com.fenrario.mobile.helper.home.activity.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 14: the services MainActivity starts, BackupService's task chains, page visits stored. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest {

    private static boolean allPending(Handler h, boolean pending) {
        return h.hasMessages(3) == pending && h.hasMessages(7) == pending && h.hasMessages(8) == pending;
    }

    /** Creates the BackupService that the started app asked for. */
    static BackupService backup() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(BackupService.class.getName())) {
                return Robolectric.buildService(BackupService.class, i).create().get();
            }
        }
        return null;
    }

    private static int rows(SyncManager store) {
        try (Cursor c = store.getReadableDatabase().rawQuery("select count(*) from analytic", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (IllegalStateException e) {
            return -1; // the app closed the database meanwhile
        }
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void backupServiceRepostsTasksAndFollowsTheNetwork() {
        AppStartTest.startHome();
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        Intent backup = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; started.add(i.getComponent().getClassName())) {
            if (i.getComponent().getClassName().equals(BackupService.class.getName())) backup = i;
        }
        assertTrue(started.toString(), started.contains(SoketSpeedService.class.getName())
                && started.contains(ScreenService.class.getName()) && backup != null);

        Handler h = ReflectionHelpers.getField(Robolectric.buildService(BackupService.class, backup).create().get(), "handler");
        // weather (task 7) saves the city code; each task then waits for its interval
        assertTrue(StandIns.runUntil(() -> !CityPrefs.getCityId(app).isEmpty(), 5000));
        assertTrue(allPending(h, true));
        CityPrefs.saveCityId(app, "");
        idle(Duration.ofMinutes(179));
        StandIns.runUntil(() -> false, 500);
        assertEquals("", CityPrefs.getCityId(app));
        idle(Duration.ofMinutes(1));
        assertTrue(StandIns.runUntil(() -> !CityPrefs.getCityId(app).isEmpty(), 5000));
        assertTrue(allPending(h, true));

        // network gone: the chains are dropped; back: all run again at once
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIns.runUntil(() -> false, 200);
        assertTrue(allPending(h, false));
        CityPrefs.saveCityId(app, "");
        StandIns.wifiOn(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(StandIns.runUntil(() -> !CityPrefs.getCityId(app).isEmpty(), 5000));
        assertTrue(allPending(h, true));
    }

    @Test
    public void pageVisitIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncManager store = SyncManager.getInstance(app);
        store.getWritableDatabase().delete("analytic", null, null);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause();
        final String[] row = new String[1];
        assertTrue(StandIns.runUntil(() -> {
            try (Cursor c = store.getReadableDatabase().rawQuery("select data_object from analytic", null)) {
                return c.moveToFirst() && (row[0] = c.getString(0)) != null;
            }
        }, 5000));
        JSONObject page = new JSONObject(row[0]).getJSONObject("page");
        assertEquals("SplashActivity", page.getString("pageName"));
        assertTrue(page.getLong("startTime") > 0 && page.getLong("startTime") <= page.getLong("endTime"));
    }

    @Test
    public void weatherCityFoundByIpLookup() {
        Application app = RuntimeEnvironment.getApplication();
        AppStartTest.startHome();
        backup();
        // the stand-in places 127.0.0.1 in 杭州; the asset's code for it
        assertTrue(StandIns.runUntil(() -> !CityPrefs.getCityId(app).isEmpty(), 5000));
        assertEquals("101210101", CityPrefs.getCityId(app));
    }

    @Test
    public void pageVisitIsUploadedAndDeleted() {
        SyncManager store = SyncManager.getInstance(RuntimeEnvironment.getApplication());
        store.getWritableDatabase().delete("analytic", null, null);
        AppStartTest.startHome();
        Robolectric.buildActivity(SplashActivity.class).setup().pause();
        assertTrue(StandIns.runUntil(() -> rows(store) > 0, 5000));
        // the sync task runs as BackupService starts; the stand-in's "ok" deletes the rows
        backup();
        assertTrue(StandIns.runUntil(() -> rows(store) == 0, 5000));
    }
}
