/*
 * Buffers log records in a concurrent queue and drains them into the local database, at most one
 * record per timer tick. The first addTask starts a single Timer that fires immediately and then
 * every 500 ms. A burst of 10 logs therefore takes about 4.5 s to be fully saved.
 */
package com.belterix.treeswitch.manage;

import com.belterix.treeswitch.bean.LogModel;
import com.belterix.treeswitch.database.LogDao;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *@function：  先用一个队列保存log，再由定时器每500毫秒取出一条插入本地数据库
 */

public enum TaskManage {
    INSTANCE;

    private ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();

    public void addTask(LogModel logModel) {
        queue.offer(logModel);
        saveToDb();
    }

    private LogModel getTask() {
        LogModel logModel = null;
        Object object = queue.peek();
        if (object != null) {
            // Poll after a non-null peek; on an empty queue the method returns null.
            logModel = (LogModel) queue.poll();
        }
        return logModel;
    }

    private Timer timer;

    private void saveToDb() {
        // The Timer is created only once; later calls leave the running schedule alone.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doTask();
                }
            },0,500L);
        }
    }

    private synchronized void doTask() {
        LogModel logModel = getTask();
        if (logModel != null) {
            LogDao.saveLog(logModel);
        }
    }
}
