/*
 * Download operations keyed by the video's vu: rate choice, start, file path and completion check.
 */
package com.lecloud.common.plugin;

public interface DonwloadPlugin {
    void setDownloadRateText(String rateText);

    void downloadVideo(String key, String uu, String vu);

    String getDownloadFilePath(String vu);

    boolean isDownloadCompleted(String vu);
}
