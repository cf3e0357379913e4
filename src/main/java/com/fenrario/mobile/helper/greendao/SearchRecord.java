/*
 * greenDAO entity for one search-history row: the keyword text and its upTime. Create it with a
 * null id to let the database assign an autoincrement key on insert.
 */
package com.fenrario.mobile.helper.greendao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A searched keyword and when it was last searched.
 */
@Entity
public class SearchRecord {

    @Id(autoincrement = true)
    private Long id;
    private String content;
    private long upTime;

    public SearchRecord(Long id, String content, long upTime) {
        this.id = id;
        this.content = content;
        this.upTime = upTime;
    }

    /**
     * greenDAO needs a no-argument constructor to build instances when it reads rows.
     */
    public SearchRecord() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getUpTime() {
        return this.upTime;
    }

    public void setUpTime(long upTime) {
        this.upTime = upTime;
    }
}
