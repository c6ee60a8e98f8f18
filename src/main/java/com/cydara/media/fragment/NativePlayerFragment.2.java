package com.cydara.media.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ProgressBar;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.oneclickbuy.view.OneClickBuyUIController;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.player.mediaplayer.VideoRenderer;
import com.cydara.media.view.PlayerGesture;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.ChapterUIController;
import com.cydara.media.view.controller.impl.NetworkConnectUIController;
import com.cydara.media.view.controller.impl.NexStreamingPlayerUIController;
import com.cydara.media.view.controller.impl.NextEpisodeUIController;
import com.cydara.media.view.controller.impl.QRCodeUIController;
import com.cydara.media.view.controller.impl.STBPlayerUIController;
import com.cydara.media.view.controller.impl.SettingUIController;
import com.cydara.media.view.controller.impl.SubtitleUIController;
import com.cydara.media.view.controller.impl.TimeShiftPlayerUIController;
import com.cydara.media.view.controller.impl.WatermarkUIController;
import com.cydara.media.youbora.YouboraManager;
import com.cydara.mediaplayer.R;
import com.cydara.timelogmanager.TimeLogManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public final class NativePlayerFragment extends BaseVideoPlayerFragment implements
        ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener {


    public static final Handler mHandler = new Handler();
    private PlayerGesture playerGesture;
    private ProgressBar loadingProgressBar = null;
    private AdaptivePlayer player;

    private WatermarkUIController watemarkUIController;
    private SubtitleUIController subtitleUIController;

    private STBPlayerUIController playerController;
    private SettingUIController settingUIController;
    private ChapterUIController chapterUIController;
    private NextEpisodeUIController nextEpisodeUIController;


    private OneClickBuyUIController mOneClickBuyUIController;

    private NetworkConnectUIController networkConnectUIController;
    private QRCodeUIController mQrCodeUIController;
    private NativeCustomTemplateAd mUshapeAd;

    private NativeCustomTemplateAd mKeyUpAd;

    private String videoUrl = null;

    private VideoRenderer mVideoRendererView;

    private int duration = 0;

    private IMAManager imaManager = null;
    /**
     * Starts true; HIDE_OCB uses it to choose between resuming the ad and toggling main playback.
     */
    private boolean isPlayingInstreamAd = true;

    private TimeLogManager.TimeLogMode mLiveAdUshapeMode;
    /**
     * -1 means no Uwall start time. With it, the blocked window in canLoadAd is -30001..-1 ms, so
     * any non-negative current time allows loading.
     */
    private long mLiveAdUwallStartTime = -1;

    private CalMainVideoTime mCalMainVideoTime;

    private OrientationEventListener mOrientationListener;

    private boolean isLand = false;

    private AudioManager mAm;

    /**
     * Any message hides the watermark, whatever its content, and records the time of the hide in
     * mCurrentTimeMillis.
     */
    private Handler watermarkDisplayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (watemarkUIController != null) {
                watemarkUIController.hide();
            }
            mCurrentTimeMillis = System.currentTimeMillis();
        }
    };

    private Timer heartBeatTimer = null;

    private boolean isPressPause = false;

    private boolean isEnd = false;

    /**
     * Every received intent is forwarded as is to remoteToPlayer.
     */
    private final BroadcastReceiver mRemoteToPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "RemoteToPlayerReceiver" + intent);
            remoteToPlayer(intent);
        }
    };

    private boolean isOCB = false;

    @Override
    public void onDestroy() {
        // Any exception during teardown is printed, not thrown; steps after the one that threw,
        // including super.onDestroy(), are then skipped.
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. It is caught here so teardown goes on, but if the first call throws, the
            // second receiver is not unregistered.
            try {
                // The remote and t-commerce receivers are only unregistered on STB devices.
                if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
                    if (getActivity() != null) {
                        getActivity().unregisterReceiver(mRemoteToPlayerReceiver);
                        getActivity().unregisterReceiver(mTcommerceReceiver);
                    }
                }
            } catch (IllegalArgumentException mE) {
                mE.printStackTrace();
            }

            TimeLogManager.getInstance().stop();
            TVBAdManager.getInstance(currentlyAssociatedActivity).destory();

            // Marks the fragment as ended before any pending handler work is dropped.
            isEnd = true;
            // mHandler is static, so passing null clears every callback and message posted to it,
            // not only those posted by this instance.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            if (watermarkDisplayHandler != null) {
                watermarkDisplayHandler.removeCallbacksAndMessages(null);
            }
            if (imaVastHandler != null) {
                imaVastHandler.removeCallbacksAndMessages(null);
            }

            if (networkConnectUIController != null) {
                Log.e(TAG, "onDestroy(): networkConnectUIController.onDestroy()");
                networkConnectUIController.onDestroy();
                networkConnectUIController = null;
            }

            // Audio focus is given up with the same listener before both references are cleared;
            // if either is null, nothing is abandoned.
            if (mAm != null && afChangeListener != null) {
                mAm.abandonAudioFocus(afChangeListener);
                afChangeListener = null;
                mAm = null;
            }

            // The listener hears MAIN_VIDEO_END before the IMA manager and player below are
            // released.
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_END);
            }

            // onEnd() is called before destory(true), and the field is then nulled so later calls
            // see no manager.
            if (imaManager != null) {
                imaManager.onEnd();
                imaManager.destory(true);
                imaManager = null;
            }
            if (player != null) {
                player.release();
                player = null;
            }
            if (mVideoRendererView != null) {
                mVideoRendererView.release();
                mVideoRendererView = null;
            }
            if (currentlyAssociatedActivity != null) {
                YouboraManager.getInstance(currentlyAssociatedActivity).stopMonitor();
            }
            if (imaVastHandler != null) {
                imaVastHandler.removeMessages(0);
            }

            if (mOrientationListener != null) {
                mOrientationListener.disable();
                mOrientationListener = null;
            }

            // The timer is cancelled and purged; even if that throws, the field is still cleared.
            if (heartBeatTimer != null) {
                Log.e(TAG, "onPause(): cancel heart beat task");
                try {
                    heartBeatTimer.cancel();
                    heartBeatTimer.purge();
                    heartBeatTimer = null;
                } catch (Exception mE) {
                    heartBeatTimer = null;
                }
            }

            if (watemarkUIController != null) {
                watemarkUIController.destoryWaterMark();
            }
            if (subtitleUIController != null) {
                subtitleUIController.clearCaptionString();
            }

            // These references are dropped only after the watermark and subtitle controllers above
            // have done their own cleanup.
            loadingProgressBar = null;
            playerController = null;
            settingUIController = null;
            chapterUIController = null;
            watemarkUIController = null;
            nextEpisodeUIController = null;
            networkConnectUIController = null;
            subtitleUIController = null;
            playerGesture = null;
            mQrCodeUIController = null;

            // Each held native ad is handed to TVBAdManager for destruction before its reference
            // is cleared below.
            if (mUshapeAd != null) {
                TVBAdManager.getInstance(getContext())
                        .destroyMethod(mUshapeAd);
            }
            if (mKeyUpAd != null) {
                TVBAdManager.getInstance(getContext())
                        .destroyMethod(mKeyUpAd);
            }

            mUshapeAd = null;
            mKeyUpAd = null;

            // Cancels the main-video time calculation so it does not outlive the fragment.
            if (mCalMainVideoTime != null) {
                mCalMainVideoTime.cancel(true);
                mCalMainVideoTime = null;
            }

            super.onDestroy();
        } catch (Exception mE) {
            mE.printStackTrace();
        }
    }


    /**
     * The orientation is stored even when there is no player yet; exceptions from the player's own
     * handling are printed, not thrown.
     */
    @Override
    public void onConfigurationChanged(boolean isLandscape) {
        this.isLand = isLandscape;
        if (player != null) {
            try {
                player.onConfigurationChanged();
            } catch (Exception mE) {
                mE.printStackTrace();
            }
        }
    }

    @Override
    public String getVideoPath() {
        return videoUrl;
    }

    @Override
    public boolean canLoadAd() {
        // With no U-shape ad held, loading is always allowed. Otherwise, in NON_SCTE mode, loading
        // is blocked from 30 s before the Uwall start up to the start itself. For example, with a
        // start of 100000 ms it is blocked from 70000 to 100000 inclusive.
        if(mUshapeAd == null){ return true; }

        // Outside NON_SCTE mode, or outside the 30 seconds before the Uwall start time, a new ad may be loaded
        return mLiveAdUshapeMode != TimeLogManager.TimeLogMode.NON_SCTE || mUshapeAd == null || TimeLogManager.getInstance().getLiveAdIntervalCurrentTime() <  mLiveAdUwallStartTime - 30000L || TimeLogManager.getInstance().getLiveAdIntervalCurrentTime()  > mLiveAdUwallStartTime;
    }

    /**
     * Maps UI controller events to player actions and listener callbacks. The QR code branches
     * read args[0..4] and most OCB branches read args[0..3], so senders must pass at least that
     * many arguments.
     */
    @Override
    public void onViewEvent(ViewController.ViewEvent mEvent, Object... args) {

        if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.PLAY_BUTTON || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.PLAY_BUTTON) {
            trackingController.doTvbPlayerClickEventTracking("play btn clicked");
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PLAY);
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.PLAY_BUTTON_CLICKED);
            // isPressPause records a user pause, and the time log is paused and resumed together
            // with it.
            isPressPause = false;
            TimeLogManager.getInstance().resume();
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.PAUSE_BUTTON || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.PAUSE_BUTTON) {
            trackingController.doTvbPlayerClickEventTracking("pause btn clicked");
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PAUSE);
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.PAUSE_BUTTON_CLICKED);
            isPressPause = true;
            TimeLogManager.getInstance().pause();
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEKBAR || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEKBAR) {
            trackingController.doTvbPlayerClickEventTracking("seeked");
            // After a seekbar seek, playback resumes if a player exists.
            if (player != null) {
                player.resume();
            }
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_FORWARD || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_FORWARD) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEKBAR_FORWARD_DETECTED);
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_BACKWARD || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_BACKWARD) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEKBAR_BACKWARD_DETECTED);
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_STAY || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_STAY) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEKBAR_STAY_DETECTED);
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_FROM) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEK_FROM, args);
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_TO) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEK_TO, args);

        } else if (mEvent == SettingUIController.PlayerUIControllerViewEvent.DONE) {
            settingUIController.hide();
            playerController.enableUI();
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SETTING_DONE_BUTTON_CLICKED);
        } else if (mEvent == SettingUIController.PlayerUIControllerViewEvent.QUALITY) {
            settingUIController.hide();
            playerController.enableUI();
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_QUALITY_SELECTION);
        } else if (mEvent == SettingUIController.PlayerUIControllerViewEvent.AUDIO) {
            settingUIController.hide();
            playerController.enableUI();

            // Collects the player's audio languages and the index of the current one; audioIdx
            // stays 0 when no entry matches.
            List<String> audioList = new ArrayList<String>();
            List<String> audioLanguage = player.getAudioLanguage();
            int audioIdx = 0;
            String currentAudioName = "";
            for (int i = 0; i < audioLanguage.size(); i++) {
                if (audioLanguage.get(i) == player.getCurrentAudioLanguage()) {
                    currentAudioName = audioLanguage.get(i);
                    audioIdx = i;
                }
                audioList.add(audioLanguage.get(i));
            }
            // A non-empty list is sent as "v4" with the index and list; otherwise only "v2" is
            // sent.
            if (audioList.size() > 0 && audioLanguage != null && audioLanguage.size() > 0) {
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_VIDEO_CHANNEL_SELECTION, "v4", audioIdx, audioList);
            } else {
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_VIDEO_CHANNEL_SELECTION, "v2");
            }
        } else if (mEvent == SettingUIController.PlayerUIControllerViewEvent.SUBTITLE) {
            settingUIController.hide();
            playerController.enableUI();

            // Same as the audio branch, for subtitle languages; subtitleIdx stays 0 when no entry
            // matches.
            List<String> subtitleList = new ArrayList<String>();
            List<String> subtitleLanguage = player.getSubtitleLanguage();
            int subtitleIdx = 0;
            String subtitleLanguageName = "";
            for (int i = 0; i < subtitleLanguage.size(); i++) {
                if (subtitleLanguage.get(i) == player.getCurrentSubtitleLanguage()) {
                    subtitleLanguageName = subtitleLanguage.get(i);
                    subtitleIdx = i;
                }
                subtitleList.add(subtitleLanguage.get(i));
            }
            if (subtitleList.size() > 0 && subtitleLanguage != null && subtitleLanguage.size() > 0) {
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_SUBTITLE_SELECTION, "v4", subtitleIdx, subtitleList);
            } else {
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_SUBTITLE_SELECTION, "v2");
            }
        } else if (mEvent == ChapterUIController.PlayerUIControllerViewEvent.DONE) {
            if (chapterUIController != null) {
                chapterUIController.hide();
            }
            playerController.enableUI();
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.CHAPTER_MARK_DONE_BUTTON_CLICKED);
        } else if (mEvent == ChapterUIController.PlayerUIControllerViewEvent.CHAPTER_ITEM) {
            if (chapterUIController != null) {
                chapterUIController.hide();
            }
            playerController.enableUI();

            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.CHAPTER_MARK_ITEM_CLICKED);
        } else if (mEvent == NextEpisodeUIController.PlayerUIControllerViewEvent.NEXT_EPISODE) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.NEXT_EPISODE_BUTTON_CLICKED);
        } else if (mEvent == NexStreamingPlayerUIController.PlayerUIControllerViewEvent.CLEAR_CAPTIONSTRING || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.CLEAR_CAPTIONSTRING || mEvent == TimeShiftPlayerUIController
                .PlayerUIControllerViewEvent.CLEAR_CAPTIONSTRING) {
            if (subtitleUIController != null) {
                subtitleUIController.clearCaptionString();
            }
        } else if (mEvent == QRCodeUIController.PlayerUIControllerViewEvent.HIDE_SMS) {
            hideQRCode(false);
        } else if (mEvent == QRCodeUIController.PlayerUIControllerViewEvent.SHOW_QRCODE) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_SHOW, args[0], args[1], args[2], args[3], args[4]);
        } else if (mEvent == QRCodeUIController.PlayerUIControllerViewEvent.SHOW_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_SMS_SHOW, args[0], args[1], args[2], args[3], args[4]);
        } else if (mEvent == QRCodeUIController.PlayerUIControllerViewEvent.SEND_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_SMS_SEND, args[0], args[1], args[2], args[3], args[4]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SHOW_OCB) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SHOW, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SHOW_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_SHOW, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.HIDE_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_HIDE, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SEND_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_SEND, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SEND_SMS_SUCCESS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_SEND_SUCCESS, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SEND_SMS_FAIL) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_SEND_FAIL, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SEND_REMOTE_SUCCESS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_REMOTE_SEND_SUCCESS, args[0], args[1], args[2], args[3]);


            // args[5] is the URL and args[6] is the device id, both Strings. A missing or wrongly
            // typed argument is caught and printed after OCB_REMOTE_SEND_SUCCESS has already been
            // reported.
            try {
                String url = (String) args[5];
                String device_id = (String) args[6];
                if (lifeCycleListener != null) {
                    // The URL is only forwarded and broadcast to the remote when both the URL and
                    // the device id are non-empty; the broadcast carries this fragment's duration.
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(device_id)) {
                        lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_FROM_REMOTE, url);
                        if (currentlyAssociatedActivity != null) {
                            Intent intent = new Intent("com.cydara.stb.action.QRCODE_URL_TO_REMOTE");
                            intent.putExtra("url", url);
                            intent.putExtra("duration", duration);
                            intent.putExtra("device_id", device_id);
                            intent.putExtra("source", "oneclickbuy");
                            currentlyAssociatedActivity.sendBroadcast(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.HIDE_OCB) {

            // Leaving OCB resets the ad action type to NORMAL, but only while the activity is
            // neither finishing nor destroyed.
            isOCB = false;
            if (currentlyAssociatedActivity != null && !currentlyAssociatedActivity.isFinishing() && !currentlyAssociatedActivity.isDestroyed()) {
                TVBAdManager.getInstance(currentlyAssociatedActivity).setActionType(TVBAdManager.ActionType.NORMAL);
            }
            // The OCB controller is destroyed and dropped, so a later SHOW_OCB needs a new one.
            if (mOneClickBuyUIController != null) {
                mOneClickBuyUIController.onDestroy();
                mOneClickBuyUIController = null;
            }
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_HIDE, args[0], args[1], args[2], args[3]);
            // If an in-stream ad was playing, the player is resumed and the ad restarted.
            // Otherwise, main playback is toggled back only when the player is in a playback
            // state.
            if (isPlayingInstreamAd) {
                if (player != null) {
                    player.resume();
                }
                playAd();

            } else {
                if (getPlayer() != null && getPlayer().isInPlaybackState()) {
                    if (playerController != null) {
                        playerController.playorpause();
                        if (subtitleUIController != null)
                            subtitleUIController.showCaptionString();
                    }
                }
            }

        }
    }

    /**
     * Layout this fragment inflates.
     */
    @Override
    protected int getContentView() {
        return R.layout.fragment_video_player_base_native;
    }
}
