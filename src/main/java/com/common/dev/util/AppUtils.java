/*
 * Collects stateless helpers for releasing View trees, closing streams, reading package metadata
 * and version, finding a local IPv4 address, and gating network tasks on IpValidator's
 * connectivity check. Download and upgrade files share StorageUtils' directory.
 */
package com.common.dev.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.common.dev.http.IpValidator;

import java.io.Closeable;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class AppUtils {

    /** 解除View树上图片的引用，便于回收 */
    public static void releaseView(View view) {
        // Recurses depth-first through every child; null is accepted, so a missing view is a
        // no-op.
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            // Clearing the callback stops the drawable from holding a reference to the view it
            // would otherwise invalidate.
            background.setCallback(null);
        }
        // Only the image drawable is dropped; a background stays set, with just its callback
        // cleared.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseView(group.getChildAt(i));
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is skipped, and any exception from close is swallowed, not only IOException.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /** 升级包目录，与下载目录相同 */
    public static File getApkDir(Context context) {
        return StorageUtils.getStorageDir(context);
    }

    /** 让安装器能读取私有目录中的文件 */
    public static void setFilePermissions(File file) {
        // The second argument false grants the permission to all users rather than the owner only.
        // The parent directory needs the execute bit so another process can traverse into it.
        file.setReadable(true, false);
        file.getParentFile().setExecutable(true, false);
    }

    /** 友盟渠道（manifest的UMENG_CHANNEL） */
    public static String getChannel(Context context) {
        try {
            // GET_META_DATA is needed or metaData comes back null. An absent key, absent metaData
            // or any lookup failure all give "".
            Bundle meta = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object channel = meta == null ? null : meta.get("UMENG_CHANNEL");
            return channel == null ? "" : channel.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // Gives 0 instead of throwing when the package can't be looked up; getVersionName
            // gives "" the same way.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** 本机第一个非回环IPv4地址，没有则为"" */
    public static String getIpAddress() {
        try {
            // Interfaces and addresses are scanned in the order the system enumerates them. IPv6
            // addresses are skipped, and any error ends the search with "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getLocalIp() {
        return getIpAddress();
    }

    /** 统计用的页面名 */
    public static String getPageName(Context context) {
        // The context's own class supplies the name; for example, an Activity class MainActivity
        // yields "MainActivity".
        return context.getClass().getSimpleName();
    }

    // The network tasks (upgrade, weather, sync) are skipped while there is no network.
    public static boolean isUpgradeDisabled(Context context) {
        return !IpValidator.isNetworkConnected(context);
    }

    /**
     * Gives the same answer as isUpgradeDisabled and shouldSkipSync; the three differ only by the
     * call site that reads them.
     */
    public static boolean isUpdateBlocked(Context context) {
        return !IpValidator.isNetworkConnected(context);
    }

    public static boolean shouldSkipSync(Context context) {
        return !IpValidator.isNetworkConnected(context);
    }
}
