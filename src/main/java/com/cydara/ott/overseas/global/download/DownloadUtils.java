/*
 * Turns an episode, its programme and video into an NxbOfflinePlaybackInfo whose extra fields
 * carry them as JSON plus the quality and watch position, and reads those fields back by index
 * later. Lookups by video id go through the download manager's map, keyed by the id as text, and
 * manager states are reduced to DownloadStatus by getStatus. initDownloadManager must run first:
 * it registers the receiver for the five broadcast actions, binds the service and stores the
 * application context that getDownloadStatusMap uses.
 */
package com.cydara.ott.overseas.global.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydara.go.bean.Episode;
import com.cydara.go.bean.Image;
import com.cydara.go.bean.Programme;
import com.cydara.go.bean.Video;
import com.cydara.go.bean.VideoSubtitle;
import com.cydara.go.bean.ad.EpisodeItem;
import com.cydara.nexdownload.DownloadConfig;
import com.cydara.nexdownload.callbacks.ServiceCallback;
import com.cydara.nexdownload.client.DownloadManager;
import com.cydara.nexdownload.info.NxbInfo;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.common.Utils;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's side of offline downloads: builds the download library's info for an episode (its
 * episode, programme, video, quality and watch position kept in the info's extra fields), reads
 * the downloads back, tells each one's state, and relays the library's events as local broadcasts.
 */
public class DownloadUtils {

    public static final String ACTION_DOWNLOAD_START = "BOARDCAST_DOWNLOADSTART";
    public static final String ACTION_DOWNLOAD_PROGRESS = "BOARDCAST_DOWNLOADPROGRESS";
    public static final String ACTION_DOWNLOAD_COMPLETE = "BOARDCAST_DOWNLOADCOMPLETE";
    public static final String ACTION_DOWNLOAD_ERROR = "BOARDCAST_DOWNLOADERROR";
    public static final String ACTION_DOWNLOAD_ERROR_REDOWNLOAD_SUCCESS = "BOARDCAST_DOWNLOADERROR_REDOWNLOAD_SUCCESS";

    /**
     * Indexes into the info's extra fields; they must follow the order in which getInfo calls
     * addExtra, or every reader below gets the wrong field.
     */
    private static final int EXTRA_EPISODE = 0;
    private static final int EXTRA_PROGRAMME = 1;
    private static final int EXTRA_VIDEO = 2;
    private static final int EXTRA_QUALITY = 3;
    private static final int EXTRA_LAST_VIEW_DURATION = 4;
    private static final Gson gson = new Gson();
    /** The application, kept by initDownloadManager for the download database. */
    private static Context appContext;

    public enum DownloadStatus {
        NOT_STARTED, PENDING, PROGRESS, PAUSED, COMPLETED, FAILED
    }

    public interface DownloadDialogCallback {
        void onFirstButtonClick();

        void onSecondButtonClick();

        void onThirdButtonClick();
    }

    public interface DownloadListMapCallback {
        void onResult(HashMap<String, NxbOfflinePlaybackInfo> downloadListMap);
    }

    public interface DownloadStatusMapCallback {
        void onResult(HashMap<Integer, DownloadStatus> downloadStatusMap);
    }

    public interface DeleteCallback {
        void onDeleted();
    }

    /** What a download's info holds of the episode it is. */
    public static class DownloadData {
        public Episode episode;
        public Programme programme;
        public Video video;
        public String quality;
    }

    /** Registers the receiver for the download broadcasts and binds the download service. */
    public static void initDownloadManager(Context context, BroadcastReceiver receiver, ServiceCallback callback) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ACTION_DOWNLOAD_START, ACTION_DOWNLOAD_PROGRESS, ACTION_DOWNLOAD_COMPLETE,
                ACTION_DOWNLOAD_ERROR, ACTION_DOWNLOAD_ERROR_REDOWNLOAD_SUCCESS}) {
            filter.addAction(action);
        }
        // Must be set before getDownloadStatusMap runs, which reads the download list through it.
        appContext = context.getApplicationContext();
        // Registers on each call, even when the service is already bound; only the binding below
        // is skipped on repeat calls.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        if (!DownloadManager.getInstance().isInitialized()) {
            DownloadManager.getInstance().bindService(context, callback);
        }
    }

    public static DownloadConfig getConfig(Context context) {
        return new DownloadConfig(context);
    }

    public static void deductLocalRemainingQuota() {
        PreferencesController preferences = PreferencesController.getInstance();
        // A read then a write: e.g. 3 stored becomes 2, and before any write the resource default
        // is the starting point.
        preferences.setRemainingQuota(preferences.getRemainingQuota() - 1);
    }

    /** The info to download the video's first stream of the episode, with its subtitles and headers. */
    public static NxbOfflinePlaybackInfo getInfo(Video video, Episode episode, Programme programme, String quality,
                                                 double historySeconds) {
        List<Image> images = episode.getImages();
        // The video id and programme id go in as text, the URL is the video's first path, the
        // title joins the programme and episode names with a space (e.g. "Show" and "Ep 1" give
        // "Show Ep 1"), the image is the episode's first image path or null with no images, and
        // the signed-in user's session token is passed along.
        NxbOfflinePlaybackInfo info = new NxbOfflinePlaybackInfo(String.valueOf(video.getVideoId()),
                String.valueOf(programme.getProgrammeId()), video.getVideoPaths().get(0).getUrl(),
                programme.getProgrammeName() + " " + episode.getEpisodeName(), NxbInfo.TYPE_DEFAULT,
                images == null || images.isEmpty() ? null : images.get(0).getImagePath(), null,
                NetworkRepository.getInstance().getUser().getSessionToken(), episode.getSynopsis(), null,
                0, 0, 0, null, null, null, video.getContentId(), null, null);
        // Order matters: episode, programme and video as JSON, then quality and watch position,
        // matching EXTRA_EPISODE through EXTRA_LAST_VIEW_DURATION.
        info.addExtra(gson.toJson(episode));
        info.addExtra(gson.toJson(programme));
        info.addExtra(gson.toJson(video));
        info.addExtra(quality);
        info.addExtra(String.valueOf(historySeconds));
        info.setHeaders(Utils.getCookie(video));
        if (video.getVideoSubtitles() != null) {
            for (VideoSubtitle subtitle : video.getVideoSubtitles()) {
                // Each subtitle is added with its language as the name, the key
                // replaceVideoSubtitlePath later matches on.
                info.addSubtitle(new NxbInfo.SubtitleInfo(subtitle.getSubtitleLanguage(), subtitle.getSubtitlePath()));
            }
        }
        return info;
    }

    public static DownloadData getDataFromNxbOfflinePlaybackInfo(NxbOfflinePlaybackInfo info) {
        DownloadData data = new DownloadData();
        // Reads extras 0 to 3 back into objects; the watch position at index 4 is not part of
        // DownloadData.
        data.episode = gson.fromJson(info.getExtra(EXTRA_EPISODE), Episode.class);
        data.programme = gson.fromJson(info.getExtra(EXTRA_PROGRAMME), Programme.class);
        data.video = gson.fromJson(info.getExtra(EXTRA_VIDEO), Video.class);
        data.quality = info.getExtra(EXTRA_QUALITY);
        return data;
    }

    public static void getDownloadListMap(Context context, DownloadListMapCallback callback) {
        // Answers synchronously on the calling thread, before this method returns.
        callback.onResult(DownloadManager.getInstance().getDownloadListForMap(context));
    }

    /** The state of each episode's download (ad items are skipped). */
    public static void getDownloadStatusMap(List<? extends EpisodeItem> episodes, DownloadStatusMapCallback callback) {
        HashMap<Integer, DownloadStatus> map = new HashMap<>();
        HashMap<String, NxbOfflinePlaybackInfo> downloads = null;
        // Ad items are filtered out by isAdvert before the cast to Episode, which they would fail,
        // and episodes without a video id are left out of the map.
        for (EpisodeItem item : episodes) {
            if (!item.isAdvert() && ((Episode) item).getVideoId() != null) {
                // The download list is fetched once, lazily, so a list holding only ads or
                // episodes without a video id never asks the manager; two episodes with the same
                // video id share one entry.
                if (downloads == null) {
                    downloads = DownloadManager.getInstance().getDownloadListForMap(appContext);
                }
                int videoId = ((Episode) item).getVideoId();
                map.put(videoId, getStatus(downloads.get(String.valueOf(videoId))));
            }
        }
        callback.onResult(map);
    }

    public static DownloadStatus getStatusByVideoId(int videoId, Context context) {
        return getStatus(getDownloadedInfoByVideoId(videoId, context));
    }

    /** A download the service runs is PENDING or PROGRESS; one it doesn't is COMPLETED when whole, else PAUSED. */
    private static DownloadStatus getStatus(NxbOfflinePlaybackInfo info) {
        if (info == null) {
            return DownloadStatus.NOT_STARTED;
        }
        // Library states map one to one; any other value falls back on the stored percentage, e.g.
        // 100 gives COMPLETED and 60 gives PAUSED.
        switch (DownloadManager.getInstance().getDownloadStatus(info)) {
            case DownloadManager.PENDING:
                return DownloadStatus.PENDING;
            case DownloadManager.DOWNLOADING:
                return DownloadStatus.PROGRESS;
            case DownloadManager.PAUSED:
                return DownloadStatus.PAUSED;
            case DownloadManager.COMPLETED:
                return DownloadStatus.COMPLETED;
            default:
                return info.getStorePercent() >= 100 ? DownloadStatus.COMPLETED : DownloadStatus.PAUSED;
        }
    }

    public static NxbOfflinePlaybackInfo getDownloadedInfoByVideoId(int videoId, Context context) {
        return DownloadManager.getInstance().getDownloadListForMap(context).get(String.valueOf(videoId));
    }

    public static boolean isVideoDownloaded(Integer videoId, Context context) {
        return videoId != null && getDownloadedInfoByVideoId(videoId, context) != null;
    }

    public static boolean isDownloadedVideoComplete(Context context, int videoId) {
        return isDownloadedVideoComplete(context, getDownloadedInfoByVideoId(videoId, context));
    }

    public static boolean isDownloadedVideoComplete(Context context, NxbOfflinePlaybackInfo info) {
        return DownloadManager.getInstance().isComplete(context, info);
    }

    public static boolean isCurrentTimeEarlierThanDownloadTime(Context context, Integer videoId) {
        return isCurrentTimeEarlierThanDownloadTime(getDownloadedInfoByVideoId(videoId, context));
    }

    /** True when the device clock is set before the time the download was stored. */
    public static boolean isCurrentTimeEarlierThanDownloadTime(NxbOfflinePlaybackInfo info) {
        if (info == null || TextUtils.isEmpty(info.getStoredTime())) {
            return false;
        }
        try {
            // The stored time is parsed as "yyyy-MM-dd HH:mm:ss" in the device's time zone and
            // default locale; a missing info, an empty time or an unparsable one all count as not
            // earlier.
            return System.currentTimeMillis() < new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .parse(info.getStoredTime()).getTime();
        } catch (ParseException e) {
            return false;
        }
    }

    /** An episode may be downloaded unless the backend marks it otherwise than "enable". */
    public static boolean isEpisodeEnable(Episode episode, Context context) {
        // A null status counts as allowed; any string other than exactly "enable", in that case,
        // blocks the download.
        return episode.getEpisodeStatus() == null || "enable".equals(episode.getEpisodeStatus());
    }

    /** Seconds until the download expires (negative once expired). */
    public static long getExpiryTime(Episode episode, Context context) {
        // The expiry is treated as epoch seconds, so the current millis are divided by 1000 first;
        // e.g. expiry 1,000,000 with the clock at 999,940,000 ms leaves 60.
        return episode.getExpiryTime() - System.currentTimeMillis() / 1000;
    }

    public static long getExpiryTime(Episode episode, NxbOfflinePlaybackInfo info, Context context) {
        return getExpiryTime(episode, context);
    }

    public static Video getDownloadedVideoByVideoId(Integer videoId, Context context) {
        NxbOfflinePlaybackInfo info = getDownloadedInfoByVideoId(videoId, context);
        // The video comes from the stored JSON, then its subtitles are repointed to any files that
        // were downloaded.
        return replaceVideoSubtitlePath(info, getDataFromNxbOfflinePlaybackInfo(info).video);
    }

    public static Episode getDownloadedEpisodeByVideoId(Integer videoId, Context context) {
        NxbOfflinePlaybackInfo info = getDownloadedInfoByVideoId(videoId, context);
        return info == null ? null : getDataFromNxbOfflinePlaybackInfo(info).episode;
    }

    /** The video with each subtitle that was downloaded pointing at its stored file. */
    public static Video replaceVideoSubtitlePath(NxbOfflinePlaybackInfo info, Video video) {
        List<VideoSubtitle> subtitles = video.getVideoSubtitles();
        // Compares every stored subtitle with every subtitle of the video; a match needs the same
        // language and a non-empty getDic value, and the list entry is replaced in place, so the
        // returned video is the one passed in, changed.
        for (NxbInfo.SubtitleInfo stored : info.getSubtitle()) {
            for (int i = 0; i < subtitles.size(); i++) {
                if (!TextUtils.isEmpty(stored.getDic()) && stored.getName().equals(subtitles.get(i).getSubtitleLanguage())) {
                    subtitles.set(i, new VideoSubtitle(stored.getName(), stored.getDic()));
                }
            }
        }
        return video;
    }

    /** Deletes the video's download, its files and its rows. */
    public static void deleteVideoFromLocalStorage(Context context, String key, int videoId, DeleteCallback callback) {
        // The callback runs straight after deleteDownload returns, on the same thread.
        DownloadManager.getInstance().deleteDownload(context, getDownloadedInfoByVideoId(videoId, context));
        callback.onDeleted();
    }

    /** Keeps where watching stopped in the video's download, when it has one. */
    public static void updateLastViewDuration(Integer videoId, double seconds, Context context) {
        NxbOfflinePlaybackInfo info = getDownloadedInfoByVideoId(videoId, context);
        if (info != null) {
            // The extras are handled as one string joined by "&&", in getInfo's order; only the
            // slot at EXTRA_LAST_VIEW_DURATION is replaced, e.g. 125.5 seconds becomes "125.5",
            // and the rest are joined back unchanged before the info is saved.
            String[] extras = info.getExtra().split("&&");
            extras[EXTRA_LAST_VIEW_DURATION] = String.valueOf(seconds);
            info.setExtra(TextUtils.join("&&", extras));
            DownloadManager.getInstance().updateInfo(context, info);
        }
    }

    public static void showBottomSheetDialog(Context context, String title, String message, String first,
                                             String second, DownloadDialogCallback callback) {
        showBottomSheetDialog(context, title, message, first, second, null, callback);
    }

    /** A sheet with the title, the message and a button for each given text (null hides it). */
    public static void showBottomSheetDialog(Context context, String title, String message, String first,
                                             String second, String third, DownloadDialogCallback callback) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        for (String text : new String[]{title, message}) {
            TextView view = new TextView(context);
            view.setText(text);
            sheet.addView(view);
        }
        // Actions and texts are parallel arrays: button i shows texts[i] and runs actions[i].
        Runnable[] actions = {callback::onFirstButtonClick, callback::onSecondButtonClick, callback::onThirdButtonClick};
        String[] texts = {first, second, third};
        for (int i = 0; i < texts.length; i++) {
            Button button = new Button(context);
            button.setText(texts[i]);
            button.setVisibility(texts[i] == null ? View.GONE : View.VISIBLE);
            Runnable action = actions[i];
            button.setOnClickListener(v -> {
                // Dismisses first, so the sheet is gone before the callback runs.
                dialog.dismiss();
                action.run();
            });
            sheet.addView(button);
        }
        dialog.setContentView(sheet);
        dialog.show();
    }
}
