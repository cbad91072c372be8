/*
 * Robolectric tests that serve media files from a temporary folder through CloudServer and point
 * both the GPC and CDE addresses at it. They then drive the live and VOD screens and the download
 * center end to end. The test class is itself the download observer and records each event as a
 * string, so assertions can check both order and content. waitFor idles the main looper between
 * sleeps, so AsyncTask results reach their main-thread callbacks.
 */
package com.lecloud.skin.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import com.lecloud.common.cde.CDEHelper;
import com.lecloud.common.entity.VideoRateType;
import com.lecloud.common.gpc.GpcHelper;
import com.lecloud.download.control.*;
import com.lecloud.download.info.LeDownloadInfo;
import com.lecloud.download.observer.LeDownloadObserver;
import com.lecloud.skin.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Records observer callbacks as plain strings such as "progress v" or "failed v".
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest implements LeDownloadObserver {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Holds 50000 bytes filled from a fixed seed, so every run serves identical content.
     */
    private final byte[] bytes = new byte[50000];
    private HttpServer server;
    private File standard, save;
    private DownloadCenter center;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(bytes);
        File media = tmp.newFolder();
        // The same bytes go to four paths. standard ends up as the last one, u/v/标清/a b.mp4, which
        // later tests delete or replace.
        for (String path : List.of("YOUR_UU/YOUR_VU/标清/p.mp4", "u/v/高清/h.mp4", "u/w/标清/w.mp4", "u/v/标清/a b.mp4")) {
            standard = new File(media, path);
            standard.getParentFile().mkdirs();
            Files.write(standard.toPath(), bytes);
        }
        // The port actually bound is read back from the server, so both addresses target it.
        server = CloudServer.start(0, media);
        GpcHelper.sGpcServer = CDEHelper.sCdeServer = "http://127.0.0.1:" + server.getAddress().getPort();
        // Clears the static singletons so each test gets a new center and manager instead of state
        // left by the previous test.
        ReflectionHelpers.setStaticField(DownloadCenter.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LeDownloadService.class, "sDownloadManager", null);
        center = DownloadCenter.getInstances(app);
        save = tmp.newFolder();
        // Downloads go into a fresh folder per test, which is where later tests look for "a b.mp4"
        // and its .temp file.
        center.setDownloadSavePath(save + "/");
        center.registerDownloadObserver(this);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    public void onDownloadMsg(String msg) {
        events.add(msg);
    }

    public void onRequestDownloadUrlFailed(String uu, String vu, String msg) {
        events.add("url failed " + vu);
    }

    public void onDownloadProgress(LeDownloadInfo info) {
        events.add("progress " + info.getVu());
    }

    public void onDownloadSuccess(LeDownloadInfo info) {
        events.add("success " + info.getVu());
    }

    public void onDownloadFailed(LeDownloadInfo info, String msg) {
        events.add("failed " + info.getVu());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 200 rounds of 20 ms, about 4 seconds in all. Idling the main looper each
        // round runs the posted progress and onPostExecute callbacks.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private int state(String vu) {
        LeDownloadInfo info = center.findDownloadInfo(vu);
        // Returns -1 when there is no record at all, a value no real state uses.
        return null == info ? -1 : info.getDownloadState();
    }

    private void download(String vu) {
        center.downloadVideo("key", "u", vu);
    }

    private static ViewGroup player(Activity activity) {
        // The layout's first child is PlayCenter's FrameLayout. Inside it, the VideoView is child
        // 0 and, for VOD, the title is child 1.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_player)).getChildAt(0);
    }

    static ShadowVideoView video(Activity activity) {
        return shadowOf((VideoView) player(activity).getChildAt(0));
    }

    @Test
    public void liveScreenPlaysTheTypedIdFollowsTheLifecycleAndShowsTheLog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        EditText field = activity.findViewById(R.id.testET);
        // The live field starts with a default id, which the test then replaces with 42.
        assertEquals("201412083000001", field.getText().toString());
        field.setText("42");
        activity.findViewById(R.id.testBtn).performClick();
        ShadowVideoView video = video(activity);
        assertEquals(GpcHelper.sGpcServer + "/live/42", video.getVideoURIString());
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // A simulated error must reach the log file and then appear in the log dialog's text.
        video.getOnErrorListener().onError(null, 1, -1004);
        activity.findViewById(R.id.bt_showlog).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("what=1 extra=-1004"));
        activity.findViewById(R.id.bt_exit).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void vodScreenPlaysTheGpcUrlOrShowsTheErrorAndIsReleased() throws Exception {
        ActivityController<MainActivity1> controller = Robolectric.buildActivity(MainActivity1.class).setup();
        // Waits for the PLAY toast, which appears only after the GPC answer has been parsed.
        waitFor(() -> "开始播放".equals(ShadowToast.getTextOfLatestToast()));
        ShadowVideoView video = video(controller.get());
        // The path segment 标清 appears percent-encoded in the played URI.
        assertEquals(GpcHelper.sGpcServer + "/YOUR_UU/YOUR_VU/%E6%A0%87%E6%B8%85/p.mp4", video.getVideoURIString());
        assertEquals("测试视频", ((TextView) player(controller.get()).getChildAt(1)).getText().toString());
        video.getOnErrorListener().onError(null, 1, -38);
        assertEquals("播放出错", ShadowToast.getTextOfLatestToast());
        controller.get().findViewById(R.id.bt_showlog).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("extra=-38"));
        controller.destroy();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        // Appending "/nothing" makes the GPC request fail. The new screen therefore shows a third
        // toast, an error, after the PLAY toast and the earlier error.
        GpcHelper.sGpcServer += "/nothing";
        Robolectric.setupActivity(MainActivity1.class);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("播放出错", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsTheStandardFileOnceThroughGpcAndLinkshell() throws Exception {
        // Of three requests, two report the queue message to observers, and a toast is also shown.
        download("v");
        download("v");
        download("");
        assertEquals(List.of("该视屏已经在下载队列中", "该视屏已经在下载队列中"), events);
        assertEquals("**该视频已经在下载任务中**", ShadowToast.getTextOfLatestToast());
        waitFor(() -> center.isDownloadCompleted("v"));
        // The saved file must equal the served bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(center.getDownloadFilePath("v"))));
        assertTrue(events.contains("progress v"));
        assertEquals("success v", events.get(events.size() - 1));
        // With messages off, the already-done message still reaches observers, but no new toast
        // appears, so the count stays 2.
        center.allowShowMsg(false);
        download("v");
        assertEquals("当前视屏已经下载成功了", events.get(events.size() - 1));
        assertEquals(2, ShadowToast.shownToastCount());
        center.unregisterDownloadObserver(this);
        events.clear();
        // After unregistering, a request produces no events at all.
        download("v");
        assertTrue(events.isEmpty());
    }

    @Test
    public void serviceStopsWaitingDownloadsThatResumeFromTheirBytesAndAreCancelledOrSaved() throws Exception {
        // Creating the manager in setUp also starts the download service.
        assertEquals("Ledownload.service.action", shadowOf(app).getNextStartedService().getAction());
        // A limit of 0 keeps both new records waiting.
        center.setMaxDownloadThread(0);
        download("v");
        download("w");
        waitFor(() -> center.getDownloadInfoSize() == 2);
        download("v");
        assertEquals("已经开始下载视屏了", events.get(events.size() - 1));
        // Destroying the service stops waiting records, so v moves to state 2.
        Robolectric.buildService(LeDownloadService.class).create().destroy();
        assertEquals(2, state("v"));
        DownloadCenter.destoryDownloadService(app);
        assertEquals("Ledownload.service.action", shadowOf(app).getNextStoppedService().getAction());
        // 1000 zero bytes already in the .temp file make the download ask only for the rest. The
        // result therefore keeps those zeros in place of the first 1000 served bytes.
        Files.write(new File(save, "a b.mp4.temp").toPath(), new byte[1000]);
        center.setMaxDownloadThread(1);
        download("v");
        waitFor(() -> center.isDownloadCompleted("v"));
        byte[] expected = bytes.clone();
        Arrays.fill(expected, 0, 1000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(new File(save, "a b.mp4").toPath()));
        // With v done and the limit at 1, w starts at once and is in state 1.
        center.resumeDownload(center.findDownloadInfo("w"));
        assertEquals(1, state("w"));
        center.stopAllDownload();
        assertEquals(2, state("w"));
        // A new manager reads the saved list and still sees v as done.
        assertTrue(new LeDownloadManager(app).isDownloadCompleted("v"));
        center.cancelDownload(center.findDownloadInfo("v"), false);
        Files.write(new File(save, "w.mp4.temp").toPath(), new byte[1]);
        center.cancelDownload(center.findDownloadInfo("w"), true);
        // Cancelling with file cleanup deletes w's .temp file.
        assertFalse(new File(save, "w.mp4.temp").exists());
        events.clear();
        download("v");
        waitFor(() -> center.isDownloadCompleted("v"));
        // After v was cancelled without deleting its file, a new request completes with no
        // observer event.
        assertTrue(events.isEmpty());
    }

    @Test
    public void failedDownloadIsRequestedAgainOrRetried() throws Exception {
        // Turning the served file into a directory makes the download fail with state 4.
        standard.delete();
        standard.mkdir();
        download("v");
        waitFor(() -> state("v") == 4);
        download("v");
        // A new request for the failed video runs and fails again, giving a second "failed v".
        waitFor(() -> events.stream().filter("failed v"::equals).count() == 2);
        standard.delete();
        Files.write(standard.toPath(), bytes);
        // With the file restored, retryDownload resumes the failed record until it completes.
        center.retryDownload(center.findDownloadInfo("v"));
        waitFor(() -> center.isDownloadCompleted("v"));
    }

    @Test
    public void rateChoiceAndUrlFailures() throws Exception {
        center.setDownloadRateText("高清");
        // The unknown label leaves the earlier 高清 rate in place, so the file h.mp4 is downloaded.
        center.setDownloadRateText("unknown");
        download("v");
        waitFor(() -> center.isDownloadCompleted("v"));
        assertTrue(center.getDownloadFilePath("v").endsWith("/h.mp4"));
        // There is no SUPER file for w and no media at all for vu "nothing". Both requests
        // therefore land in the failed list and raise URL-failure events.
        center.downloadVideo("key", "u", "w", VideoRateType.SUPER);
        waitFor(() -> center.getDownloadFailedsList().size() == 1);
        center.downloadVideo("key", "u", "nothing", VideoRateType.STANDARD);
        waitFor(() -> center.getDownloadFailedsList().size() == 2);
        assertTrue(events.containsAll(List.of("url failed w", "url failed nothing")));
    }
}
