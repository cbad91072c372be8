/*
 * Keeps the list of download records, runs up to mMaxDownloadThread of them at once as AsyncTasks,
 * and saves the list as JSON in download_info.json under the app's files folder. Each public
 * action changes a record's state and then calls startWaitingDownloads. That method starts waiting
 * records in list order while slots are free. Each DownloadTask writes into the record's .temp
 * path and resumes from the bytes already there. It renames the file on success and reports
 * progress, success and failure to the registered observers on the main thread.
 */
package com.lecloud.download.control;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lecloud.common.base.util.LeLog;
import com.lecloud.download.info.LeDownloadInfo;
import com.lecloud.download.observer.LeDownloadObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LeDownloadManager {
    private final File mBackupFile;
    /**
     * Order matters: startWaitingDownloads starts waiting records from the front of this list
     * first.
     */
    private List<LeDownloadInfo> mDownloadInfoList = new ArrayList<LeDownloadInfo>();
    /**
     * Copy-on-write, so an observer can unregister itself during a notification loop without
     * breaking the loop.
     */
    private final List<LeDownloadObserver> mObservers = new CopyOnWriteArrayList<LeDownloadObserver>();
    /**
     * Its size is the number of running downloads that startWaitingDownloads compares against the
     * limit. Keys are the record objects themselves, because LeDownloadInfo defines no equality of
     * its own.
     */
    private final Map<LeDownloadInfo, DownloadTask> mTasks = new HashMap<LeDownloadInfo, DownloadTask>();
    private int mMaxDownloadThread = 3;

    public LeDownloadManager(Context context) {
        mBackupFile = new File(context.getFilesDir(), "download_info.json");
        try (FileReader reader = new FileReader(mBackupFile)) {
            List<LeDownloadInfo> list = new Gson().fromJson(reader, new TypeToken<List<LeDownloadInfo>>() {
            }.getType());
            if (null != list) {
                mDownloadInfoList = list;
            }
        } catch (IOException e) {
            // no saved list yet
        }
        // A record saved while waiting (0) or downloading (1) comes back as 2. Records in states 3
        // and 4 keep their values, so finished and failed records survive a restart unchanged.
        for (LeDownloadInfo info : mDownloadInfoList) {
            info.setDownloadState(Math.max(2, info.getDownloadState())); // nothing runs yet: stopped
        }
    }

    public void addDownload(String uu, String vu, String url, String path, String name) {
        // New records start in state 0 and are saved before any task starts.
        mDownloadInfoList.add(new LeDownloadInfo(uu, vu, url, path, name));
        backupDownloadInfoList();
        startWaitingDownloads();
    }

    /**
     * Records a file that is already fully on disk. Both lengths are set to length and the state
     * to 3, so no task is ever started for it.
     */
    public void exsitDownloadFileUpdateDB(String uu, String vu, String url, String path, String name, long length) {
        LeDownloadInfo info = new LeDownloadInfo(uu, vu, url, path, name);
        info.setTotalLength(length);
        info.setDownloadLength(length);
        info.setDownloadState(3);
        mDownloadInfoList.add(info);
        backupDownloadInfoList();
    }

    public void stopDownload(LeDownloadInfo info) {
        stop(info);
        startWaitingDownloads();
    }

    public void resumeDownload(LeDownloadInfo info) {
        // Only stopped (2) or failed (4) records restart. Calling this on a waiting, running or
        // done record does nothing.
        if (info.getDownloadState() == 2 || info.getDownloadState() == 4) {
            info.setDownloadState(0);
            startWaitingDownloads();
        }
    }

    public void retryDownload(LeDownloadInfo info) {
        // A failed record restarts the same way as a stopped one. Its .temp bytes are kept, so the
        // next request asks only for the remaining range.
        resumeDownload(info);
    }

    public void stopAllDownload() {
        // Neither saves the list nor starts waiting records; LeDownloadService.onDestroy saves
        // right after calling it.
        for (LeDownloadInfo info : mDownloadInfoList) {
            stop(info);
        }
    }

    public void cancelDownload(LeDownloadInfo info, boolean isCleanSDFile) {
        // Stopping first cancels any running task, so the task no longer writes to the file that
        // may be deleted below.
        stopDownload(info);
        mDownloadInfoList.remove(info);
        if (isCleanSDFile) {
            // Deletes whatever path the record holds: the .temp file while unfinished, or the
            // final file once finishedPath was stored on success.
            new File(info.getFileSavePath()).delete();
        }
        backupDownloadInfoList();
    }

    public LeDownloadInfo findDownloadInfo(String vu) {
        for (LeDownloadInfo info : mDownloadInfoList) {
            if (info.getVu().equals(vu)) {
                return info;
            }
        }
        return null;
    }

    public boolean isDownloadCompleted(String vu) {
        LeDownloadInfo info = findDownloadInfo(vu);
        return null != info && info.getDownloadState() == 3;
    }

    /**
     * Returns the manager's own list, not a copy, so changes made through it bypass
     * backupDownloadInfoList.
     */
    public List<LeDownloadInfo> getDownloadInfoList() {
        return mDownloadInfoList;
    }

    public int getDownloadInfoSize() {
        return mDownloadInfoList.size();
    }

    /**
     * Raising the limit starts waiting records at once. Lowering it stops nothing already running
     * and only keeps new tasks from starting. With a limit of 0, every new record stays waiting.
     */
    public void setMaxDownloadThread(int maxThreadCount) {
        mMaxDownloadThread = maxThreadCount;
        startWaitingDownloads();
    }

    public List<LeDownloadObserver> getDownloadObserver() {
        return mObservers;
    }

    public void registerDownloadObserver(LeDownloadObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterDownloadObserver(LeDownloadObserver observer) {
        mObservers.remove(observer);
    }

    public void backupDownloadInfoList() {
        try (FileWriter writer = new FileWriter(mBackupFile)) {
            new Gson().toJson(mDownloadInfoList, writer);
        } catch (IOException e) {
            LeLog.w("LeDownloadManager", "download list not saved: " + e);
        }
    }

    private void stop(LeDownloadInfo info) {
        // Only waiting (0) or running (1) records are stopped. Done, failed and already stopped
        // records are left as they are.
        if (info.getDownloadState() > 1) {
            return;
        }
        DownloadTask task = mTasks.remove(info);
        if (null != task) {
            // cancel(false) lets the current read finish, after which the loop sees isCancelled
            // and exits, keeping the .temp bytes for a later resume. A cancelled AsyncTask never
            // reaches onPostExecute, which is why the record is removed from mTasks here.
            task.cancel(false);
        }
        info.setDownloadState(2);
    }

    private void startWaitingDownloads() {
        for (LeDownloadInfo info : mDownloadInfoList) {
            // Stops scanning once the limit is reached. With a limit of 3 and three running tasks,
            // a fourth waiting record stays in state 0 until a task ends and calls this again.
            if (mTasks.size() >= mMaxDownloadThread) {
                return;
            }
            if (info.getDownloadState() == 0) {
                // State 1 is set before the task runs, so a later pass cannot start the same
                // record twice.
                info.setDownloadState(1);
                DownloadTask task = new DownloadTask(info);
                mTasks.put(info, task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private static String finishedPath(LeDownloadInfo info) {
        // Removes only a trailing ".temp", so "a b.mp4.temp" becomes "a b.mp4". A path without
        // that suffix is returned unchanged.
        return info.getFileSavePath().replaceFirst("\\.temp$", "");
    }

    /**
     * Downloads one record in the background and returns null on success or an error message.
     * onPostExecute turns that result into state 3 or 4.
     */
    private class DownloadTask extends AsyncTask<Void, Long, String> {
        private final LeDownloadInfo info;

        DownloadTask(LeDownloadInfo info) {
            this.info = info;
        }

        @Override
        protected String doInBackground(Void... params) {
            File temp = new File(info.getFileSavePath());
            temp.getParentFile().mkdirs();
            // Counts the bytes already in the .temp file, which is 0 when the file does not exist
            // yet. With 1000 bytes present, the header asks for "bytes=1000-".
            long done = temp.length();
            HttpGet get = new HttpGet(info.getDownloadUrl());
            get.addHeader("Range", "bytes=" + done + "-");
            try {
                HttpResponse response = new DefaultHttpClient().execute(get);
                int code = response.getStatusLine().getStatusCode();
                if (code != 200 && code != 206) {
                    return "下载失败:" + response.getStatusLine();
                }
                // A 200 answer means the whole file is being sent. The count therefore restarts at
                // 0, and the file is opened without append, overwriting the old bytes.
                if (code == 200) {
                    done = 0;
                }
                HttpEntity entity = response.getEntity();
                // Expected full size is the bytes kept plus the bytes still to come, so 1000 kept
                // and a 49000-byte body give 50000.
                long total = done + entity.getContentLength();
                try (InputStream in = entity.getContent(); FileOutputStream out = new FileOutputStream(temp, done > 0)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // isCancelled is checked before each read, so a stop ends the loop after at
                    // most one more buffer.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        publishProgress(done, total);
                    }
                }
            } catch (IOException e) {
                return "下载失败:" + e;
            }
            // A cancelled task leaves the .temp file in place. Only a finished one is renamed to
            // its final name, and a failed rename counts as an error.
            if (!isCancelled() && !temp.renameTo(new File(finishedPath(info)))) {
                return "下载失败:无法保存文件";
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            info.setDownloadLength(values[0]);
            info.setTotalLength(values[1]);
            for (LeDownloadObserver observer : mObservers) {
                observer.onDownloadProgress(info);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            mTasks.remove(info);
            if (null == error) {
                // The record now points at the final file, and the list is saved so the done state
                // survives a restart.
                info.setFileSavePath(finishedPath(info));
                info.setDownloadState(3);
                backupDownloadInfoList();
                for (LeDownloadObserver observer : mObservers) {
                    observer.onDownloadSuccess(info);
                }
            } else {
                // Failed records are not saved here; their state stays in memory until the next
                // save.
                info.setDownloadState(4);
                for (LeDownloadObserver observer : mObservers) {
                    observer.onDownloadFailed(info, error);
                }
            }
            startWaitingDownloads();
        }
    }
}
