/*
 * Starts an APK download through RGDownloadService, or opens the system package installer when the
 * APK is already in the cache folder. downloadAndInstall picks the folder with getCacheDirectory
 * and stores it and the target file in the static cacheDir and apkFile fields. It then sends
 * Intents whose "type" extra tells the service which action to take. The private helpers build the
 * same kind of Intent to stop all downloads or cancel one by app id, and isCached repeats the
 * existence check against the stored folder.
 */
package com.lantetix.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.lantetix.systeminfo.ApkNameUtils;
import com.lantetix.systeminfo.RgLog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AppDownloadHelper {
    /**
     * Set on each downloadAndInstall call and read by isCached, which uses whatever folder and
     * file the latest call chose.
     */
    private static File cacheDir;
    private static File apkFile;
    /**
     * Values of the "type" extra that tell RGDownloadService which action an Intent requests:
     * start a download, cancel one app id, or stop everything.
     */
    private static int TYPE_DOWNLOAD = 0;
    private static int TYPE_BY_APP_ID = 1;
    private static int TYPE_STOP_ALL = 2;

    private static Boolean isCached(String fileName) {
        Boolean cached = false;
        RgLog.info("theCachePathFile=" + cacheDir);
        // Reassigns the shared apkFile as a side effect of the check.
        apkFile = new File(cacheDir + "/" + fileName);
        if (apkFile.exists()) {
            RgLog.info("找到了已经下载的文件包");
            cached = true;
        }
        return cached;
    }

    private static void stopDownloadService(Context context) {
        Intent intent = new Intent(context, RGDownloadService.class);
        intent.putExtra("type", TYPE_STOP_ALL);
        context.startService(intent);
    }

    private static void cancelDownload(String appId, Context context) {
        Intent intent = new Intent(context, RGDownloadService.class);
        intent.putExtra("type", TYPE_BY_APP_ID);
        intent.putExtra("appid", appId);
        context.startService(intent);
    }

    public static void downloadAndInstall(String appID, String apkURL, String appName, String packageName, Context context) {
        // Both the URL and the display name are required; a null or empty value stops here with
        // only a log line, no download and no message to the user.
        if (TextUtils.isEmpty(apkURL) || TextUtils.isEmpty(appName)) {
            RgLog.info("apkUrl or appName is empty");
            return;
        }
        // The app id is recorded for the package watcher only when both it and the package name
        // are given, keyed by package name.
        if (!TextUtils.isEmpty(appID) && !TextUtils.isEmpty(packageName)) {
            PackageWatcher.registerAppId(packageName, appID);
        }
        cacheDir = getCacheDirectory(context);
        // The cache file is found by a name derived from the URL plus ".apk", so the existence
        // check below decides between downloading and installing.
        String apkFileName = ApkNameUtils.fileNameOf(apkURL) + ".apk";
        RgLog.info("theCachePathFile=" + cacheDir);
        boolean cached = false;
        apkFile = new File(cacheDir + "/" + apkFileName);
        if (apkFile.exists()) {
            RgLog.info("找到了已经下载的文件包");
            cached = true;
        }
        // Not cached: hand the item to the service with one download thread and return, so
        // installation is not started from here in this case.
        if (!cached) {
            Intent intent = new Intent(context, RGDownloadService.class);
            intent.putExtra("downloadItem", new RGDownloadItem(appID, apkURL, appName));
            intent.putExtra("concurrentThreads", 1);
            intent.putExtra("type", TYPE_DOWNLOAD);
            context.startService(intent);
            Toast.makeText(context, "程序开始下载...", Toast.LENGTH_SHORT).show();
            return;
        }
        RgLog.info("得到下载文件路径为：" + apkFile.getAbsolutePath());
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // A file URI with the APK MIME type lets the system package installer handle the
        // ACTION_VIEW.
        installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

    /**
     * Prefers the external cache folder when external storage is mounted and that folder exists as
     * a directory, else the internal cache; either way it returns the "renrendownloadapks"
     * subfolder inside it.
     */
    static File getCacheDirectory(Context context) {
        File file = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // getExternalCacheDir is looked up reflectively
                Method method = null;
                try {
                    method = context.getClass().getMethod("getExternalCacheDir");
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                if (method != null) {
                    try {
                        // If getExternalCacheDir returns null, toString throws and the general
                        // Exception branch logs it, leaving file null so the internal cache is
                        // chosen below.
                        file = new File(method.invoke(context).toString());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        RgLog.error(e.toString());
                    }
                }
            } else {
                // Older platforms: the path is built by hand in the same layout as the external
                // cache directory.
                file = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/cache/");
            }
        }
        // A null, missing or non-directory result from either branch leads to the internal cache.
        if (file == null || !file.exists() || !file.isDirectory()) {
            RgLog.info("没有检测到外部存储空间，使用内部存储空间进行Cache");
            file = context.getCacheDir();
        } else {
            RgLog.info("使用外部存储空间Cache");
        }
        File downloadDir = new File(file, "renrendownloadapks");
        RgLog.info("得到存储路径" + downloadDir);
        return downloadDir;
    }
}
