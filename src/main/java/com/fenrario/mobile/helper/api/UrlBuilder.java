/*
 * Formats plain-http URLs for a service on the given host at fixed port 2016, with the host
 * inserted exactly as passed.
 */
package com.fenrario.mobile.helper.api;

import android.net.Uri;

public class UrlBuilder {

    public static String buildListUrl(String host) {
        return String.format("http://%s:2016/app_list", host);
    }

    /**
     * packageName is inserted without encoding; Android package names contain only letters,
     * digits, dots and underscores.
     */
    public static String buildStartUrl(String host, String packageName) {
        return String.format("http://%s:2016/app_start?pn=%s", host, packageName);
    }

    public static String buildInstallUrl(String host, String url, String title) {
        // encoded, so a url with its own query or a title with spaces or "&" arrives whole
        return String.format("http://%s:2016/app_install?url=%s&title=%s", host, Uri.encode(url), Uri.encode(title));
    }

    public static String buildRecordListUrl(String host) {
        return String.format("http://%s:2016/record_list.json", host);
    }

}
