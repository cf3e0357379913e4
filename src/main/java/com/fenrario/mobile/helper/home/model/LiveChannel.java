/*
 * Plain data holder for one live channel: public mutable fields only, with no methods and no
 * checks on what is stored.
 */
package com.fenrario.mobile.helper.home.model;

/**
 * A live channel. groupIndex is its group's position in the group list; programName stays null
 * until the EPG lookup finds what runs now, and loading is set while it runs.
 */
public class LiveChannel {
    public int vid;
    public int cid;
    public int type;
    public int groupIndex;
    public String name;
    public String programName;
    public String epgId;
    public boolean loading;
}
