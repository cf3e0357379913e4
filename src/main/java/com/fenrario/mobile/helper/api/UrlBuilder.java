package com.fenrario.mobile.helper.api;

public class UrlBuilder {

    public static String buildListUrl(String host) {
        return String.format("http://%s:2016/app_list", host);
    }

    public static String buildStartUrl(String host, String packageName) {
        return String.format("http://%s:2016/app_start?pn=%s", host, packageName);
    }

    public static String buildInstallUrl(String host, String url, String title) {
        return String.format("http://%s:2016/app_install?url=%s&title=%s", host, url, title);
    }

    public static String buildRecordListUrl(String host) {
        return String.format("http://%s:2016/record_list.json", host);
    }

}
