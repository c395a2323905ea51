/*
 * Rebuilds RGDownloadItem objects from a Parcel for Intent extras such as the one
 * downloadAndInstall sends. Fields are read in strict sequence, so this order must match how the
 * item is written.
 */
package com.lantetix.download;

import android.os.Parcel;
import android.os.Parcelable;

final class RGDownloadItemCreator implements Parcelable.Creator {
    RGDownloadItemCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The read order maps to the constructor's parameters, which downloadAndInstall fills as
        // app id, URL and name.
        RGDownloadItem item = new RGDownloadItem(parcel.readString(), parcel.readString(), parcel.readString());
        item.setTotalSize(parcel.readLong());
        item.setCompleteSize(parcel.readLong());
        // Only a byte of exactly 1 gives true; any other value reads as false.
        item.setAutoInstall(parcel.readByte() == 1);
        return item;
    }

    @Override
    public final Object[] newArray(int size) {
        return new RGDownloadItem[size];
    }
}
