/*
 * Parcelable record of one download: app id, source URL, display name, byte counts and an
 * auto-install flag. It reaches RGDownloadService in the "downloadItem" intent extra, and
 * DownloadWorker updates its sizes while it downloads.
 */
package com.lantetix.download;

import android.os.Parcel;
import android.os.Parcelable;

public class RGDownloadItem implements Parcelable {
    public static final Parcelable.Creator CREATOR = new RGDownloadItemCreator();
    private String appId;
    private String url;
    private String name;
    private long totalSize;
    /**
     * Bytes written so far; totalSize can be -1 when the server gave no length.
     */
    private long completeSize;
    /**
     * On unless setAutoInstall turns it off.
     */
    private boolean autoInstall = true;

    public RGDownloadItem(String appId, String url, String name) {
        this.appId = appId;
        this.url = url;
        this.name = name;
    }

    public String getId() {
        return this.appId;
    }

    public String getUrl() {
        return this.url;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCompleteSize() {
        return this.completeSize;
    }

    public void setCompleteSize(long completeSize) {
        this.completeSize = completeSize;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match RGDownloadItemCreator.createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.appId);
        parcel.writeString(this.url);
        parcel.writeString(this.name);
        parcel.writeLong(this.totalSize);
        parcel.writeLong(this.completeSize);
        // The flag is stored as one byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (this.autoInstall ? 1 : 0));
    }
}
