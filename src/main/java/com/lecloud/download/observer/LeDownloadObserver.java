/*
 * Callbacks through which download progress, results, messages and URL failures reach the app.
 * LeDownloadManager's tasks call the progress, success and failure methods.
 */
package com.lecloud.download.observer;

import com.lecloud.download.info.LeDownloadInfo;

/**
 * Download events, always called on the main thread.
 */
public interface LeDownloadObserver {
    void onDownloadMsg(String msg);

    void onRequestDownloadUrlFailed(String uu, String vu, String msg);

    void onDownloadProgress(LeDownloadInfo info);

    void onDownloadSuccess(LeDownloadInfo info);

    void onDownloadFailed(LeDownloadInfo info, String msg);
}
