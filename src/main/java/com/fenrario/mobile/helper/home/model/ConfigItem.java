/*
 * Mutable entry with link, logo, name, notice and icon, enabled by default.
 */
package com.fenrario.mobile.helper.home.model;

public class ConfigItem {
    public String link;
    public String logoUrl;
    public String name;
    public boolean enabled = true;
    public String notice;
    public int iconRes;
}
