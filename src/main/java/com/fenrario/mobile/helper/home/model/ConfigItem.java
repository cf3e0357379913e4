package com.fenrario.mobile.helper.home.model;

public class ConfigItem {
    public String key;
    public String value;
    public String name;
    /**
     * New items start enabled. Other fields default to null or zero.
     */
    public boolean enabled = true;
    public String unit;
    public int type;
}
