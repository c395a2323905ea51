/*
 * Lazily created single instance that remembers which app id belongs to which package name and can
 * listen for newly installed packages. registerAppId fills the shared static appIdsByPackage map,
 * keyed by package name. startWatching registers a PackageAddedReceiver that is given this
 * watcher, and stopWatching removes it, so the two are used in pairs on the stored context.
 * launchApp starts a package's launcher activity.
 */
package com.lantetix.download;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PackageWatcher {
    private static PackageWatcher instance = null;
    Context context;
    private PackageAddedReceiver packageReceiver;
    static Map appIdsByPackage = new HashMap();

    private PackageWatcher(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation: only the context from the first call is kept, and later calls get
     * the same instance whatever context they pass.
     */
    protected static PackageWatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (PackageWatcher.class) {
                if (instance == null) {
                    instance = new PackageWatcher(context);
                }
            }
        }
        return instance;
    }

    void launchApp(String packageName) {
        if (TextUtils.isEmpty(packageName) || this.context == null) {
            return;
        }
        PackageManager packageManager = this.context.getPackageManager();
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
        // Packages without a launcher activity give null and are skipped silently.
        if (launchIntentForPackage != null) {
            // NEW_TASK is needed because the stored context need not be an Activity.
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(launchIntentForPackage);
        }
    }

    protected static void registerAppId(String packageName, String appId) {
        if (!TextUtils.isEmpty(packageName)) {
            // A later call for the same package replaces the earlier app id; null or empty package
            // names are ignored, but the app id is stored as given.
            appIdsByPackage.put(packageName, appId);
        }
    }

    protected final void startWatching() {
        // The null check makes repeated calls register only one receiver; stopWatching clears the
        // field so watching can be restarted.
        if (this.packageReceiver == null) {
            this.packageReceiver = new PackageAddedReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
            // PACKAGE_ADDED broadcasts carry a package: URI, so without this scheme the filter
            // would match none of them.
            intentFilter.addDataScheme("package");
            this.context.registerReceiver(this.packageReceiver, intentFilter);
        }
    }

    protected final void stopWatching() {
        if (this.packageReceiver != null) {
            this.context.unregisterReceiver(this.packageReceiver);
            this.packageReceiver = null;
        }
    }
}
