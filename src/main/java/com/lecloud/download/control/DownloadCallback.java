/*
 * Receives the final download URL once it has been resolved.
 */
package com.lecloud.download.control;

interface DownloadCallback {
    void onDownloadUrlSuccess(String downloadUrl);
}
