package com.common.dev.service;

import android.os.Bundle;

/**
 * 后台任务接口
 * 
 */
public interface BackgroundTask extends Runnable {

    /**
     * 获取任务运行时间间隔
     * 
     * @return 时间间隔的毫秒数。小于等于0，表示不重复运行
     */
    int getIntervalMillis();

    /**
     * 添加或更新任务所需数据
     * 
     * @param newData 需要添加的数据
     */
    void collectData(Bundle newData);
}
