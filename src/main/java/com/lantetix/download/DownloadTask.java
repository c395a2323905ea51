/*
 * Runnable that does one item's download on the thread running it: it registers a DownloadWorker
 * in the service's workersById map under the item's id, runs it, then frees the item's URL in
 * activeUrls.
 */
package com.lantetix.download;

final class DownloadTask implements Runnable {
    private RGDownloadItem item;
    private RGDownloadService service;

    DownloadTask(RGDownloadService service, RGDownloadItem item) {
        this.service = service;
        this.item = item;
    }

    @Override
    public final void run() {
        DownloadWorker downloadWorker = new DownloadWorker(this.service, this.item);
        RGDownloadService.workersById.put(this.item.getId(), downloadWorker);
        // Any exception from the download is only printed, so the cleanup below still runs.
        try {
            downloadWorker.startDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removed under activeUrls' own lock whether or not the download succeeded, so the same
        // URL can be submitted again.
        synchronized (RGDownloadService.activeUrls) {
            RGDownloadService.activeUrls.remove(this.item.getUrl());
        }
    }
}
