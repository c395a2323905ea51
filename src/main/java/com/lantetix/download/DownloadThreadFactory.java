/*
 * Thread factory for the download pool that names threads "RG Download Async #n" and makes them
 * non-daemon.
 */
package com.lantetix.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class DownloadThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "RG Download Async #" + this.threadCounter.getAndIncrement());
        // Keeps n in 1..9999: once #9999 is handed out the counter reads 10000 and is reset to 1.
        if (this.threadCounter.get() >= 10000) {
            this.threadCounter.set(1);
        }
        thread.setDaemon(false);
        return thread;
    }
}
