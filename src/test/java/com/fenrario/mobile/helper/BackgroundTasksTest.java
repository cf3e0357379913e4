/*
 * Checks the work the started app hands to services. The first test drains the services the home
 * screen asked for. It then drives BackupService with its start intents and reads its private
 * Handler to see which task messages (3, 7, 8) are queued as time and the network change. The
 * second test counts rows in the analytic table and waits for an upload to clear them.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The services MainActivity starts, BackupService's task chains, page visits uploaded. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest {

    /**
     * True only when 3, 7 and 8 are all queued (pending true) or all absent (pending false); a mix
     * gives false either way.
     */
    private static boolean allPending(Handler h, boolean pending) {
        return h.hasMessages(3) == pending && h.hasMessages(7) == pending && h.hasMessages(8) == pending;
    }

    /** Creates the BackupService that the started app asked for and hands it each start intent. */
    static BackupService backup() {
        ServiceController<BackupService> service = null;
        // Each getNextStartedService call removes the intent it returns, so the loop drains the
        // queue. The first BackupService intent creates the service, and every later one goes to
        // that same instance.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(BackupService.class.getName())) {
                service = (service == null ? Robolectric.buildService(BackupService.class, i).create() : service.withIntent(i))
                        .startCommand(0, 0);
            }
        }
        return service == null ? null : service.get();
    }

    /**
     * Returning -1 when the database has closed keeps the waits on rows > 0 or == 0 polling
     * instead of failing.
     */
    private static int rows(SyncManager store) {
        try (Cursor c = store.getReadableDatabase().rawQuery("select count(*) from analytic", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (IllegalStateException e) {
            return -1; // the app closed the database meanwhile
        }
    }

    private static long screenOffReceivers(Application app) {
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)).count();
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void backupServiceRepostsTasksAndFollowsTheNetwork() {
        AppStartTest.startHome();
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        List<Intent> backup = new ArrayList<>();
        // Every started service is recorded by name, in start order; BackupService intents are
        // also kept whole for their extras.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; started.add(i.getComponent().getClassName())) {
            if (i.getComponent().getClassName().equals(BackupService.class.getName())) backup.add(i);
        }
        assertTrue(started.toString(), started.contains(SoketSpeedService.class.getName())
                && started.contains(ScreenService.class.getName()));
        // ScreenService keeps one screen-off receiver however often it is started, none once destroyed
        ServiceController<ScreenService> screen = Robolectric.buildService(ScreenService.class).create().startCommand(0, 0).startCommand(0, 1);
        assertEquals(1, screenOffReceivers(app));
        screen.destroy();
        assertEquals(0, screenOffReceivers(app));
        // weather (7) and sync (8) are asked for by the start intents' "task"
        assertEquals(Arrays.asList(7, 8), Arrays.asList(backup.get(0).getIntExtra("task", -1), backup.get(1).getIntExtra("task", -1)));

        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, backup.get(0)).create();
        // handler is a private field, read by reflection. Right after create only task 3 is
        // queued, so creation itself posts it.
        Handler h = ReflectionHelpers.getField(service.get(), "handler");
        assertTrue(h.hasMessages(3) && !h.hasMessages(7));
        // Both start intents reach the one service, queuing weather and sync.
        service.startCommand(0, 0).withIntent(backup.get(1)).startCommand(0, 1);
        // weather saves the city code of the caller's address (the stand-in places 127.0.0.1 in 杭州);
        // each task then waits for its interval
        assertTrue(StandIns.runUntil(() -> !CityPrefs.getCityId(app).isEmpty(), 5000));
        assertEquals("101210101", CityPrefs.getCityId(app));
        assertTrue(allPending(h, true));
        // Clearing the city shows when weather next runs: still empty after 179 minutes, filled
        // after one more, so its interval is 180 minutes.
        CityPrefs.saveCityId(app, "");
        idle(Duration.ofMinutes(179));
        StandIns.runUntil(() -> false, 500);
        assertEquals("", CityPrefs.getCityId(app));
        idle(Duration.ofMinutes(1));
        assertTrue(StandIns.runUntil(() -> !CityPrefs.getCityId(app).isEmpty(), 5000));
        assertTrue(allPending(h, true));

        // network gone: the chains are dropped; back: only the upgrade task runs again
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 200 ms of looper time lets the connectivity receiver run before the handler is checked.
        StandIns.runUntil(() -> false, 200);
        assertTrue(allPending(h, false));
        StandIns.wifiOn(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIns.runUntil(() -> false, 200);
        assertTrue(h.hasMessages(3) && !h.hasMessages(7) && !h.hasMessages(8));
    }

    @Test
    public void pageVisitIsUploadedAndDeleted() {
        SyncManager store = SyncManager.getInstance(RuntimeEnvironment.getApplication());
        // Emptying the table first means rows > 0 can only come from this run's page visit.
        store.getWritableDatabase().delete("analytic", null, null);
        AppStartTest.startHome();
        // Pausing a second splash records a page visit, seen as the row count rising.
        Robolectric.buildActivity(SplashActivity.class).setup().pause();
        assertTrue(StandIns.runUntil(() -> rows(store) > 0, 5000));
        // the sync task runs as BackupService starts; the stand-in's "ok" deletes the rows
        backup();
        assertTrue(StandIns.runUntil(() -> rows(store) == 0, 5000));
    }
}
