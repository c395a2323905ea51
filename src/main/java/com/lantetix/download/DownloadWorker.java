/*
 * Downloads one RGDownloadItem's URL into the download cache as "<name>.apk" and updates the
 * item's sizes as the bytes arrive. The loop checks a volatile flag that cancel sets from another
 * thread, and a cancelled file is deleted. A finished file is handed to the package installer, and
 * PackageWatcher starts watching so that the installed app can be opened.
 */
package com.lantetix.download;

import android.content.Intent;
import android.net.Uri;

import com.lantetix.systeminfo.ApkNameUtils;
import com.lantetix.systeminfo.RgLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one item on a pool thread and opens the installer when the file is complete.
 */
final class DownloadWorker {
    private RGDownloadService service;
    private RGDownloadItem item;
    private volatile boolean cancelled = false;

    DownloadWorker(RGDownloadService service, RGDownloadItem item) {
        this.service = service;
        this.item = item;
    }

    final void startDownload() throws Exception {
        File dir = AppDownloadHelper.getCacheDirectory(this.service);
        dir.mkdirs();
        File apkFile = new File(dir, ApkNameUtils.fileNameOf(this.item.getUrl()) + ".apk");
        RgLog.info("开始下载:" + this.item.getUrl() + " -> " + apkFile.getAbsolutePath());
        HttpURLConnection conn = (HttpURLConnection) new URL(this.item.getUrl()).openConnection();
        conn.setRequestMethod("GET");
        // This is -1 when the server sends no length, and the total is then unknown.
        this.item.setTotalSize(conn.getContentLength());
        this.item.setCompleteSize(0);
        InputStream in = conn.getInputStream();
        FileOutputStream out = new FileOutputStream(apkFile);
        try {
            byte[] buffer = new byte[4096];
            int len;
            // Cancel is noticed between reads, so one more buffer may be written; a read that is
            // blocked is not interrupted.
            while (!this.cancelled && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                this.item.setCompleteSize(this.item.getCompleteSize() + len);
            }
        } finally {
            // The streams are closed even when a read or write throws, and the exception still
            // reaches the caller.
            out.close();
            in.close();
            conn.disconnect();
        }
        if (this.cancelled) {
            RgLog.info("下载已取消:" + this.item.getUrl());
            apkFile.delete();
            return;
        }
        RgLog.info("下载完成:" + apkFile.getAbsolutePath());
        Intent installIntent = new Intent("android.intent.action.VIEW");
        installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // Required because the service is not an activity.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.service.startActivity(installIntent);
        PackageWatcher.getInstance(this.service).startWatching();
    }

    final void cancel() {
        this.cancelled = true;
    }
}
