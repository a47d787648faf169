/*
 * Thread factory that names each new thread after its pool, followed by a running number.
 */
package com.redis.connect.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectThreadFactory implements ThreadFactory {

    private String threadPoolName;
    private AtomicInteger threadCount;

    public ConnectThreadFactory(String threadPoolName) {
        this.threadPoolName = threadPoolName;
        this.threadCount = new AtomicInteger(0);
    }

    public Thread newThread(Runnable r) {
        // The counter starts at 0 and incrementAndGet runs first, so pool "sink" yields "sink-1",
        // "sink-2" and so on, with no number repeated even under concurrent calls.
        return new Thread(r, threadPoolName+"-"+threadCount.incrementAndGet());
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public AtomicInteger getThreadCount() {
        return threadCount;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    public void setThreadCount(AtomicInteger threadCount) {
        this.threadCount = threadCount;
    }
}
