/*
 * greenDAO entity for one video record, distinguished by type. The play-history writer in
 * MyApplication fills it as follows. uuid comes from the record's pid, index and total from the
 * current and total set numbers, and progress from the play position. upTime is 0 there. Public
 * fields and getters reach the same values, so setting either one changes the field the DAO
 * persists.
 */
package com.fenrario.mobile.helper.greendao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A watched video: type 2 is the play history. Fields are public because the views read them
 * directly.
 */
@Entity
public class VodRecord {

    /**
     * Null until inserted; the database then assigns the next autoincrement value.
     */
    @Id(autoincrement = true)
    public Long id;
    public String uuid;
    public String title;
    public String url;
    /**
     * 2 marks play history when MyApplication writes records; no other value is set in this code.
     */
    public int type;
    /**
     * Filled from the current set number by MyApplication and kept next to total.
     */
    public int index;
    public int total;
    public long duration;
    public long progress;
    public long upTime;

    public VodRecord(Long id, String uuid, String title, String url, int type, int index, int total,
            long duration, long progress, long upTime) {
        this.id = id;
        this.uuid = uuid;
        this.title = title;
        this.url = url;
        this.type = type;
        this.index = index;
        this.total = total;
        this.duration = duration;
        this.progress = progress;
        this.upTime = upTime;
    }

    /**
     * No-argument constructor that greenDAO uses when it reads rows back.
     */
    public VodRecord() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTotal() {
        return this.total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getProgress() {
        return this.progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getUpTime() {
        return this.upTime;
    }

    public void setUpTime(long upTime) {
        this.upTime = upTime;
    }
}
