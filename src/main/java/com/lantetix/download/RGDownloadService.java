/*
 * Runs downloads on a fixed thread pool that the first download command creates, sized by its
 * "concurrentThreads" extra with a default of 1. A URL already in activeUrls is refused, so each
 * URL has at most one queued or running task. workersById maps app ids to workers so that cancel
 * commands can reach them, and both collections are static.
 */
package com.lantetix.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lantetix.systeminfo.RgLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The "type" extra selects the command: 0 download, 1 cancel one app id, 2 cancel all and stop.
 */
public class RGDownloadService extends Service {
    static final Map<String, DownloadWorker> workersById = new ConcurrentHashMap<String, DownloadWorker>();
    static final Set<String> activeUrls = Collections.synchronizedSet(new HashSet<String>());
    private ExecutorService executor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int type = intent.getIntExtra("type", -1);
        switch (type) {
            case 0:
                RGDownloadItem item = (RGDownloadItem) intent.getParcelableExtra("downloadItem");
                // The check and the add happen under one lock, so two quick commands for the same
                // URL cannot both get through.
                synchronized (activeUrls) {
                    if (activeUrls.contains(item.getUrl())) {
                        RgLog.info("已经在下载:" + item.getUrl());
                        // Leaves the switch: the duplicate is dropped, not queued.
                        break;
                    }
                    activeUrls.add(item.getUrl());
                }
                if (this.executor == null) {
                    // The first download command fixes the pool size; later values of the extra
                    // are ignored.
                    this.executor = Executors.newFixedThreadPool(intent.getIntExtra("concurrentThreads", 1), new DownloadThreadFactory());
                }
                this.executor.execute(new DownloadTask(this, item));
                break;
            case 1:
                DownloadWorker worker = workersById.get(intent.getStringExtra("appid"));
                if (worker != null) {
                    // An unknown app id does nothing.
                    worker.cancel();
                }
                break;
            case 2:
                for (DownloadWorker w : workersById.values()) {
                    w.cancel();
                }
                // stopSelf does not wait for the workers; each one stops at its next check of the
                // cancel flag.
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }
}
