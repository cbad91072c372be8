/*
 * Holds the single LeDownloadManager for the process and is the service started alongside it.
 * Destroying the service stops every download and saves the list.
 */
package com.lecloud.download.control;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class LeDownloadService extends Service {
    private static LeDownloadManager sDownloadManager;

    /**
     * Synchronized so that two first callers cannot build two managers. The service is started
     * only when the manager is created, and the manager gets the application context rather than
     * the caller's.
     */
    public static synchronized LeDownloadManager getDownloadManager(Context context) {
        if (null == sDownloadManager) {
            sDownloadManager = new LeDownloadManager(context.getApplicationContext());
            context.startService(new Intent("Ledownload.service.action").setPackage(context.getPackageName()));
        }
        return sDownloadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != sDownloadManager) {
            // stopAllDownload does not save by itself, so the backup follows to persist the
            // stopped states.
            sDownloadManager.stopAllDownload();
            sDownloadManager.backupDownloadInfoList();
        }
    }
}
