/*
 * Robolectric tests that drive the download library from start to end. Before each test a backend
 * is started, the battery is set to 80% discharging, and DownloadService's binder is registered
 * with the shadow application so that bindService connects. The listener records every event as a
 * string such as "progress 5011 40". Tests start downloads, spin the main looper with await until
 * an expected event or status appears, then check the stored files, the rows from getDownloadList
 * and the history tables. After each test, resetDownloadLibrary stops the downloads and nulls the
 * library's singletons so the next test starts fresh. Some tests run their own loopback HttpServer
 * to time a subtitle's answer against a pause or against the end of the video.
 */
package com.cydara.nexdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;

import com.cydara.backend.BackendServer;
import com.cydara.nexdownload.client.DownloadListener;
import com.cydara.nexdownload.client.DownloadManager;
import com.cydara.nexdownload.info.NxbInfo;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.nexdownload.server.DownloadService;
import com.cydara.nexdownload.server.DownloadServiceImpl;
import com.cydara.nexdownload.sqlite.DBOpenHelper;
import com.cydara.nexdownload.sqlite.PlaybackHistory;
import com.cydara.nexdownload.sqlite.SubtitleHistory;
import com.cydara.ott.overseas.global.TestBackend;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The download library as the app joins it: DownloadService bound as the host binds it,
 * DownloadManager's calls, the listener's events, files under the store folder and the
 * playback.db rows; episodes come from the backend stand-in's data file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Length the tests expect for a fully stored high.mp4: 256 * 1024 = 262144 bytes. A paused
     * file must be shorter than this, and the last test treats reaching it as the video being
     * done.
     */
    private static final int HIGH_SIZE = 256 * 1024;

    private BackendServer backend;
    private Application app;
    private DownloadManager manager;
    /**
     * Each listener callback appends one line here; await polls it with contains, so order matters
     * only where a test checks it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Optional hook run on every progress event; a test sets it to pause or to signal at a chosen
     * point, and clears it itself.
     */
    private Runnable onProgress;

    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onDownloadStart(NxbOfflinePlaybackInfo info, int state) {
            // The state is appended as a number, for example "start 5011 0".
            events.add("start " + info.getVideoId() + " " + state);
        }

        @Override
        public void onDownloadError(NxbOfflinePlaybackInfo info, int errorCode) {
            events.add("error " + info.getVideoId() + " " + errorCode);
        }

        @Override
        public void onDownloadProgress(NxbOfflinePlaybackInfo info, int newPercent, double storeLength) {
            // The prefix "progress 5011 " is 14 characters long (8 + space + 4 + space), which the
            // first test's substring(14) relies on to read the percent.
            events.add("progress " + info.getVideoId() + " " + newPercent);
            if (onProgress != null) {
                onProgress.run();
            }
        }

        @Override
        public void onDownloadComplete(NxbOfflinePlaybackInfo info, double storeLength) {
            events.add("complete " + info.getVideoId());
        }
    };

    @Before
    public void bindService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = TestBackend.start();
        // Set before the service binds; the low-battery test shows that 20% discharging is
        // refused, so 80% gives the other tests a level that is allowed.
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // setupService creates the service and onBind returns its binder; the shadow application
        // then hands that binder to any bindService for DownloadService's component name.
        IBinder binder = Robolectric.setupService(DownloadService.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
        manager = DownloadManager.getInstance();
        manager.registerListener(listener);
        assertTrue(manager.bindService(app));
        // bindService only asks for the connection; this await runs the main looper until the
        // manager reports that it is initialized, so no test calls it earlier.
        await(manager::isInitialized);
    }

    /** Ends the downloads and forgets the process's singletons, as a new process would. */
    @After
    public void tearDown() throws Exception {
        // Downloads are stopped before the backend goes down, so no request is left running
        // against a stopped server.
        resetDownloadLibrary(app);
        backend.stop();
    }

    /** Stops the downloads and drops the library's singletons, which Robolectric keeps from one test to the next. */
    public static void resetDownloadLibrary(Application app) throws Exception {
        DownloadServiceImpl.getInstance(app).stopAllDownload(false);
        // Runs the callbacks that stopping posted before the database is closed under them.
        shadowOf(Looper.getMainLooper()).idle();
        DBOpenHelper.getInstance(app).close();
        // Each of these static fields is set to null so the next getInstance builds a new object.
        // The names must match the library's fields; if one is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails in teardown.
        for (Object[] field : new Object[][]{{DBOpenHelper.class, "mDBHelperInstance"}, {DBOpenHelper.class, "mDB"},
                {DownloadServiceImpl.class, "sInstance"}, {DownloadManager.class, "instance"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private void battery(int level, int status) {
        // The scale of 100 makes level a percentage, so battery(20, ...) reports 20/100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        // Idling delivers the sticky broadcast to the receivers already registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The info the player screen builds for an episode of the data file, with its subtitles. */
    private NxbOfflinePlaybackInfo episode(int videoId, String title, String... subtitles) {
        // For example, the base URL followed by "media/5011/"; the video is high.mp4 and each
        // subtitle is <language>.vtt beside it.
        String base = backend.getBaseUrl() + "media/" + videoId + "/";
        NxbOfflinePlaybackInfo info = new NxbOfflinePlaybackInfo(String.valueOf(videoId), "101", base + "high.mp4", title,
                NxbInfo.TYPE_DEFAULT, null, null, null, "synopsis", null, 0, 0, 0, null, null, null, null, null, null);
        for (String language : subtitles) {
            // For example, "eng" gives .../media/5011/eng.vtt.
            info.addSubtitle(new NxbInfo.SubtitleInfo(language, base + language + ".vtt"));
        }
        return info;
    }

    private void await(String event) throws InterruptedException {
        // Exact match on a whole event string, so the state or percent must be included.
        await(() -> events.contains(event));
    }

    /** Runs the main looper, its clock following real time, until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline is in real time, not looper time.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the looper clock by 5 ms and runs whatever is due, while the sleep
            // lets worker threads move in real time, so the two clocks keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    private void download(NxbOfflinePlaybackInfo info) throws InterruptedException {
        manager.startDownload(info, new DownloadConfig(app), null);
        await("complete " + info.getVideoId());
    }

    private byte[] served(String url) throws Exception {
        // Fetches the URL again so the stored file can be compared byte for byte with what the
        // server sends.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    /**
     * Puts a first subtitle, "fre", on a loopback host whose first answer waits until the download
     * (its video begun) is paused and then goes out in two writes 200 ms apart, split after cut bytes of its body;
     * then resumes the download to its end. Later answers go out whole.
     */
    private void pauseWhileTheSubtitleIsFetched(NxbOfflinePlaybackInfo info, String vtt, int cut) throws Exception {
        byte[] body = vtt.getBytes(StandardCharsets.UTF_8);
        // asked drops at the first request, paused is released by the test once the pause has
        // taken effect, and answered drops when the first answer ends, whether or not it succeeds.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                // The full length is announced up front, so a body that is cut short falls below
                // the declared size.
                exchange.sendResponseHeaders(200, body.length);
                // Only the first request is held back; any later request, such as the fetch after
                // resume, gets the whole body at once.
                if (asked.getCount() == 0) {
                    out.write(body);
                    return;
                }
                asked.countDown();
                // Waits for the download to be paused, at most 10 s.
                paused.await(10, TimeUnit.SECONDS);
                // With cut equal to the body length, the whole body goes in the first write and
                // the second write after 200 ms is empty.
                out.write(body, 0, cut);
                out.flush();
                Thread.sleep(200);
                out.write(body, cut, body.length - cut);
            } catch (Exception e) {
                // the reader left before the answer's end
            } finally {
                // Counted down in finally, so the test's wait on answered ends even when writing
                // fails.
                answered.countDown();
            }
        });
        host.start();
        try {
            // Index 0 puts "fre" ahead of any other subtitle; the host and port come from the
            // server's bound address.
            info.addSubtitle(0, new NxbInfo.SubtitleInfo("fre", "http://" + host.getAddress().getHostString() + ":" + host.getAddress().getPort() + "/fre.vtt"));
            manager.startDownload(info, new DownloadConfig(app), null);
            // The video has begun storing too, so the paused row keeps a file and stays listed.
            File video = new File(new DownloadConfig(app).getCacheFolder(), info.getVideoId() + "/high.mp4");
            // Both conditions are needed: the subtitle request has arrived and the video file
            // already has bytes.
            await(() -> asked.getCount() == 0 && video.length() > 0);
            manager.stopDownload(info);
            await(() -> manager.getDownloadStatus(info) == DownloadManager.PAUSED);
            paused.countDown();
            // Resumes only after the first answer has finished or failed, so the fetch after
            // resume cannot meet the held answer.
            await(() -> answered.getCount() == 0);
            // Relies on the paused episode being the list's first row, which the newest-first
            // order gives when the other rows were added earlier.
            download(manager.getDownloadList(app).get(0));
        } finally {
            // Stops at once, without waiting for open exchanges.
            host.stop(0);
        }
    }

    @Test
    public void downloadReportsProgressAndCompleteAndKeepsTheFileAndItsRow() throws Exception {
        NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1", "eng");
        download(info);

        assertTrue(events.contains("start 5011 0"));
        List<Integer> percents = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("progress 5011 ")) {
                percents.add(Integer.parseInt(event.substring(14)));
            }
        }
        assertTrue(percents.size() > 2);
        for (int i = 1; i < percents.size(); i++) {
            // The check is strict, so a repeated percent fails as well as a falling one.
            assertTrue(percents + " rise", percents.get(i) > percents.get(i - 1));
        }
        assertEquals(100, (int) percents.get(percents.size() - 1));
        File video = new File(info.getStorePath(), "high.mp4");
        // The stored video must equal the server's bytes exactly.
        assertArrayEquals(served(info.getUrl()), Files.readAllBytes(video.toPath()));

        List<NxbOfflinePlaybackInfo> rows = manager.getDownloadList(app);
        assertEquals(1, rows.size());
        assertEquals("5011", rows.get(0).getVideoId());
        assertEquals(100, rows.get(0).getStorePercent());
        assertEquals(DownloadManager.COMPLETED, manager.getDownloadStatus(info));
        assertTrue(manager.isComplete(app, rows.get(0)));
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        NxbOfflinePlaybackInfo info = episode(5012, "Harbour Lights 2");
        File video = new File(new DownloadConfig(app).getCacheFolder(), "5012/high.mp4");
        // Pauses once the file has bytes; onProgress is cleared first so that later progress
        // events do not stop the download again.
        onProgress = () -> {
            if (video.length() > 0 && onProgress != null) {
                onProgress = null;
                manager.stopDownload(info);
            }
        };
        manager.startDownload(info, new DownloadConfig(app), null);
        await(() -> manager.getDownloadStatus(info) == DownloadManager.PAUSED);

        long stored = video.length();
        // Proves the stop happened partway: more than 0 and fewer than 262144 bytes stored.
        assertTrue("part stored: " + stored, stored > 0 && stored < HIGH_SIZE);
        assertFalse(events.contains("complete 5012"));

        NxbOfflinePlaybackInfo row = manager.getDownloadList(app).get(0);
        // Resumes from the listed row rather than from the original info; it must report RESUME
        // and end with the full bytes.
        download(row);
        assertTrue(events.contains("start 5012 " + DownloadManager.RESUME));
        assertArrayEquals(served(info.getUrl()), Files.readAllBytes(video.toPath()));
        assertEquals(DownloadManager.COMPLETED, manager.getDownloadStatus(info));
    }

    @Test
    public void deleteRemovesFilesAndRows() throws Exception {
        NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1", "eng");
        download(info);
        NxbOfflinePlaybackInfo row = manager.getDownloadList(app).get(0);

        manager.deleteDownload(app, row);

        assertFalse(new File(row.getStorePath()).exists());
        assertTrue(manager.getDownloadList(app).isEmpty());
        // Deleting also removes the subtitle history entry.
        assertFalse(SubtitleHistory.isExist(app, "5011"));
        assertEquals(DownloadManager.NONE, manager.getDownloadStatus(info));
    }

    @Test
    public void listShowsDownloadedEpisodesNewestFirstAfterTheQueue() throws Exception {
        NxbOfflinePlaybackInfo first = episode(5011, "Harbour Lights 1", "eng");
        NxbOfflinePlaybackInfo second = episode(5012, "Harbour Lights 2", "eng");
        manager.startDownload(first, new DownloadConfig(app), null);
        manager.startDownload(second, new DownloadConfig(app), null);
        // The second download is queued while the first runs and is reported as PENDING; both rows
        // reaching 100 below confirms that both finished.
        await("start 5012 " + DownloadManager.PENDING);
        await("complete 5012");

        List<NxbOfflinePlaybackInfo> rows = manager.getDownloadList(app);
        assertEquals(2, rows.size());
        // Newest first: the episode queued second is listed first.
        assertEquals("Harbour Lights 2", rows.get(0).getTitle());
        assertEquals("Harbour Lights 1", rows.get(1).getTitle());
        HashMap<String, NxbOfflinePlaybackInfo> map = manager.getDownloadListForMap(app);
        assertEquals(100, map.get("5011").getStorePercent());
        assertEquals(100, map.get("5012").getStorePercent());
    }

    @Test
    public void subtitlesAreStoredBesideTheVideoAndListed() throws Exception {
        NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1", "eng", "chi");
        download(info);

        NxbOfflinePlaybackInfo row = manager.getDownloadList(app).get(0);
        assertEquals(2, row.getSubtitle().size());
        for (NxbInfo.SubtitleInfo subtitle : row.getSubtitle()) {
            // Each subtitle is stored as <videoId>_<name>, for example 5011_eng, and getDic gives
            // that file's absolute path.
            File file = new File(info.getStorePath(), "5011_" + subtitle.getName());
            assertEquals(file.getAbsolutePath(), subtitle.getDic());
            assertEquals(new String(served(subtitle.getPath()), StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // Status 1 once every subtitle is stored; the failed-subtitle test expects 0.
        assertEquals(1, SubtitleHistory.getStatus(app, "5011"));
    }

    @Test
    public void missingVideoReportsTheMediaNotFoundErrorAndStops() throws Exception {
        NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1");
        info.setUrl(backend.getBaseUrl() + "media/5011/none.mp4");
        manager.startDownload(info, new DownloadConfig(app), null);

        await("error 5011 120105");
        // Waits for the status to leave DOWNLOADING before checking that no complete event was
        // sent.
        await(() -> manager.getDownloadStatus(info) != DownloadManager.DOWNLOADING);
        assertFalse(events.contains("complete 5011"));
    }

    @Test
    public void lowBatteryOrStorageRefusesAndChargingAllows() throws Exception {
        NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1");
        DownloadConfig tooBig = new DownloadConfig(app);
        // Asks for Integer.MAX_VALUE of storage, which the test expects to be refused with
        // FAIL_STORAGE.
        tooBig.setStorage(null, Integer.MAX_VALUE);
        manager.startDownload(info, tooBig, null);
        await("error 5011 " + DownloadError.FAIL_STORAGE);

        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        manager.startDownload(info, new DownloadConfig(app), null);
        await("error 5011 " + DownloadError.FAIL_BATTERY_LEVEL);
        // A refused start sends no start event and leaves no status.
        assertFalse(events.contains("start 5011 0"));
        assertEquals(DownloadManager.NONE, manager.getDownloadStatus(info));

        // The same 20% level is allowed while charging.
        battery(20, BatteryManager.BATTERY_STATUS_CHARGING);
        download(info);
    }

    @Test
    public void downloadWithNoSubtitleListCompletes() throws Exception {
        NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1");
        // A null subtitle list must be handled like an empty one.
        info.setSubtitle(null);
        download(info);
    }

    @Test
    public void aStopBeforeTheStartHasRunKeepsTheDownloadFromStarting() throws Exception {
        NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1");
        manager.startDownload(info, new DownloadConfig(app), null);
        // The looper has not run between the two calls; idling afterwards runs what the start
        // posted, and no start event may follow.
        manager.stopDownload(info);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(events.contains("start 5011 0"));
    }

    @Test
    public void rowAddedFromAPlainInfoDoesNotStopTheDownloadOfItsVideo() throws Exception {
        NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1");
        // Adds a history row built from a plain NxbInfo for the same video; the download of that
        // video must still complete.
        PlaybackHistory.addHistory(app, new NxbInfo("5011", "101", info.getUrl(), "Harbour Lights 1", NxbInfo.TYPE_DEFAULT,
                null, null, null, "synopsis", null));
        download(info);
    }

    @Test
    public void rowWithNeitherVideoIdNorUrlIsDroppedWithoutTheOtherDownloads() throws Exception {
        download(episode(5011, "Harbour Lights 1"));
        PlaybackHistory.addHistory(app, new NxbInfo());

        // Listed twice, so the count is checked after a listing has already met the row with
        // neither a video id nor a URL.
        manager.getDownloadList(app);
        assertEquals(1, manager.getDownloadList(app).size());
    }

    @Test
    public void subtitleThatAPauseCutShortIsFetchedAgainOnResume() throws Exception {
        // This text is pure ASCII, so its 40 characters are also 40 bytes and cut counts bytes.
        String vtt = "WEBVTT\n\n00:00.000 --> 00:02.000\nBonjour\n";
        // Paused before the host answers: the next subtitle's request is the one interrupted.
        NxbOfflinePlaybackInfo before = episode(5011, "Harbour Lights 1", "eng");
        pauseWhileTheSubtitleIsFetched(before, vtt, vtt.length());
        // The subtitle after the held one is still stored.
        assertTrue(new File(before.getStorePath(), "5011_eng").exists());

        // Paused while its body is read.
        NxbOfflinePlaybackInfo during = episode(5012, "Harbour Lights 2");
        // A cut of 40 / 2 = 20 bytes splits the body in the middle of its cue line.
        pauseWhileTheSubtitleIsFetched(during, vtt, vtt.length() / 2);
        // The stored file must be the whole text, not the first 20 bytes.
        assertEquals(vtt, new String(Files.readAllBytes(new File(during.getStorePath(), "5012_fre").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failedSubtitleBeforeAStoredOneIsReportedAndLeftToFetchAgain() throws Exception {
        // The test expects the fetch of "fre" to fail while "eng", which comes after it, succeeds.
        NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1", "fre", "eng");
        download(info);

        assertTrue(events.contains("error 5011 " + DownloadError.FAIL_DOWNLOAD_TTML_ERROR));
        assertTrue(new File(info.getStorePath(), "5011_eng").exists());
        // Status 0 marks the subtitles as not all stored, so the failed one stays to be fetched
        // again.
        assertEquals(0, SubtitleHistory.getStatus(app, "5011"));
    }

    @Test
    public void failedSubtitleThatEndsLastStillCompletesTheDownload() throws Exception {
        CountDownLatch videoDone = new CountDownLatch(1);
        HttpServer subtitles = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Holds the reply until the video is fully stored (or 10 s pass), then answers 404 with no
        // body, since -1 means no response body.
        subtitles.createContext("/", exchange -> {
            try {
                videoDone.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        subtitles.start();
        try {
            NxbOfflinePlaybackInfo info = episode(5011, "Harbour Lights 1");
            info.addSubtitle(new NxbInfo.SubtitleInfo("eng", "http://" + subtitles.getAddress().getHostString() + ":" + subtitles.getAddress().getPort() + "/eng.vtt"));
            File video = new File(new DownloadConfig(app).getCacheFolder(), "5011/high.mp4");
            onProgress = () -> {
                // Fires on the first progress event after the file reaches its full 262144 bytes.
                if (video.length() == HIGH_SIZE) {
                    videoDone.countDown();
                }
            };
            download(info);
            // The subtitle error is reported, yet download() still saw the complete event.
            assertTrue(events.contains("error 5011 " + DownloadError.FAIL_DOWNLOAD_TTML_ERROR));
        } finally {
            // Released again in finally so the handler is never left waiting when the test fails
            // early.
            videoDone.countDown();
            subtitles.stop(0);
        }
    }
}
