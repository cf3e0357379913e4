/*
 * Tests the upgrade task. start sets the installed package's version code and signature, registers
 * the package info the package manager reports for the downloaded dev.apk, then starts the home
 * screen and runs the backup task that checks the backend for an upgrade. With a newer version and
 * the same key, a verified download leads to an UpdateDialog intent whose md5 matches the file.
 * With a different key no download passes, and the receiver's retry index reaches 2 with nothing
 * offered. With an equal version nothing is downloaded or broadcast.
 */
package com.fenrario.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.common.dev.util.AppUtils;
import com.common.dev.util.FileMd5;
import com.fenrario.mobile.helper.update.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** BackupService's upgrade task, the download and its checks, the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Action of the upgrade broadcast; its registered receiver is looked up, and its absence among
     * broadcasts is asserted.
     */
    private static final String UPGRADE = "com.love.tuidan.action.Upgrade_Brocast";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File apk = new File(AppUtils.getApkDir(app), "dev.apk");

    /** Installed as version code, the downloaded package signed with the installed key or another; then the app starts. */
    private void start(int versionCode, boolean sameKey) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo installed = pm.getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = versionCode;
        // The signature strings only need to match or differ; sameKey gives the archive the
        // installed string or a different one.
        installed.signatures = new Signature[]{new Signature("0a")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(sameKey ? "0a" : "0b")};
        // Registered for the apk's path, so reading package info from the downloaded file returns
        // this archive.
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        AppStartTest.startHome();
        BackgroundTasksTest.backup();
    }

    @Test
    public void newerVersionIsVerifiedOfferedAndInstalled() {
        start(1, true);
        Intent[] offer = new Intent[1];
        // The array lets the lambda keep the intent it pops; popping again would return null.
        assertTrue(StandIns.runUntil(() -> (offer[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        // resolveActivity maps the offer intent to its target class, which must be UpdateDialog.
        assertEquals(UpdateDialog.class.getName(), app.getPackageManager().resolveActivity(offer[0], 0).activityInfo.name);
        // the first url's file failed the md5, the next one's is kept
        assertEquals(offer[0].getStringExtra("md5"), FileMd5.md5(apk));
        UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class, offer[0]).setup().get();
        String screen = StandIns.screen(dialog);
        // The screen text is the assertion message, so a failure shows what the dialog displayed.
        assertTrue(screen, screen.contains("1.1.0") && screen.contains("2. 修复若干问题"));
        dialog.findViewById(R.id.tv_update).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertTrue(dialog.isFinishing());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A second dialog from the same intent tests the cancel button on its own.
        dialog = Robolectric.buildActivity(UpdateDialog.class, offer[0]).setup().get();
        dialog.findViewById(R.id.tv_cancle).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nothingIsOfferedWhenNoDownloadPassesTheChecks() {
        start(1, false);
        // the first url fails the md5, the next one the signature: both tried, then the chain ends
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(UPGRADE)).get(0);
        // retryIndex is read by reflection; 2 means both URLs were tried and the chain stopped.
        assertTrue(StandIns.runUntil(() -> (int) ReflectionHelpers.getField(receiver, "retryIndex") == 2, 10000));
        StandIns.runUntil(() -> false, 200);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sameVersionAsInstalledDoesNothing() {
        // An installed version of 2 matches the offered one, so the 3 s window must pass with no
        // apk file and no upgrade broadcast.
        start(2, true);
        assertFalse(StandIns.runUntil(() -> apk.exists() || shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> UPGRADE.equals(i.getAction())), 3000));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
