/*
 * Acts as a single shared front end for downloading videos, holding the save path, chosen rate,
 * toast switch and the set of in-flight requests. downloadVideo checks the manager's record and
 * that set, then hands a GPC request to a DownloadGpcResultParser built from this center and the
 * video. getDownloadUrl turns a link-shell response into an address on an AsyncTask: the
 * background step fetches it over HTTP and reads the result with SAX, and the UI-thread step
 * either calls the DownloadCallback or reports the failure. Most other public methods pass
 * straight through to LeDownloadManager.
 */
package com.lecloud.download.control;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lecloud.common.base.util.LeLog;
import com.lecloud.common.base.util.LeLog.LeLogMode;
import com.lecloud.common.cde.CDEHelper;
import com.lecloud.common.entity.Video;
import com.lecloud.common.entity.VideoRateType;
import com.lecloud.common.gpc.GpcHelper;
import com.lecloud.common.plugin.DonwloadPlugin;
import com.lecloud.download.info.LeDownloadInfo;
import com.lecloud.download.observer.LeDownloadObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * 下载的管理类
 *
 */
public class DownloadCenter implements DonwloadPlugin {
    private final String TAG = "DownloadControl";
    Context mContext;
    /**
     * Starts at STANDARD and is replaced by setDownloadRate, setDownloadRateText or a non-null
     * rate given to downloadVideo.
     */
    VideoRateType mDownloadRateType = VideoRateType.STANDARD;
    LeDownloadManager mDownloadMgr;
    /**
     * Static and public, so one value is shared by every caller and read directly by
     * DownloadGpcResultParserCallback, which appends the file name with no separator, so the path
     * must end with one.
     */
    public static String mDownloadSavePath = "/sdcard/LeCloud/downloadVedio/"; // 下载文件的保存路径（不要用相对路径）
    /**
     * Passed unchanged to every GPC request; nothing shown here changes it from 0.
     */
    int gpcRetryNum = 0;

    // 判断当前视频是否已经在下载请求队列中,防止对同一个视频创建多个相同task问题。
    private Set<String> mDownloadRequestSet = Collections.synchronizedSet(new HashSet<String>());
    /**
     * 请求下载地址失败的视频id
     */
    Map<String, String> urlRequestFaileds = new HashMap<String, String>();

    private static DownloadCenter sInstance = null;
    // 是否对用户进行提示
    private boolean isShowMsg = false;

    /**
     * Synchronized so that concurrent first calls build only one instance; once it exists, the
     * context argument of later calls is ignored.
     */
    public static synchronized DownloadCenter getInstances(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadCenter(context);
        }

