/*
 * A download record holding ids, source URL, file path, progress and state, plus a per-rate URL
 * table. LeDownloadManager changes its state and lengths and saves the whole record through Gson.
 */
package com.lecloud.download.info;

import com.lecloud.common.entity.VideoRateType;

import java.util.HashMap;
import java.util.Map;

/**
 * A download task, saved with Gson. State: 0 waiting, 1 downloading, 2 stopped, 3 done, 4 failed.
 */
public class LeDownloadInfo {
    private String uu;
    private String vu;
    private String downloadUrl;
    /**
     * While unfinished, this is the .temp path being written. After success, the manager replaces
     * it with the path minus that suffix.
     */
    private String fileSavePath;
    private String fileName;
    /**
     * Defaults to 0, so a new record is waiting until the manager starts it.
     */
    private int downloadState;
    /**
     * Set from progress as bytes kept plus response length, and stays 0 until the first progress
     * report.
     */
    private long totalLength;
    private long downloadLength;
    /**
     * Starts empty, so getVedioRateUrl returns null for any rate never put.
     */
    private Map<VideoRateType, String> vedioRateUrls = new HashMap<VideoRateType, String>();

    /**
     * Used by Gson and by DownloadGpcResultParser, which creates an empty record for gpcParseJson
     * to fill.
     */
    public LeDownloadInfo() {
    }

    public LeDownloadInfo(String uu, String vu, String downloadUrl, String fileSavePath, String fileName) {
        this.uu = uu;
        this.vu = vu;
        this.downloadUrl = downloadUrl;
        this.fileSavePath = fileSavePath;
        this.fileName = fileName;
    }

    public String getVu() {
        return vu;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public void setDownloadLength(long downloadLength) {
        this.downloadLength = downloadLength;
    }

    public void putVedioRateUrl(VideoRateType rate, String url) {
        vedioRateUrls.put(rate, url);
    }

    public String getVedioRateUrl(VideoRateType rate) {
        return vedioRateUrls.get(rate);
    }
}
