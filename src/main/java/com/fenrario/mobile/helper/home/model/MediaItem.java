/*
 * Mutable record of one media entry whose equality and hash depend on id alone, so any two
 * instances with equal ids, including two null ids, match in sets and maps.
 */
package com.fenrario.mobile.helper.home.model;

import android.text.TextUtils;

public class MediaItem {
    public String id;
    public String title;
    public String updateTime;
    public String poster;
    public String description;
    public String url;
    public float rating;
    public int versionCode;
    public boolean installed;
    public boolean favorite;
    public boolean running;
    public String size;
    public String downloads;

    @Override
    public boolean equals(Object obj) {
        // Any non-MediaItem falls to Object.equals, which is false here because obj is not this.
        return obj == this ? true : obj instanceof MediaItem ? TextUtils.equals(((MediaItem) obj).id, id) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // from id alone, as equals
        return id == null ? 0 : id.hashCode();
    }
}
