/*
 * Receives package-added broadcasts for PackageWatcher. When the new package's name is a key of
 * PackageWatcher.appIdsByPackage, it asks the watcher to launch that package.
 */
package com.lantetix.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantetix.systeminfo.RgLog;

/**
 * Opens a newly installed app when its package was registered through PackageWatcher.registerAppId.
 */
final class PackageAddedReceiver extends BroadcastReceiver {
    private PackageWatcher watcher;

    PackageAddedReceiver(PackageWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
            // The data URI has the form "package:<name>", so the scheme-specific part is the bare
            // package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            RgLog.info("安装完成:" + packageName);
            if (PackageWatcher.appIdsByPackage.containsKey(packageName)) {
                this.watcher.launchApp(packageName);
            }
        }
    }
}
