package com.cydara.media.fragment;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.cydara.media.api.MediaAPI;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.enums.VideoPlayerTrackingType;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.player.mediaplayer.VideoRenderer;
import com.cydara.media.view.PlayerGesture;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.ChapterUIController;
import com.cydara.media.view.controller.impl.NextEpisodeUIController;
import com.cydara.media.view.controller.impl.QRCodeUIController;
import com.cydara.media.view.controller.impl.STBPlayerUIController;
import com.cydara.media.view.controller.impl.SettingUIController;
import com.cydara.media.view.controller.impl.SubtitleUIController;
import com.cydara.media.view.controller.impl.WatermarkUIController;
import com.cydara.mediaplayer.R;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class NativePlayerFragment extends BaseVideoPlayerFragment implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener {
	public static final Handler mHandler = new Handler();

	private FrameLayout adPlaceHolder;
	private FrameLayout adUiContainer;
	private ChapterUIController chapterUIController;
	private AudioManager mAm;
	private QRCodeUIController mQrCodeUIController;
	private NativeCustomTemplateAd mUshapeAd;
	private VideoRenderer mVideoRendererView;
	private NextEpisodeUIController nextEpisodeUIController;
	private AdaptivePlayer player;
	private FrameLayout playerContainer;
	private STBPlayerUIController playerController;
	private PlayerGesture playerGesture;
	private SettingUIController settingUIController;
	private SubtitleUIController subtitleUIController;
	private WatermarkUIController watemarkUIController;
	private boolean isLive = false;
	private boolean isShareMoment = false;
	private IMAManager imaManager = null;
	/**
	 * This starts true, so the progress loop exits at once and touch gestures stay off until an ad
	 * state clears it.
	 */
	private boolean isPlayingInstreamAd = true;
	private long mLiveAdDisplayTime = -1L;
	private boolean isShowUshape = false;
	private boolean shownNextEpisode = false;
	private String memberToken = null;
	private String uuid = null;
	private int milliSecWatermark = 0;
	private int secondWatermarkDisplayTime = 0;
	private Timer heartBeatTimer = null;
	private long mCurrentTimeMillis = 0L;
	private int watemark_interval = 0;

	//Some Workarounds
	private boolean needRemoveAdUIContainerWorkaround = false;
	private boolean needRemoveOKForUwallWorkaround = false;
	/**
	 * A value of -1 means no U shape resize is pending; a positive value is the time the U shape
	 * was last shown.
	 */
	private long mLastUshapeShowTimeWorkaround = -1;

	/*
	 * Builds the heart beat task
	 */
	private TimerTask getHeartBeatTask() {
		return new TimerTask() {

			@Override
			public void run() {
				Log.e(TAG, "VideoHeartBeatHelper.run(): Send heart beat");
				MediaAPI.requestVideoHeartBeat(new MediaAPI.VideoHeartBeatListener() {

					@Override
					public void onReceiveHeartBeat(MediaAPI.HeartBeatStatus status) {
						Log.e(TAG, "VideoHeartBeatHelper.onReceiveHeartBeat(): status = " + status.name());
						boolean needStopPlaying = false;
						// Only KICK_OUT and USAGE_EXCEED_LIMIT stop playback; any other status is
						// ignored. The listener is notified before teardown begins.
						if (status == MediaAPI.HeartBeatStatus.KICK_OUT) {
							needStopPlaying = true;
							if (lifeCycleListener != null) {
								lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.HEART_BEAT_KICK_OUT);
							}
						} else if (status == MediaAPI.HeartBeatStatus.USAGE_EXCEED_LIMIT) {
							needStopPlaying = true;
							if (lifeCycleListener != null) {
								lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.HEART_BEAT_USAGE_EXCEED_LIMIT);
							}
						}
						if (needStopPlaying) {
							// Teardown releases the player and ad manager first, then hides the
							// renderer and detaches every overlay from playerContainer.
							if (player != null)
								player.release();
							if(imaManager!=null){
								imaManager.destory();
								imaManager = null;
							}
							if (mVideoRendererView != null)
								mVideoRendererView.setVisibility(View.GONE);
							if (watemarkUIController != null)
								watemarkUIController.destoryWaterMark();
							if (subtitleUIController != null && playerContainer != null)
								playerContainer.removeView(subtitleUIController.getContainerView());
							if (playerController != null && playerContainer != null)
								playerContainer.removeView(playerController.getContainerView());
							if (settingUIController != null && playerContainer != null)
								playerContainer.removeView(settingUIController.getContainerView());
							if (chapterUIController != null && playerContainer != null)
								playerContainer.removeView(chapterUIController.getContainerView());
							if (nextEpisodeUIController != null && playerContainer != null)
								playerContainer.removeView(nextEpisodeUIController.getContainerView());
							if (watemarkUIController != null && playerContainer != null)
								playerContainer.removeView(watemarkUIController.getContainerView());
							if (playerGesture != null && playerContainer != null)
								playerContainer.removeView(playerGesture);
							if (mQrCodeUIController != null && playerContainer != null) {
								playerContainer.removeView(mQrCodeUIController.getContainerView());
							}
							// Detaching from its actual parent also covers a QR view attached
							// somewhere other than playerContainer.
							if (mQrCodeUIController != null && mQrCodeUIController.getContainerView() != null) {
								try {
									ViewParent parent = mQrCodeUIController.getContainerView().getParent();
									if (parent != null && parent instanceof ViewGroup) {
										((ViewGroup) parent).removeView(mQrCodeUIController.getContainerView());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							watemarkUIController = null;
							nextEpisodeUIController = null;
							playerGesture = null;
							// Stop heart beat timer
							if (heartBeatTimer != null) {
								Log.e(TAG, "updateVideo(): cancel heart beat task");
								try {
									heartBeatTimer.cancel();
									heartBeatTimer.purge();
									heartBeatTimer = null;
								} catch (Exception e) {
									heartBeatTimer = null;
								}
							}
						}
					}
				}, memberToken, uuid, 5 * 60 * 1000L);
			}
		};
	}

	/**
	 * Returns true only for AUDIOFOCUS_REQUEST_GRANTED; a delayed or failed grant returns false.
	 */
	private boolean requestFocus() {
		int result = mAm.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		Log.e(TAG, "requestFocus" + result);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			return true;
		else
			return false;
	}
	/************************************
	 * Override Methods
	 ************************************/
	@Override
	public void onVideoResume() {

	}

	@Override
	public void changeQuality(String hdqid, String protocol, HashMap<String, String> drm) {

	}

	@Override
	public int getVolume() {
		// The volume reported is always 100, whatever the device volume.
		return 100;
	}

	@Override
	public String getCurrentAudioLanguage() {
		if (player != null)
			return player.getCurrentAudioLanguage();
		else
			return null;
	}

	@Override
	public String getCurrentSubtitleLanguage() {
		if (player != null)
			return player.getCurrentSubtitleLanguage();
		else
			return null;
	}

	@Override
	public List<String> getAudioLanguage() {
		if (player != null)
			return player.getAudioLanguage();
		else
			return null;
	}

	@Override
	public List<String> getSubtitleLanguage() {
		if (player != null)
			return player.getSubtitleLanguage();
		else
			return null;
	}


	@Override
	public void onVideoStart() {

	}

	@Override
	public void onVideoAdsDataSendingRequest() {
		if (trackingController != null)
			trackingController.doTvbInStreamAdTracking(VideoPlayerTrackingType.IN_STREAM_ADS_DATA_REQUEST);
	}

	@Override
	public void onVideoAdsDataResponese(boolean isSuccess) {
		if (trackingController != null)
			trackingController.doTvbInStreamAdTracking(VideoPlayerTrackingType.IN_STREAM_ADS_DATA_RESPONSE, isSuccess);
	}

	@Override
	public void onVideoAdsEventResponse(boolean isSuccess, int contentType, int adsCount, int index, double duration, String errorMessage) {
		if (trackingController != null)
			trackingController.doTvbInStreamAdTracking(VideoPlayerTrackingType.IN_STREAM_ADS_EVENT_RESPONSE, isSuccess, contentType, adsCount, index, duration);

		String orderId = "";
		String advertiserId = "";
		String creativeId = "";
		try{
			// Each ad identifier stays an empty string when the agent or its info is missing or
			// the lookup throws. The lifecycle listener is still notified.
			if(imaManager!=null && imaManager.getTvbMobileVideoAdAgent()!=null && imaManager.getTvbMobileVideoAdAgent().getInfo()!=null){
				TVBMobileVideoAdAgent.Info info = imaManager.getTvbMobileVideoAdAgent().getInfo();
				orderId = info.getOrderId();
				advertiserId = info.getAdvertiserId();
				creativeId = info.getCreativeId();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		if(lifeCycleListener != null){
			lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.INSTREAM_ADS_RESPONSE,isSuccess,contentType,adsCount,index,duration,errorMessage,creativeId,orderId,advertiserId);
		}
	}

	@Override
	public void onVideoAdsError(int errorCode) {

	}

	@Override
	public void onVideoAdsSkip() {
		if (lifeCycleListener != null)
			lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_ADS_SKIP_UI);

		// On STB devices the skip-ad layout is restyled: it gets a back icon, left-aligned content
		// with 40 px padding, and a different background.
		if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
			if (getView() != null && getView().findViewById(R.id.skip_ad_layout) != null) {
				Log.d(TAG, "Build.MODEL" + Build.MODEL);
				getView().findViewById(R.id.skip_ad_layout).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.skip_ad_container).setVisibility(View.VISIBLE);
				((ImageView) getView().findViewById(R.id.skip_ad_icon)).setImageDrawable(getResources().getDrawable(R.drawable.back_icon));
				getView().findViewById(R.id.learn_more_container).setBackground(null);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getView().findViewById(R.id.learn_more_container).getLayoutParams();
				layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				getView().findViewById(R.id.learn_more_container).setLayoutParams(layoutParams);
				((LinearLayout) getView().findViewById(R.id.learn_more_container)).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				getView().findViewById(R.id.learn_more_container).setPadding(40, 0, 0, 0);
				getView().findViewById(R.id.ad_container).setBackground(getResources().getDrawable(R.drawable.skip_ad_bg02));
				getView().findViewById(R.id.skip_ad_container).setPadding(40, 0, 0, 0);
				getView().findViewById(R.id.skip_ad_container).post(new Runnable() {

					@Override
					public void run() {
						if (Build.MODEL != null && Build.MODEL.equalsIgnoreCase("A12")) {
						}
					}
				});
			}
		}
	}

	@Override
	public void onPreViewStarted(AdaptivePlayer mediaPlayer, long elapsedTime) {

	}

	@Override
	public void onPreViewStopped(AdaptivePlayer mediaPlayer, long elapsedTime) {

	}

	@Override
	public void onSeekError(AdaptivePlayer player) {

	}


	@Override
	public AdaptivePlayer getPlayer() {
		return player;
	}

	@Override
	public ViewController getController() {
		if (playerController != null) {
			return playerController;
		} else {
			return null;
		}
	}


	@Override
	public <E extends ViewController.ViewEvent> void setViewVisibility(E view, int visibility) {

	}
	
	/**
	 * Call to update time and set loop function
	 */
	protected static class CalMainVideoTime extends AsyncTask<String, Integer, Object> {
		int playbacktime = 0;
		int mDuration = 0;
		int count = 0;
		private WeakReference<NativePlayerFragment> mFragmentRef;

		public CalMainVideoTime(NativePlayerFragment fragment) {
			mFragmentRef = new WeakReference<NativePlayerFragment>(fragment);
		}

		@Override
		protected void onPreExecute() {
			// The duration is read once here. If the player is null it stays 0, and the loop then
			// runs only for live streams.
			NativePlayerFragment fragment = mFragmentRef.get();
			if(fragment == null)
				return;
			if (fragment.player != null) {
				mDuration = fragment.getPlayerDuration();
			}
		}

		@Override
		protected Object doInBackground(String... arg0) {
			try {
				NativePlayerFragment fragment = mFragmentRef.get();
				// Polls once a second while the player is in playback state, the position is below
				// the duration (or the stream is live), and no in-stream ad is playing. It
				// publishes a position only while actually playing.
				while (fragment.player != null && fragment.player.isInPlaybackState() & (playbacktime < mDuration || fragment.isLive) & !fragment.isPlayingInstreamAd) {
					try {
						if(fragment.player.isPlaying()){
							if(playbacktime > fragment.player.getPosition()){
								Log.e(TAG, "live error = playbacktime " + playbacktime + " getPosition" + fragment.player.getPosition());
							}
							playbacktime = fragment.player.getPosition();
							this.publishProgress(playbacktime);
						}
						if(isCancelled()){
							return null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				NativePlayerFragment fragment = mFragmentRef.get();
				if(fragment == null)
					return;
				if (fragment.player == null || values == null)
					return;
				int currentPosition = values[0];

				// Fires on every tenth update, which is about every ten seconds at one publish per
				// second. Live streams report the player's current date-time instead of the
				// position.
				if (count == 9) {
					if (fragment.lifeCycleListener != null)
						fragment.lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEKBAR_MOVMENT_DETECTED, fragment.isLive ? fragment.player.getCurrentDateTime() : currentPosition);
					count = 0;
				} else {
					count++;
				}

				Log.e(TAG, "onProgressUpdate(): currentPosition = " + currentPosition);

				// In share-moment mode playback pauses on reaching the duration, and the listener
				// gets SHARING_END.
				if (fragment.isShareMoment && currentPosition >= mDuration) {
					if (fragment.player != null) {
						fragment.player.pause();
						fragment.lifeCycleListener.onTvbPlayerChangeStatus(BaseVideoPlayerFragment.PlayerStatus.SHARING_END);
					}
				}
				// Within the last 10,000 ms the next-episode button is shown once;
				// shownNextEpisode prevents repeated show() calls. Seeking back out of that window
				// hides it again.
				if (mDuration - currentPosition <= 10 * 1000) {
					if (fragment.nextEpisodeUIController != null && !fragment.shownNextEpisode && !fragment.isShareMoment) {
						Log.e(TAG, "show next episode button");
						fragment.shownNextEpisode = true;
						fragment.nextEpisodeUIController.show();
					}
				} else if (fragment.nextEpisodeUIController != null && fragment.shownNextEpisode) {
					Log.e(TAG, "hide next episode button");
					fragment.shownNextEpisode = false;
					fragment.nextEpisodeUIController.hide();
				}
				// Set WaterMark
				if (fragment.isLive) {
					// For live streams, 0 means the watermark timer has not started and -1 means
					// the watermark was already shown. So it appears once, watemark_interval ms
					// after the first update.
					if (fragment.mCurrentTimeMillis == 0) {
						fragment.mCurrentTimeMillis = System.currentTimeMillis();
					}
					if (fragment.mCurrentTimeMillis != -1 && (System.currentTimeMillis() - fragment.mCurrentTimeMillis) >= fragment.watemark_interval) {
						fragment.mCurrentTimeMillis = -1;
						fragment.showWatermark();
					}
				} else {
					// The second watermark sits at half the duration plus milliSecWatermark. For
					// example, 1,800,000 ms and 0 give 900,000, so the window is 900 to 901
					// seconds.
					fragment.secondWatermarkDisplayTime = mDuration / 2 + fragment.milliSecWatermark;
					// Integer seconds over a two-second window make sure the one-second poll lands
					// inside it at least once. The watermark may therefore be shown twice.
					if (currentPosition / 1000 >= 60 && currentPosition / 1000 <= 61) {
						Log.e(TAG, "onProgressUpdate(): currentPosition == 60 * 1000");
						fragment.showWatermark();
					} else if (currentPosition / 1000 >= fragment.secondWatermarkDisplayTime / 1000 && currentPosition / 1000 <= (fragment.secondWatermarkDisplayTime + 1000) / 1000) {
						Log.e(TAG, "onProgressUpdate(): currentPosition == secondWatermarkDisplayTime");
						fragment.showWatermark();
					}
				}
				
				try {
					/*
					 * Workaround for U wall: once the U shape ad time has passed, resize the player
					 */
					if (fragment.mLastUshapeShowTimeWorkaround > 0 && System.currentTimeMillis() >= (fragment.mLastUshapeShowTimeWorkaround + fragment.mLiveAdDisplayTime + 5000) && fragment.mVideoRendererView != null) {
						if (fragment.mVideoRendererView.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT && mHandler != null) {
							// The resize is posted to the static handler, so it runs after this
							// update returns.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									TVBAdManager.getInstance(fragment.currentlyAssociatedActivity).changePlayerSizeWorkround(fragment.mVideoRendererView, fragment.adPlaceHolder, fragment.mUshapeAd);
								}
							});
						}
						fragment.mLastUshapeShowTimeWorkaround = -1;
					}
					/*
					 * Workaround for U wall: remove the U shape LearnMore layout
					 */
					if (!fragment.isShowUshape && fragment.mVideoRendererView != null && fragment.mVideoRendererView.findViewById(R.id.uwall_learnmore_layout) != null) {
						Log.d(TAG, "needRemoveOKForUwallWorkaround:" + fragment.needRemoveOKForUwallWorkaround);
						// This flag flips on each update that still finds the layout. The view is
						// removed only on the second such update, so it must outlive one poll
						// before it goes.
						if (fragment.needRemoveOKForUwallWorkaround) {
							View view = fragment.mVideoRendererView.findViewById(R.id.uwall_learnmore_layout);
							if (view != null) {
								Log.d(TAG, "needRemoveOKForUwallWorkaround remove view uwall_learnmore_layout");
								fragment.mVideoRendererView.removeView(view);
							}
							fragment.needRemoveOKForUwallWorkaround = false;
						} else {
							fragment.needRemoveOKForUwallWorkaround = true;
						}
					}
					if (fragment.adUiContainer != null && !fragment.isPlayingInstreamAd && fragment.adUiContainer.getChildCount() > 0) {//If ad ui container still has child views while ads are not playing, remove them
						Log.d(TAG, "needRemoveAdUIContainerWorkaround:" + fragment.needRemoveAdUIContainerWorkaround);
						// This uses the same two-update toggle: leftover ad UI children are
						// cleared only if still present on a later update with no ad playing.
						if (fragment.needRemoveAdUIContainerWorkaround) {
							Log.d(TAG, "needRemoveAdUIContainerWorkaround removeAllViews");
							fragment.adUiContainer.removeAllViews();
							fragment.needRemoveAdUIContainerWorkaround = false;
						} else {
							fragment.needRemoveAdUIContainerWorkaround = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			System.err.println("CalMainVideoTime:::onPostExecute");
		}

	}
	

	
	/**
	 * Every path returns true, so this listener consumes all touch events. The order of checks
	 * matters: the gesture icon blocks first, gestures come next, then an open settings panel
	 * blocks, and finally a tap toggles the controller.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event == null) {
			return true;
		}
		if (playerGesture != null && playerGesture.isGestureIcon()) {
			return true;
		}

		// Detect Gesture if live video is not currently selected
		if (getPlayer() != null && getPlayer().isInPlaybackState() && !isLive && !isPlayingInstreamAd) {
			// Not show bar, then detect gesture
			if (playerController==null || (playerController!=null && !playerController.isShowing())) {
				// Detect Gesture
				if (playerGesture != null && playerGesture.touch(v, event)) {
					return true;
				}
			}
		}

		if (settingUIController != null && settingUIController.isShowing()) {
			return true;
		}
		// Only ACTION_UP toggles the controller, so a tap shows or hides it once rather than on
		// every move event.
		if (event.getAction() == MotionEvent.ACTION_UP && getPlayer() != null && getPlayer().isInPlaybackState()) {
			if (playerController != null) {
				if (playerController.isShowing())
					playerController.hide();
				else
					playerController.show();
			}
		}
		return true;
	}

}