        return sInstance;
    }

    private DownloadCenter(Context context) {
        mContext = context;
        mDownloadMgr = LeDownloadService.getDownloadManager(mContext);
        // Turns toasts on for the singleton, overriding the field's false initializer, until
        // allowShowMsg changes it.
        isShowMsg = true;
    }

    public void setDownloadSavePath(String path) {
        mDownloadSavePath = path;
    }

    public void setDownloadRate(VideoRateType rate) {
        mDownloadRateType = rate;
    }

    @Override
    public void setDownloadRateText(String rateText) {
        // Matching is exact and case-sensitive; text that matches no rate leaves the current rate
        // as it is, and a null argument throws NullPointerException.
        for (VideoRateType type : VideoRateType.values()) {
            if (rateText.equals(type.getValue())) {
                setDownloadRate(type);
                break;
            }
        }
    }

    /**
     * 是否允许提示信息
     */
    public void allowShowMsg(boolean isAllow) {
        isShowMsg = isAllow;
    }

    /**
     * 是否允许提示信息
     */
    public boolean isShosMsg() {
        return isShowMsg;
    }

    /**
     * 下载视频
     *
     * @param key
     * @param uu
     * @param vu
     */
    @Override
    public void downloadVideo(String key, String uu, String vu) {
        // A null rate keeps whichever rate was set last.
        downloadVideo(key, uu, vu, null);
    }

    /**
     * 下载某个清晰度的视频
     *
     * @param key
     * @param uu
     * @param vu
     * @param rateType
     */
    public void downloadVideo(String key, String uu, String vu, VideoRateType rateType) {
        if (null != rateType) {
            setDownloadRate(rateType);
        }
        DownloadVideo v = new DownloadVideo(uu, vu, key);
        // The manager's record for this vu decides the branch: none means a fresh request, and an
        // existing one is handled by its download state.
        LeDownloadInfo info = mDownloadMgr.findDownloadInfo(vu);
        List<LeDownloadObserver> downloadObservers = mDownloadMgr.getDownloadObserver();
        if (null == info) {// 判断视频是否已经在下载请求队列中
            // An empty vu is rejected with the same duplicate message. Otherwise vu is added to
            // the request set before the GPC call, so a second call for it is refused while the
            // first is pending.
            if (TextUtils.isEmpty(vu) || mDownloadRequestSet.contains(vu)) {
                if (isShosMsg()) {
                    Toast.makeText(mContext, "**该视频已经在下载任务中**", Toast.LENGTH_SHORT).show();
                }
                LeLog.w(TAG, "该视屏已经在下载队列中。。");
                if (null != downloadObservers) {
                    for (LeDownloadObserver downloadObserver : downloadObservers) {
                        downloadObserver.onDownloadMsg("该视屏已经在下载队列中");
                    }
                }
                return;
            } else {
                // 把当前视频添加到下载请求队列中
                addDownloadRequestSet(vu);
            }
        } else {
            String videoName = info.getFileName();
            // States 0 and 1 and state 3 only notify and return, and state 2 resumes; only state
            // 4, or a value not listed, falls through to a new address request.
            switch (info.getDownloadState()) {
                case 0:
                case 1:
                    if (isShosMsg()) {
                        Toast.makeText(mContext, videoName + " 已经在下载任务中", Toast.LENGTH_SHORT).show();
                    }
                    LeLog.w(TAG, "已经开始下载视屏了");
                    if (null != downloadObservers) {
                        for (LeDownloadObserver downloadObserver : downloadObservers) {
                            downloadObserver.onDownloadMsg("已经开始下载视屏了");
                        }
                    }
                    return;
                case 2: // 已经暂停了，恢复下载
                    mDownloadMgr.resumeDownload(info);
                    LeLog.d(TAG, "当前视屏停止下载了，现在恢复下载");
                    return;
                case 3:
                    if (isShosMsg()) {
                        Toast.makeText(mContext, videoName + " 已经下载完成", Toast.LENGTH_SHORT).show();
                    }
                    if (null != downloadObservers) {
                        for (LeDownloadObserver downloadObserver : downloadObservers) {
                            downloadObserver.onDownloadMsg("当前视屏已经下载成功了");
                        }
                    }
                    return;
                case 4:// 如果下载失败,删除任务,从新去获取下载的地址
                    // Passing true also removes the file already on disk, and the switch then
                    // breaks out so the request below runs again for this video.
                    mDownloadMgr.cancelDownload(info, true);
                    break;
            }
        }

        // The vu stays in the request set after this call; cancelDownload is the shown path that
        // removes it.
        GpcHelper.gpcDownloadRequest(mContext, key, uu, vu, "", "", "&playid=2", new DownloadGpcResultParser(this, v), gpcRetryNum);

    }

    /**
     * Synchronized on the center as well as through the synchronized set, so adds and removes run
     * one at a time.
     */
    private synchronized void addDownloadRequestSet(String vu) {
        mDownloadRequestSet.add(vu);
    }

    final synchronized void removeDownloadRequestSet(String vu) {
        mDownloadRequestSet.remove(vu);
    }

    /**
     * 获取下载列表数据
     */
    public List<LeDownloadInfo> getDownloadInfoList() {
        return mDownloadMgr.getDownloadInfoList();
    }

    /**
     * Rebuilt lazily if null; the live map is returned, so callers see and can change the recorded
     * failures directly.
     */
    public Map<String, String> getDownloadFailedsList() {
        if (null == urlRequestFaileds) {
            urlRequestFaileds = new HashMap<String, String>();
        }
        return urlRequestFaileds;
    }

    /**
     * 获取下载安列表大小
     */
    public int getDownloadInfoSize() {
        return mDownloadMgr.getDownloadInfoSize();
    }

    /**
     * 设置最大的下载个数
     *
     * @param maxThreadCount
     */
    public void setMaxDownloadThread(int maxThreadCount) {
        mDownloadMgr.setMaxDownloadThread(maxThreadCount);
    }


    public void resumeDownload(LeDownloadInfo downloadInfo) {
        mDownloadMgr.resumeDownload(downloadInfo);
    }

    public void stopDownload(LeDownloadInfo downloadInfo) {
        mDownloadMgr.stopDownload(downloadInfo);
    }

    public void retryDownload(LeDownloadInfo downloadInfo) {
        mDownloadMgr.retryDownload(downloadInfo);
    }

    public void stopAllDownload() {
        mDownloadMgr.stopAllDownload();
    }

    /**
     * 取消下载
     *
     * @param downloadInfo
     * @param isCleanSDFile 是否清理原有的SD卡内容
     */
    public void cancelDownload(LeDownloadInfo downloadInfo, boolean isCleanSDFile) {
        mDownloadMgr.cancelDownload(downloadInfo, isCleanSDFile);
        // Clearing the request-set entry lets the same vu be requested again through
        // downloadVideo.
        removeDownloadRequestSet(downloadInfo.getVu()); // 删除请求队列中的视频数据
    }

    public LeDownloadInfo findDownloadInfo(String vu) {
        return mDownloadMgr.findDownloadInfo(vu);
    }

    @Override
    public String getDownloadFilePath(String vu) {
        LeDownloadInfo info = findDownloadInfo(vu);
        // Returns null when the manager has no record for vu.
        return null == info ? null : info.getFileSavePath();
    }

    @Override
    public boolean isDownloadCompleted(String vu) {
        return mDownloadMgr.isDownloadCompleted(vu);
    }

    /**
     * 把下载的列表数据保存起来
     */
    public void backupDownloadInfoList() {
        mDownloadMgr.backupDownloadInfoList();
    }


    /**
     * 停止下载服务
     */
    public static void destoryDownloadService(Context context) {
        Intent intent = new Intent();
        intent.setAction("Ledownload.service.action");
        // Setting the package limits the stop request to a service with this action inside the
        // calling app.
        intent.setPackage(context.getPackageName());
        context.stopService(intent);
    }

    /**
     * 注册下载状态观察者
     */
    public void registerDownloadObserver(LeDownloadObserver observer) {
        mDownloadMgr.registerDownloadObserver(observer);
    }

    /**
     * 注销下载状态观察者
     */
    public void unregisterDownloadObserver(LeDownloadObserver observer) {
        mDownloadMgr.unregisterDownloadObserver(observer);
    }

    class DownloadVideo {
        String _uu;
        String _vu;// 视频唯一标示
        String _key;

        DownloadVideo(String uu, String vu, String key) {
            _uu = uu;
            _vu = vu;
            _key = key;
        }
    }

    /**
     * Always returns null at once; the real address arrives later through the callback on the UI
     * thread, or through the failure path.
     */
    final String getDownloadUrl(String responseLinkShellUrl, DownloadCallback callback, final DownloadVideo video) {
        String linkShellUrl = CDEHelper.newInstance(mContext).getLinkShellUrl(responseLinkShellUrl);
        LeLog.d(TAG, "下载的 linkshell鉴权Url:" + linkShellUrl);

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread, since requestDownloadUrl does blocking network I/O.
                return requestDownloadUrl(linkShellUrl);
            }

            @Override
            protected void onPostExecute(String downloadUrl) {
                LeLog.d(TAG, "下载的Url地址是:" + downloadUrl);
                // An empty or null address, or a missing callback, goes to the failure branch,
                // which notifies every observer and records the vu.
                if (!TextUtils.isEmpty(downloadUrl) && null != callback) {
                    callback.onDownloadUrlSuccess(downloadUrl);
                } else {
                    List<LeDownloadObserver> downloadObserver = mDownloadMgr.getDownloadObserver();
                    if (null != downloadObserver) {
                        for (LeDownloadObserver observer : downloadObserver) {
                            observer.onRequestDownloadUrlFailed(video._uu, video._vu, "请求下载地址失败");
                        }
                    }

                    if (null != urlRequestFaileds) {
                        // Only the first failure for a vu is recorded; the request-set entry is
                        // left in place here.
                        if (!urlRequestFaileds.containsKey(video._vu)) {
                            urlRequestFaileds.put(video._vu, "请求下载地址失败");
                        }
                    }
                }
            }
        }.execute(null, null, null);
        return null;
    }

    /**
     * linkshell方式进行请求地址
     *
     * @param durl
     */
    final String requestDownloadUrl(String durl) {
        try {
            // A null address is logged and returns null without any network request.
            if (durl == null) {
                LeLog.e(LeLogMode.KLogConsoleFile, TAG, "视屏下载失败，调度地址为null");
                return null;
            }
            HttpClient client = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(durl);
            HttpResponse response = client.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            if (null == statusLine) {
                LeLog.e(LeLogMode.KLogConsoleFile, TAG, "视屏下载失败，下载请求调度无法连接服务器");
                return null;
            }
            int code = statusLine.getStatusCode();
            // Only status 200 is parsed; any other status is logged, the client is shut down and
            // null is returned.
            if (code == 200) {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                try {
                    return parseDownloadUrl(inputStream);
                } finally {
                    // The connection manager is shut down after parsing finishes, so the stream
                    // stays readable while SAX consumes it.
                    client.getConnectionManager().shutdown();
                }
            } else {
                LeLog.e(LeLogMode.KLogConsoleFile, TAG, "下载地址请求失败。。");
                client.getConnectionManager().shutdown();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every caught exception ends here, so the caller sees the same null as for any other
        // failure.
        return null;
    }

    private String parseDownloadUrl(InputStream inputStream) {
        try {
            // 获取一个SAXParserFactory的实例
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // 禁止解析外部实体
            try {
                // Turning off external entities keeps the parser from loading entity content named
                // in the response; a parser that rejects either feature still goes on to parse.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // 解析器不支持该特性时忽略
            }
            // 获取一个SAXParser实例
            SAXParser parser = factory.newSAXParser();
            // 创建Handler对象
            MyHandler handler = new MyHandler(this);
            // 开始解析输入流
            parser.parse(inputStream, handler);
            // The address is whatever MyHandler gathered during the parse; any parser or I/O error
            // returns null.
            return handler.getDownloadurl();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析gpc返回的视频信息，保存对应清晰度的下载地址
     *
     * @param videoList
     */

    final void gpcParseJson(JSONObject videoList, LeDownloadInfo info, VideoRateType rate) {
        // A null videoList leaves info unchanged; otherwise play_url is mapped to Video with Gson
        // and its main URL is stored under the given rate.
        if (null != videoList) {
            Gson gson = new Gson();
            JSONObject videoInfo = videoList.optJSONObject("play_url");
            String definition = videoList.optString("definition");
            Video v = gson.fromJson(videoInfo.toString(), Video.class);
            v.setDefinition(definition);
            info.putVedioRateUrl(rate, v.getMain_url());
        }
    }

    static String getVideoName(JSONObject videoList) {
        String videoName = "";
        try {
            // A missing video_name throws JSONException, which is logged and leaves the empty
            // name, so the callback falls back to a timestamp name.
            videoName = videoList.getString("video_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videoName;
    }

    /**
     * 判断下载文件是否已存在，存在则返回文件大小，否则返回0
     *
     * @param downloadPath
     * @return
     */
    final long isExistDownloadFile(StringBuilder downloadPath) {
        // Returns 0 both when no file exists or the path is a directory and when the file exists
        // but is empty, so a zero-length file counts as absent.
        long fileLength = 0;
        File file = new File(downloadPath.toString());
        if (file.isFile() && file.exists()) {
            fileLength = file.length();
        }
        return fileLength;
    }
}
