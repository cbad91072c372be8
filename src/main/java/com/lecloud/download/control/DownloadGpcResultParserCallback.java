/*
 * Turns a resolved download address into a download entry: a safe file name is derived from the
 * GPC video JSON, and a file with that name under the save path is either registered with its size
 * or added as a new download written to a ".temp" path.
 */
package com.lecloud.download.control;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONObject;

class DownloadGpcResultParserCallback implements DownloadCallback {
    private final JSONObject videoList;
    final DownloadGpcResultParser parser;

    DownloadGpcResultParserCallback(DownloadGpcResultParser parser, JSONObject videoList) {
        this.parser = parser;
        this.videoList = videoList;
    }

    @Override
    public void onDownloadUrlSuccess(String downloadUrl) {
        String videoName = DownloadCenter.getVideoName(videoList);
        if (TextUtils.isEmpty(videoName)) {
            // Without a name the file becomes the current time in milliseconds followed by ".mp4".
            videoName = System.currentTimeMillis() + ".mp4";
        }
        videoName = toFileName(videoName);

        StringBuilder dirPath = new StringBuilder(DownloadCenter.mDownloadSavePath);
        dirPath.append(videoName);
        long existFileLength = parser.center.isExistDownloadFile(dirPath);

        if (0 != existFileLength) {
            LeDownloadService.getDownloadManager(parser.center.mContext).exsitDownloadFileUpdateDB(parser.v._uu, parser.v._vu, downloadUrl, dirPath.toString(), videoName, existFileLength);
        } else {
            // The existence check uses the bare name, and only a new download gets the ".temp"
            // suffix.
            dirPath.append(".temp");
            LeDownloadService.getDownloadManager(parser.center.mContext).addDownload(parser.v._uu, parser.v._vu, downloadUrl, dirPath.toString(), videoName);
        }
    }

    private static String toFileName(String name) {
        // Replacing both separators keeps the name inside the save directory, so "a/b" becomes
        // "a_b", and "." or ".." become "_" or "__".
        String fileName = name.replace('/', '_').replace(File.separatorChar, '_');
        if (".".equals(fileName) || "..".equals(fileName)) {
            fileName = fileName.replace('.', '_');
        }
        return fileName;
    }
}
