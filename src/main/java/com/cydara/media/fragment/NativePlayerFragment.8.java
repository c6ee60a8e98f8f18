package com.cydara.media.fragment;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import com.cydara.android.addownload.helper.AdDownloadManager;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.info.AdNature;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.view.PlayerGesture;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.ChapterUIController;
import com.cydara.media.view.controller.impl.NextEpisodeUIController;
import com.cydara.media.view.controller.impl.STBPlayerUIController;
import com.cydara.media.view.controller.impl.SettingUIController;
import com.cydara.media.view.controller.impl.SubtitleUIController;
import com.cydara.media.view.controller.impl.WatermarkUIController;
import com.cydara.media.youbora.YouboraManager;
import com.cydara.mediaplayer.R;
import com.cydara.timelogmanager.TimeLogManager;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativePlayerFragment extends BaseVideoPlayerFragment implements ViewController.ViewEventListener,
        OnMediaPlayerListener,
        AdPlayerControl, View.OnTouchListener {

    /**
     * Static, so every instance of this fragment shares one cached pool. Nothing shown here shuts
     * it down.
     */
    private static ExecutorService FULL_TASK_EXECUTOR = null;
    static {
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    }
    private ProgressBar loadingProgressBar = null;
    private PlayerGesture playerGesture;
    private String videoUrl = null;

    private STBPlayerUIController playerController;

    private AudioManager mAm;

    private CalMainVideoTime mCalMainVideoTime;

    private int startTime = 0;
    private boolean isLive = false;

    private IMAManager imaManager = null;
    private boolean isPlayingInstreamAd = true;

    private AdaptivePlayer player;

    private AdNature mAdType = AdNature.InStreamAd;
    private boolean hasShowedForQRCode = false;
    private boolean hasF7ForQRcode = false;
    private boolean isShowBanner = false;
    private boolean isShowUshape = false;
    private boolean isShowTcomm = false;
    private boolean isEpgMode = false;
    private ChapterUIController chapterUIController;
    private SettingUIController settingUIController;
    private SubtitleUIController subtitleUIController;
    private NextEpisodeUIController nextEpisodeUIController;
    private WatermarkUIController watemarkUIController;
    private boolean isPreRoll = true;
    private boolean watermarkEnable = false;
    private boolean heartbeatEnable = false;
    private boolean isCallinBackground = false;

    private Timer heartBeatTimer = null;

    private SharedPreferences sharedPreferences;

    private boolean isPause = false;

    private boolean isPressPause = false;

    private boolean isEnd = false;

    private boolean needRemoveAdUIContainerWorkaround = false;

    private String assetPath = "";

    @Override
    public void onPrepared(AdaptivePlayer player) {
        trackingController.doTvbPlayerVideoTracking("video prepared");
        loadingProgressBar(false);
        isCallinBackground = false;
        if (player == null) {
            return;
        }
        // When isEnd is set, the newly prepared player is released and nothing else runs. The
        // spinner and background flag have already been reset above.
        if (isEnd) {
            if (player != null) {
                player.release();
            }
            return;
        }

        // A player prepared while paused stays paused until resumed elsewhere.
        if (!isPause) {
            player.resume();
        }

        if (lifeCycleListener != null) {
            if (!isPlayingInstreamAd) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PLAY);
            }
        }
        isPressPause = false;

        // One prepare callback serves both ads and main video; isPlayingInstreamAd decides which
        // branch runs.
        if (imaManager != null && isPlayingInstreamAd) {
            imaManager.getAdPlayerCallback().onPlay();
            imaManager.getAdPlayerCallback().onResume();
        } else if (!isPlayingInstreamAd) {
            if (watemarkUIController != null
                    && watermarkEnable) {
                watemarkUIController.playWaterMark();
            }
            Log.e(TAG, "onPrepared(): play main video, start heart beat");
            // Only one heartbeat timer is created. Timer(true) makes it a daemon thread. It fires
            // at once, then every 5 * 60 * 1000 = 300000 ms.
            if (heartBeatTimer == null
                    && heartbeatEnable) {
                heartBeatTimer = new Timer(true);
                heartBeatTimer.schedule(getHeartBeatTask(), 0, 5 * 60 * 1000);
            }
            if (subtitleUIController != null) {
                subtitleUIController.showCaptionString();
            }
            if (playerController != null) {
                playerController.enableUI();
            }
            // The gesture hint shows at most once per stored preference. The flag is written with
            // commit() before showing, and on STB devices it is set without showing the icon.
            if (!isLive
                    && playerGesture != null
                    && sharedPreferences != null
                    && !sharedPreferences.getBoolean("GESTURE_ICON_SHOW", false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("GESTURE_ICON_SHOW", true);
                editor.commit();

                if (VideoPlayerFactory.getDeviceType() != null
                        && VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
                    playerGesture.showPlayerGestureIcon();
                }
            }
            // Cancel any earlier timing task so only one runs per main video start.
            if (mCalMainVideoTime != null) {
                mCalMainVideoTime.cancel(true);
                mCalMainVideoTime = null;
            }
            mCalMainVideoTime = new CalMainVideoTime(this);
            if (Build.VERSION.SDK_INT > 10) {
                mCalMainVideoTime.executeOnExecutor(FULL_TASK_EXECUTOR, new String[] {});
            } else {
                mCalMainVideoTime.execute(new String[] {});
            }
            initLiveAd();
        }

    }

    @Override
    public void onCompletion(AdaptivePlayer player) {
        System.err.println("onCompletion");
        // The player is released here only after the main video. After an ad it is left as is.
        if (this.player != null && !isPlayingInstreamAd) {
            this.player.release();
        }

        if (imaManager != null && isPlayingInstreamAd) {
            imaManager.getAdPlayerCallback().onEnded();
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STREAM_AD_END);
        } else {
            trackingController.doTvbPlayerVideoTracking("video end");
            if (imaManager != null) {
                // The ads manager must learn that content is complete before any post-roll can
                // run.
                imaManager.contentComplete();
            }
            // With a post-roll pending, main completion is not reported here; onFinishedVideoAd
            // reports it once the ad ends.
            if (imaManager == null || (imaManager != null && !imaManager.hasPostRoll())) {
                if (lifeCycleListener != null) {
                    lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_COMPLETION);
                }
            }
            YouboraManager.getInstance(currentlyAssociatedActivity).onCompletion((MediaPlayer) player.getBasePlayer());
        }
    }

    @Override
    public void onError(AdaptivePlayer player, int arg1, int arg2, int errorCode) {
        System.err.println("onError" + "arg1:" + arg1 + " arg2:" + arg2 + " errorCode:" + errorCode);

        isPressPause = false;

        // On error the player is released whether an ad or the main video was playing.
        if (this.player != null) {
            this.player.release();
        }

        if (imaManager != null && isPlayingInstreamAd) {
            imaManager.getAdPlayerCallback().onError();

            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STRRAM_AD_ERROR);
                lifeCycleListener.onTvbPlayerError(PlayerStatus.IN_STRRAM_AD_ERROR, String.valueOf(errorCode), videoUrl);
            }
        } else {
            trackingController.doTvbPlayerVideoTracking("video end");
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_ERROR);
                lifeCycleListener.onTvbPlayerError(PlayerStatus.MAIN_VIDEO_ERROR, String.valueOf(errorCode), videoUrl);
            }
            YouboraManager.getInstance(currentlyAssociatedActivity).onError((MediaPlayer) player.getBasePlayer(), arg1, arg2);
            YouboraManager.getInstance(currentlyAssociatedActivity).stopMonitor();

        }
    }

    @Override
    public void onCodedError(AdaptivePlayer player, int arg1, int arg2) {
        if (lifeCycleListener != null) {
            lifeCycleListener.onTvbPlayerError(PlayerStatus.MAIN_VIDEO_ERROR, String.valueOf(arg1), videoUrl);
        }
    }

    @Override
    public void onDRMError(AdaptivePlayer player, int arg1, int arg2) {
        trackingController.doTvbPlayerVideoTracking("video end");
        if (lifeCycleListener != null) {
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_ERROR);
            lifeCycleListener.onTvbPlayerError(PlayerStatus.MAIN_VIDEO_ERROR, String.valueOf(arg2), videoUrl);
        }
    }

    @Override
    public void onSeekStart(AdaptivePlayer player) {
        loadingProgressBar(true);
    }

    @Override
    public void onSeekComplete(AdaptivePlayer player) {
        loadingProgressBar(false);
        // If pause was pressed, a finished seek on the main video reports play status again and
        // clears the flag.
        if (isPressPause) {
            if (player != null) {
                if (lifeCycleListener != null) {
                    if (!isPlayingInstreamAd) {
                        lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PLAY);
                    }
                }
                isPressPause = false;
            }
        }
    }

    public void hideAllController() {
        if (subtitleUIController != null) {
            if (VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
                subtitleUIController.clearCaptionString();
            } else {
                subtitleUIController.hideCaptionString();
            }
        }
        if (playerController != null) {
            playerController.disableUI();
        }
        if (settingUIController != null) {
            settingUIController.hide();
        }
        if (chapterUIController != null) {
            chapterUIController.hide();
        }
        if (nextEpisodeUIController != null) {
            nextEpisodeUIController.hide();
        }
        if (watemarkUIController != null) {
            watemarkUIController.hide();
        }
    }

    private void gotoPlayAd(final String url) {
        Log.e(TAG, "loadAd()");
        if (isShowUshape) {
            hideUshape();
        }
        hideKeyUp();

        if (imaVastHandler != null) {
            imaVastHandler.removeMessages(0);
        }

        // Pending seek messages are removed only for on-demand content.
        if (getPlayer() != null && getPlayer().isInPlaybackState()) {
            if (playerController != null) {
                if (!isLive) {
                    playerController.removeSeekMessage();
                }
            }
        }

        if (watemarkUIController != null) {
            watemarkUIController.pauseWaterMark();
        }

        hideAllController();
        loadingProgressBar(true);

        // Store the main video position before the player switches to the ad. Skipped while an ad
        // is already playing, so the ad's position never overwrites it.
        if (player != null && !isPlayingInstreamAd) {
            startTime = player.getPosition();
            Log.e(TAG, "loadAd() startTime" + startTime);
        }

        // With no AudioManager the method returns with controls hidden and the spinner still
        // showing.
        if (mAm == null) {
            Log.e(TAG, "the AudioManager is null, so return");
            return;
        }

        // request focus
        if (!requestFocus()) {
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STRRAM_AD_ERROR);
                lifeCycleListener.onTvbPlayerError(PlayerStatus.IN_STRRAM_AD_ERROR, String.valueOf(10005), videoUrl);
            }
            return;
        }

        if (lifeCycleListener != null) {
            // report instream ad
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STREAM_AD_START, isPreRoll, mAdType);
        }

        YouboraManager mYouboraManager = YouboraManager.getInstance(currentlyAssociatedActivity);
        mYouboraManager.pauseHandler();
        mYouboraManager.ignoringAdHandler();

        // isPlayingInstreamAd must be set before playVideo(), because onPrepared, onCompletion and
        // onError use it to tell ad playback from main video. Duration, start time, DRM, subtitle
        // and store path are reset so main video settings do not carry over to the ad.
        if (this.player != null) {
            // start instream ad
            isPlayingInstreamAd = true;
            needRemoveAdUIContainerWorkaround = false;
            mYouboraManager.setPlayingInstreamAdStatus(true);
            this.player.setDuration(0);
            this.player.setStartTime(0);
            this.player.toggleDrmType(VideoPlayerFactory.DrmType.PLAIN);
            this.player.setVideoPath(url);
            this.player.setSubtitle(null);
            this.player.setStorePath(null);
            this.player.playVideo();
        }
        TimeLogManager.getInstance().pause();
    }

    @Override
    public void loadAd(final String url) {
        Log.d(TAG, "loadAd isPreRoll:" + isPreRoll + " isEpgMode:" + isEpgMode);

        // On STB in EPG mode no ad is played. The ads manager is told it ended at once, and the
        // pre-roll phase is closed.
        if ((VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) && isEpgMode) {
            if (imaManager != null) {
                imaManager.getAdPlayerCallback().onEnded();
            }
            isPreRoll = false;
            return;
        }

        // Ads are not loaded while isShowTcomm is set; playAd reports an error in that state.
        if (isShowTcomm) {
            return;
        }

        hasF7ForQRcode = false;
        hasShowedForQRCode = false;

        // Hide any skip-ad UI left from a previous ad before the next one starts.
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB
                && getView() != null
                && getView().findViewById(R.id.skip_ad_layout) != null) {
            isShowBanner = false;
            getView().findViewById(R.id.skip_ad_layout).setVisibility(View.GONE);

            if (getAdQrContainer() != null
                    && getAdQrContainer().findViewById(R.id.banner_skip_ad_layout) != null) {
                getAdQrContainer().findViewById(R.id.banner_skip_ad_layout).setVisibility(View.GONE);
            }
        }

        if (lifeCycleListener != null) {
            // assetPath is the file name guessed from the ad url, and it is reported with the
            // pre-roll flag.
            assetPath = URLUtil.guessFileName(url, null, null);
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.REACH_REPORT_INSTREAM_ADS,
                    assetPath, isPreRoll);
        }

        // On STB the ad is fetched through AdDownloadManager and played from the local path. Other
        // devices stream the url directly.
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {

            AdDownloadManager.GetAdCallback callback = new AdDownloadManager.GetAdCallback() {

                @Override
                public void onAdDownloadError(AdDownloadManager.AdError error) {
                    if (imaManager != null && isPlayingInstreamAd) {
                        // The failure is reported only while an ad is in progress. A null error
                        // reports 12303 as is; otherwise one digit is appended, so NETWORK_ERROR
                        // gives 123031 and GENERAL_ERROR gives 123033.
                        int code = 12303;
                        if (error != null) {
                            // Error values not matched below keep 0, so they report 123030, the
                            // same code as AD_FILE_DELETED.
                            int newCode = 0;
                            if (error == AdDownloadManager.AdError.AD_FILE_DELETED) {
                                newCode = 0;
                            }
                            else if (error == AdDownloadManager.AdError.NETWORK_ERROR) {
                                newCode = 1;
                            }
                            else if (error == AdDownloadManager.AdError.NO_AD_AVAILABLE) {
                                newCode = 2;
                            }
                            else if (error == AdDownloadManager.AdError.GENERAL_ERROR) {
                                newCode = 3;
                            }

                            // the reason digit is appended to the base code
                            code = Integer.parseInt(code + "" + newCode);
                        }

                        if (lifeCycleListener != null) {
                            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STRRAM_AD_ERROR);
                            lifeCycleListener.onTvbPlayerError(PlayerStatus.IN_STRRAM_AD_ERROR,
                                    String.valueOf(code), videoUrl);
                        }
                    }

                    // After any reported failure the ad still plays from the original remote url.
                    gotoPlayAd(url);

                }

                @Override
                public void onAdDownloadComplete(String path) {
                    Log.d(TAG, "onAdDownloadComplete" + path);

                    // A null or empty path falls back to the remote url.
                    if (!TextUtils.isEmpty(path)) {
                        gotoPlayAd(path);
                    } else {
                        gotoPlayAd(url);
                    }

                }
            };

            AdDownloadManager.getInstance().getAd(currentlyAssociatedActivity.getApplicationContext(), url, callback);

        } else {
            gotoPlayAd(url);
        }
    }

    @Override
    public void playAd() {
        Log.e(TAG, "playAd()");

        if (imaManager != null && imaManager.getAdPlayerCallback() != null) {
            imaManager.getAdPlayerCallback().onPlay();
            imaManager.getAdPlayerCallback().onResume();
        }

        if (isShowTcomm) {
            if (imaManager != null) {
                imaManager.getAdPlayerCallback().onError();

            }
        }
    }

    @Override
    public void pauseAd() {
        Log.e(TAG, "pauseAd()");
        if (this.player != null) {
            this.player.pause();
        }

        if (imaManager != null && imaManager.getAdPlayerCallback() != null) {
            imaManager.getAdPlayerCallback().onPause();
        }
    }

    @Override
    public void stopAd() {
        Log.e(TAG, "stopAd()");
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB
                && getView() != null
                && getView().findViewById(R.id.skip_ad_layout) != null) {
            getView().findViewById(R.id.skip_ad_layout).setVisibility(View.GONE);
        }

        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB
                && getView() != null
                && getAdQrContainer() != null
                && getAdQrContainer().findViewById(R.id.banner_skip_ad_layout) != null
                && !isChannelInfoForCurrentControlFragment()) {
            getAdQrContainer().findViewById(R.id.banner_skip_ad_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onFinishedVideoAd() {
        Log.e(TAG, "onFinishedVideoAd()");

        // The ad flag is cleared on every finish, but main completion is reported only for
        // on-demand content with a post-roll.
        isPlayingInstreamAd = false;
        if (!isLive) {
            if (imaManager != null && imaManager.hasPostRoll()) {
                if (lifeCycleListener != null) {
                    lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_COMPLETION);
                }
            }
        }
    }

    @Override
    public void onVideoAdFetchSuccess() {
        Log.e(TAG, "onVideoAdFetchSuccess()");
    }

    @Override
    public void onVideoAdFetchFailure(TVBMobileVideoAdAgent.TVBAdError e) {
        Log.e(TAG, "onVideoAdFetchFailure()");

        if (player != null && !isPlayingInstreamAd) {
            startTime = player.getPosition();
        }

        if (imaVastHandler != null) {
            imaVastHandler.removeMessages(0);
        }

        if (lifeCycleListener != null) {
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STRRAM_AD_SET_COMPLETED);
        }

        // This must run before isPlayingInstreamAd is cleared below, or the Youbora handlers would
        // never resume.
        if (isPlayingInstreamAd && currentlyAssociatedActivity != null) {
            YouboraManager.getInstance(currentlyAssociatedActivity).ignoredAdHandler();
            YouboraManager.getInstance(currentlyAssociatedActivity).resumeHandler();
        }

        isPlayingInstreamAd = false;
        // A failed fetch ends the pre-roll phase, so later ads are not treated as pre-roll.
        if (isPreRoll) {
            isPreRoll = false;
        }
        playMainVideo();
        showKeyUp();
    }

    @Override
    public int getPlayerDuration() {
        // While an ad is paused, fixed values are returned instead of querying the player.
        if (isPause && isPlayingInstreamAd) {
            return 60;
        }
        if (this.player == null) {
            return 0;
        }
        return this.player.getDuration();
    }

    @Override
    public int getPlayerCurrentPosition() {
        if (isPause && isPlayingInstreamAd) {
            return 10;
        }
        if (this.player == null) {
            return 0;
        }
        return this.player.getPosition();
    }

    @Override
    public int getAdDuration() {
        if (isPause && isPlayingInstreamAd) {
            return 60;
        }
        // Returns 0 outside an ad, so ad progress never comes from the main video.
        if (this.player == null || !isPlayingInstreamAd) {
            return 0;
        }
        return this.player.getDuration();
    }

    @Override
    public int getAdCurrentPosition() {
        if (isPause && isPlayingInstreamAd) {
            return 10;
        }
        if (this.player == null || !isPlayingInstreamAd) {
            return 0;
        }
        return this.player.getPosition();
    }

    @Override
    public int getPosition() {
        if (this.player == null) {
            return 0;
        }
        return this.player.getPosition();
    }
}
