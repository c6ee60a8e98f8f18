/*
 * Plays one programme's episodes, streamed or from a local download, next to an episode list or
 * grid, and handles favourites, downloads, page ads and screen rotation around the player. Most
 * network requests report back to onResponse, which chains them: movie details lead to the first
 * episode page, then the server download list and the watch history, which put an episode into the
 * view model. That episode's observer, selectedEpisode, fetches the video, then the next episode,
 * then a heartbeat, then advertising info; only after that does openPlayerFragment build the
 * player from a Bundle. Player callbacks (onTvbPlayerChangeStatus, onTvbPlayerError,
 * onTvbPlayerAction) then drive history saves, heartbeat pings, retries, next-episode playback and
 * ad visibility. State shared across these steps lives in PlayerViewModel (programme, episode,
 * start position, subtitle index, audio) and in fields such as mVideo, mSelectedEpisode and
 * mPlayerStatus.
 */
package com.cydara.ott.overseas.global.ui.player;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cydara.go.bean.Cast;
import com.cydara.go.bean.Cookie;
import com.cydara.go.bean.Episode;
import com.cydara.go.bean.EpisodeHistory;
import com.cydara.go.bean.Image;
import com.cydara.go.bean.Programme;
import com.cydara.go.bean.Video;
import com.cydara.go.bean.VideoPath;
import com.cydara.go.bean.VideoSubtitle;
import com.cydara.go.bean.ad.EpisodeItem;
import com.cydara.media.api.MediaAPI;
import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.enums.VideoPlayerUIComponent;
import com.cydara.media.fragment.BaseVideoPlayerFragment;
import com.cydara.media.fragment.VideoPlayerFactory;
import com.cydara.media.info.AdBundle;
import com.cydara.media.info.AdNature;
import com.cydara.media.info.VideoSettingsInfo;
import com.cydara.media.util.Util;
import com.cydara.media.view.controller.impl.NexStreamingPlayerUIController;
import com.cydara.nexdownload.client.DownloadManager;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.nexdownload.util.StorageUtils;
import com.cydara.ott.overseas.global.BaseActivity;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ads.AdBuilder;
import com.cydara.ott.overseas.global.ads.AdRequestBuilder;
import com.cydara.ott.overseas.global.ads.AdsRepository;
import com.cydara.ott.overseas.global.ads.EpisodeAd;
import com.cydara.ott.overseas.global.common.InstanceRepository;
import com.cydara.ott.overseas.global.common.LanguageSettingHelper;
import com.cydara.ott.overseas.global.common.OnEpisodeClickListener;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.common.SingleStore;
import com.cydara.ott.overseas.global.common.Utils;
import com.cydara.ott.overseas.global.db.DataRepository;
import com.cydara.ott.overseas.global.db.entity.User;
import com.cydara.ott.overseas.global.download.DownloadUtils;
import com.cydara.ott.overseas.global.download.VideoDownloadListenerService;
import com.cydara.ott.overseas.global.enums.AdPage;
import com.cydara.ott.overseas.global.enums.AdType;
import com.cydara.ott.overseas.global.enums.Audio;
import com.cydara.ott.overseas.global.enums.BlockDialogState;
import com.cydara.ott.overseas.global.enums.EpisodeMode;
import com.cydara.ott.overseas.global.enums.Extra;
import com.cydara.ott.overseas.global.enums.Language;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.enums.Sub;
import com.cydara.ott.overseas.global.enums.TypeResponse;
import com.cydara.ott.overseas.global.logging.GtmLogging;
import com.cydara.ott.overseas.global.logging.enums.ResCategory;
import com.cydara.ott.overseas.global.logging.enums.ResType;
import com.cydara.ott.overseas.global.logging.model.ScreenTracking;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.model.AddHistory;
import com.cydara.ott.overseas.global.network.model.Campaign;
import com.cydara.ott.overseas.global.network.model.ErrorModel;
import com.cydara.ott.overseas.global.network.model.LastSeenEpisode;
import com.cydara.ott.overseas.global.network.model.OneMoreSuccessResponce;
import com.cydara.ott.overseas.global.network.model.PosterModel;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;
import com.cydara.ott.overseas.global.ui.adapter.EpisodeAdapter;
import com.cydara.ott.overseas.global.ui.downloadlist.DownloadListActivity;
import com.cydara.ott.overseas.global.ui.movie.ArtistPageFragment;
import com.cydara.ott.overseas.global.ui.movie.MovieDetailsPageFragment;
import com.cydara.ott.overseas.global.ui.player.viewmodel.PlayerViewModel;
import com.cydara.ott.overseas.global.ui.premium.PremiumPosterActivity;
import com.cydara.ott.overseas.global.ui.subscription.SubscriptionActivity;
import com.cydara.ott.overseas.global.widget.audio_language.AudioAdapter;
import com.cydara.ott.overseas.global.widget.audio_language.AudioDialog;
import com.cydara.ott.overseas.global.widget.subtitle.SelectSubtitleDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The activity is the episode views' click listener, the player fragment's lifecycle and tracking
 * listener, and the audio dialog's listener. It is also the dismiss listener of both selection
 * dialogs, so closing either one re-hides the system bars on phones.
 */
public class PlayerActivity extends BaseActivity implements OnEpisodeClickListener,
    BaseVideoPlayerFragment.TvbPlayerLifeCycleListener,
    BaseVideoPlayerFragment.TvbPlayerTrackingController,
    AudioAdapter.Listener, DialogInterface.OnDismissListener {

  /**
   * Next-episode names are cut to this many characters and an ellipsis is always added:
   * "Homecoming" becomes "Homeco…" and "Hi" becomes "Hi…".
   */
  private static final int MAX_TITLE_SIZE = 6;
  /**
   * The synopsis shows 3 lines when collapsed and has no line limit when expanded;
   * onProgramSynopsis switches between the two.
   */
  private static final int SYNOPSIS_COLLAPSED_MAX_LINES = 3;
  private static final int SYNOPSIS_EXPANDED_MAX_LINES = Integer.MAX_VALUE;
  /**
   * Request code of the storage permission request, matched again in onRequestPermissionsResult.
   */
  private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
  private final int DUMMY_INDEX_CODE = -1;

  /**
   * Resumes a watched episode: the episode, its programme's title and its last view position go
   * into the intent, and observe reads them. FLAG_ACTIVITY_CLEAR_TOP clears any activities above
   * an existing PlayerActivity in the task instead of stacking another one.
   */
  public static void start(Activity activity, Programme data, LastSeenEpisode episode) {
    Intent intent = new Intent(activity, PlayerActivity.class);
    intent.putExtra(Extra.PROGRAMME.name(), data);
    intent.putExtra(Extra.EPISODE.name(), episode.getEpisode());
    intent.putExtra(Extra.TITLE.name(), episode.getProgramme().getProgrammeName());
    intent.putExtra(Extra.LAST_SEEN_DURATION.name(), episode.getLastViewDuration());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
  }

  /**
   * Starts at a chosen episode with no last-seen extra, so observe reads 0.0 and playback starts
   * from the beginning.
   */
  public static void start(Activity activity, Programme data, Episode episode) {
    Intent intent = new Intent(activity, PlayerActivity.class);
    intent.putExtra(Extra.PROGRAMME.name(), data);
    intent.putExtra(Extra.EPISODE.name(), episode);
    intent.putExtra(Extra.TITLE.name(), data.getProgrammeName());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
  }

  /**
   * Started through the fragment, so the result for REQUEST_CODE_PLAYER reaches that fragment's
   * onActivityResult. No episode is passed, so the watch history response, or the first list item,
   * decides what plays.
   */
  public static void start(Activity activity, Fragment fragment, Programme data, String title) {
    Intent intent = new Intent(activity, PlayerActivity.class);
    intent.putExtra(Extra.PROGRAMME.name(), data);
    intent.putExtra(Extra.TITLE.name(), title);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    fragment.startActivityForResult(intent, REQUEST_CODE_PLAYER);
  }

  /**
   * No episode is passed: the watch history, or the first episode in the list when there is no
   * history, decides what plays.
   */
  public static void start(Activity activity, Programme data, String title) {
    Intent intent = new Intent(activity, PlayerActivity.class);
    intent.putExtra(Extra.PROGRAMME.name(), data);
    intent.putExtra(Extra.TITLE.name(), title);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
  }

  /**
   * Same extras as the overload above, but no FLAG_ACTIVITY_CLEAR_TOP is added to the intent.
   */
  public static void start(Activity activity, Programme data, String title, boolean shouldFinish) {
    Intent intent = new Intent(activity, PlayerActivity.class);
    intent.putExtra(Extra.PROGRAMME.name(), data);
    intent.putExtra(Extra.TITLE.name(), title);
    activity.startActivity(intent);
  }

  /**
   * Also passes the category, library, attribute and ed paths. They reach the episode adapter, the
   * details page and the ad targeting values, where each one missing is sent as "x".
   */
  public static void start(Activity activity, Programme data, String title,
      String mainCatPath, String libPath, String attrPath, String edPath) {
    Intent intent = new Intent(activity, PlayerActivity.class);
    intent.putExtra(Extra.PROGRAMME.name(), data);
    intent.putExtra(Extra.TITLE.name(), title);
    intent.putExtra(Extra.MAIN_CAT_PATH.name(), mainCatPath);
    intent.putExtra(Extra.LIB_PATH.name(), libPath);
    intent.putExtra(Extra.ATTR_PATH.name(), attrPath);
    intent.putExtra(Extra.ED_PATH.name(), edPath);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
  }

  /**
   * Combines the resume data of a LastSeenEpisode with the four path extras used for ad targeting.
   */
  public static void start(Activity activity, Programme data, LastSeenEpisode episode,
      String mainCatPath, String libPath, String attrPath, String edPath) {
    Intent intent = new Intent(activity, PlayerActivity.class);
    intent.putExtra(Extra.PROGRAMME.name(), data);
    intent.putExtra(Extra.EPISODE.name(), episode.getEpisode());
    intent.putExtra(Extra.TITLE.name(), episode.getProgramme().getProgrammeName());
    intent.putExtra(Extra.LAST_SEEN_DURATION.name(), episode.getLastViewDuration());
    intent.putExtra(Extra.MAIN_CAT_PATH.name(), mainCatPath);
    intent.putExtra(Extra.LIB_PATH.name(), libPath);
    intent.putExtra(Extra.ATTR_PATH.name(), attrPath);
    intent.putExtra(Extra.ED_PATH.name(), edPath);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
  }

  /**
   * Only REQUEST_CODE_ASK_PERMISSIONS is handled. An empty grantResults, as happens when the
   * request is interrupted, counts as a denial and finishes the activity.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_ASK_PERMISSIONS: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission Granted
          initPlayer();
        } else {
          finish();
        }
        break;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Orientation is set before super.onCreate. Tablets are pinned to sensor landscape; phones go
    // immersive if they are already in landscape.
    if (PreferencesController.getInstance().isTablet()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      hideSystemUI();
    }
    super.onCreate(savedInstanceState);
    // The orientation listener is enabled here, but it does nothing until the full-screen button
    // sets mSensorStateChanges.
    initialiseSensor(true);
    // The progress view is inflated once and reused; showProgressBar and hideProgressBar add and
    // remove this same instance.
    progressBar = View.inflate(this, R.layout.view_progress, null);
    // mDownloadMessageReceiver is handed to the download setup and unregistered from
    // LocalBroadcastManager in onDestroy. The listener service is started as a separate job.
    DownloadUtils.initDownloadManager(this, mDownloadMessageReceiver, null);
    VideoDownloadListenerService.enqueueWork(this,
        new Intent(this, VideoDownloadListenerService.class));

    // Before Android 13 the player is initialised only once storage permission is granted, either
    // here or in onRequestPermissionsResult; a denial finishes the activity. From Android 13 on the
    // permission is no longer granted, and the downloads' own folder needs none.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Either branch asks for the same permission with the same request code, so the answer
      // always comes back to onRequestPermissionsResult.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            REQUEST_CODE_ASK_PERMISSIONS);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            REQUEST_CODE_ASK_PERMISSIONS);
      }
    } else {
      initPlayer();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The layout is reapplied for the current orientation on every resume. Both layout methods do
    // nothing until a player with a live player object exists.
    if (PreferencesController.getInstance().isTablet()) {
      setRotationLayoutForTablet();
    } else {
      setRotationLayout();
    }
  }

  private void initPlayer() {
    // The media API and the player factory are set up before observe, whose chain can end in
    // building a player.
    MediaAPI.init(false, PreferencesController.getInstance().getBaseUrl());
    VideoPlayerFactory.init(VideoPlayerFactory.DeviceType.MOBILE);
    observe();
  }

  private void observe() {
    // The view model belongs to this activity and survives configuration changes, so values
    // already stored in it take priority over the intent extras.
    mViewModel = ViewModelProviders.of(this).get(PlayerViewModel.class);
    Programme data = mViewModel.getMovieDetails().getValue();
    // On first creation the intent's programme is used and stored in the view model; after a
    // rotation the stored one is reused.
    if (data == null) {
      initInfo((Programme) getIntent().getSerializableExtra(Extra.PROGRAMME.name()));
      mViewModel.getMovieDetails().setValue(mProgramme);
    } else {
      initInfo(data);
    }
    // The intent's episode goes into the view model only if it holds none, so a rotation keeps the
    // episode being watched rather than going back to the one launched.
    Episode episode = (Episode) getIntent().getSerializableExtra(Extra.EPISODE.name());
    double lastSeenDuration = getIntent().getDoubleExtra(Extra.LAST_SEEN_DURATION.name(), 0.0);
    if (episode != null) {
      if (mViewModel.getMovieEpisode().getValue() == null) {
        mViewModel.getMovieEpisode().setValue(episode);
      }
      // A saved position equal to the episode's duration means it was watched to the end, so it
      // restarts. Duration 2700.0 with last seen 2700.0 gives 0.0; a last seen of 1200.0 is kept.
      lastSeenDuration = (lastSeenDuration == episode.getDuration()) ? 0.0 : lastSeenDuration;
    }
    mViewModel.setCurrentPosition(lastSeenDuration);
    // A non-zero position turns on position restore, which the bundle builders turn into
    // start_time in milliseconds.
    mViewModel.setSavePosition(lastSeenDuration != 0.0);
  }

  /**
   * Logs a screen view named from the programme path and episode id, with episode, programme and
   * video ids, labelled "free" or "paid" by the current user. Nothing is logged if either argument
   * is null.
   */
  private void logScreen(Programme programme, Episode episode) {
    if (programme != null && episode != null) {
      GtmLogging.getInstance().screenEvent(
          new ScreenTracking(
              getString(R.string.prog_episode, programme.getProgrammePath(),
                  String.valueOf(episode.getEpisodeId())))
              .setEpisodeNo(episode.getEpisodeNo())
              .setProgramId(programme.getProgrammeId())
              .setEpisodeId(episode.getEpisodeId())
              .setVideoId(episode.getVideoId())
              .setLabel(NetworkRepository.getInstance().getUser().isFree() ? "free" : "paid"));
    }
  }

  /**
   * Logs an add or remove tap on the favourite button against the current programme's id.
   */
  private void logFavourite(ResType type) {
    if (mProgramme != null) {
      GtmLogging.getInstance().btnClickFavoriteEvent(ResCategory.favourite, type,
          mProgramme.getProgrammeId());
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_player;
  }

  @BindView(R.id.root_view) ConstraintLayout rootView;
  @BindView(R.id.back) ImageView back;
  @BindView(R.id.replay_layout) ConstraintLayout replayLayout;
  @BindView(R.id.tv_only_no_sg) TextView tvOnlyNoSg;
  @BindView(R.id.iv_program_synopsis) View ivProgramSynopsis;
  @BindView(R.id.tv_description) TextView tvDescription;
  @BindView(R.id.iv_favorite) ImageView ivFavorite;
  @BindView(R.id.iv_episode_mode) ImageView ivEpisodeMode;
  @BindView(R.id.iv_free_episode) ImageView ivFreeEpisode;
  /**
   * Current programme. It is set from the intent or the view model in initInfo and replaced when
   * fresh details arrive in the GET_MOVIE_DETAILS response.
   */
  public Programme mProgramme;
  /**
   * Episode list adapter. Besides rows it holds the watch history and the download status maps
   * used by downloads and history updates.
   */
  private EpisodeAdapter mListAdapter;
  /**
   * Kept so that a new favourite message hides the one still showing.
   */
  private AlertDialog mFavoriteAlert;
  /**
   * Gate for playback in selectedEpisode: set true in initInfo and set false when checkout reports
   * the region-block code, after which selections only update the header.
   */
  private boolean isSingapore;
  private PlayerViewModel mViewModel;
  private View progressBar;
  private Episode mSelectedEpisode;
  /**
   * Last status from onTvbPlayerChangeStatus. While it is MAIN_VIDEO_START, playEpisode does
   * nothing and episode clicks are kept in mNextEpisode instead.
   */
  private BaseVideoPlayerFragment.PlayerStatus mPlayerStatus;
  /**
   * Episode tapped while the main video was starting; playNextSelectedVideo plays it at the next
   * MAIN_VIDEO_PLAY.
   */
  private Episode mNextEpisode;

  @BindView(R.id.tv_programme_name) TextView tvProgrammeName;
  @BindView(R.id.tv_rating) TextView tvRating;
  @BindView(R.id.tv_episode_number) TextView tvEpisodeNumber;
  private MovieDetailsPageFragment mMovieDetailsPageFragment;
  private ArtistPageFragment mArtistPageFragment;
  /**
   * LIST or GRID. It decides which view receives GET_EPISODE_LIST results and which fragment
   * selectedEpisode shows.
   */
  private EpisodeMode mEpisodeMode;
  /**
   * Episode whose download was requested. It is kept while the user logs in so loginSuccess can
   * repeat the tap, and cleared once the GET_VIDEO_DOWNLOAD response is handled.
   */
  private Episode mDownloadEpisode;
  private PlayerEpisodePagerFragment mPlayerEpisodePagerFragment;
  /**
   * Checkout error text. showPremiumDialog shows it instead of the default subscribe message.
   */
  private String checkoutErrorMessage;

  private final String TAG = this.getClass().getSimpleName();
  /**
   * Orientation listener that releases a forced orientation once the device has been turned into
   * it and back; see initialiseSensor.
   */
  OrientationEventListener sensorEvent;
  /**
   * Current player. It stays null until openPlayerFragment runs, and is set back to null before
   * each new player is built and before each retry.
   */
  private BaseVideoPlayerFragment playerFragment = null;
  public static final int REQUEST_CODE_PLAYER = 731;
  public static final int REQUEST_CODE_PREMIUM_POSTER = 689;
  public static final int REQUEST_CODE_SUBSCRIPTION = 777;
  public static final int REQUEST_CODE_DOWNLOAD_LIST = 898;
  /**
   * Created on the main thread with the activity; runs heartbeatRunnable and is cleared in
   * onDestroy.
   */
  private Handler heartbeatHandler = new Handler();
  /**
   * Created on the main looper the first time onTvbPlayerError schedules a retry.
   */
  private Handler playerRetryHandler;
  /**
   * A single thread runs the periodic history task; that task posts its work back to the UI
   * thread.
   */
  private ScheduledThreadPoolExecutor poolExecutor = new ScheduledThreadPoolExecutor(1);
  /**
   * Handle of the periodic history task, cancelled before a new one is scheduled so only one runs.
   */
  private ScheduledFuture<?> historyTask;
  private SingleStore mSingleton = SingleStore.getInstance();
  /**
   * Episode whose playback last began. It is compared with mNextEpisode so that a deferred click
   * plays only once.
   */
  private Episode mStartingEpisode;
  /**
   * Quality names indexed by the stored quality preference: index 0 is "auto" and index 2 is
   * "medium".
   */
  private List<String> qualityValues = Arrays.asList("auto", "low", "medium", "high");
  /**
   * Tablet full-screen flag, flipped by the player's full-screen button; it chooses between the
   * two tablet layouts and whether ads may show.
   */
  private boolean isFullScreenForTablet = false;
  /**
   * Page whose grid results are expected; addEpisodesInGrid passes it to the pager adapter with
   * the items.
   */
  private int gridPage = 0;
  PublisherAdView bottomBannerForTablet;
  /**
   * Grid page of the last tapped episode, passed to a newly built pager fragment so that it opens
   * on that page.
   */
  private int selectedGridPage = 0;
  private boolean isFreeOnly = false;
  private boolean isPlayDownloadedVideo = false;
  /**
   * Player position in seconds, captured when the episode being watched finishes downloading.
   */
  private int downloadCompletePausePosition = -1;
  private Video mVideo;
  /**
   * Count of automatic retries after player errors. It is reset on every episode tap and when the
   * fourth error in a row shows a dialog.
   */
  private int playerErrorRetryLimit = 0;
  /**
   * Set by the replay button, so a GET_VIDEO for the same video restarts the heartbeat instead of
   * changing quality.
   */
  private boolean isReplay = false;
  /**
   * Marks a first-time download request, so the local quota drops once when its response arrives.
   * Retries of failed downloads and redownloads leave it false.
   */
  private boolean isDownloadNotStart = false;
  /**
   * Makes sure the server download list, and through it the history request, is fetched only after
   * the first episode page.
   */
  private boolean isDownloadListCalled = false;

  /**
   * States of the orientation listener. A WATCH state waits for the device to reach the forced
   * orientation, the matching SWITCH state waits for it to turn the other way, and then the lock
   * is released.
   */
  private enum SensorStateChangeActions {
    WATCH_FOR_LANDSCAPE_CHANGES,
    SWITCH_FROM_LANDSCAPE_TO_STANDARD,
    WATCH_FOR_POTRAIT_CHANGES,
    SWITCH_FROM_POTRAIT_TO_STANDARD
  }

  private SensorStateChangeActions mSensorStateChanges;

  /**
   * Pings the heartbeat with the video's token and posts itself again 20000 ms (20 s) later. The
   * loop stops once mVideo is null or the callbacks are removed; a failed ping comes back as
   * PING_HEARTBEAT and stops playback.
   */
  private Runnable heartbeatRunnable = new Runnable() {
    @Override
    public void run() {
      if (mVideo != null) {
        mViewModel.pingHeartbeat(mVideo.getHeartbeatToken()).observe(
            PlayerActivity.this, response -> PlayerActivity.this.onResponse(response));
        heartbeatHandler.postDelayed(heartbeatRunnable, 20000);
      }
    }
  };

  /**
   * Forwards every download broadcast to onReceiveDownloadBroadcast on the main thread.
   */
  private BroadcastReceiver mDownloadMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onReceiveDownloadBroadcast(intent);
    }
  };

  /**
   * Central handler for responses; results that arrive once the activity is finishing are ignored.
   * While loading, only the episode list shows the progress bar.
   */
  @Override
  public void onResponse(ObjectResponse response) {
    super.onResponse(response);
    if (!this.isFinishing()) {
      switch (response.getNetworkStatus()) {
        case LOADING:
          if (response.getTypeResponse() != null) {
            switch (response.getTypeResponse()) {
              case GET_EPISODE_LIST:
                showProgressBar();
                break;
            }
          }
          break;
        case SUCCESS:
          switch (response.getTypeResponse()) {
            // Fresh details replace mProgramme and the rating. The first episode page (offset 0)
            // is requested only in list mode; grid pages are requested through getEpisodeListGrid.
            case GET_MOVIE_DETAILS:
              hideProgressBar();
              Programme data = (Programme) response.getObject();
              if (data != null) {
                setProgramme(data);
                setTvRating(data);
                if (mEpisodeMode == EpisodeMode.LIST) {
                  getEpisodeList(0);
                }
              }
              break;
            case GET_EPISODE_LIST:
              hideProgressBar();
              // Unchecked cast of the page; any exception while adding the items is printed and
              // swallowed.
              try {
                List<Episode> list = (List<Episode>) response.getObject();
                switch (mEpisodeMode) {
                  case GRID:
                    addEpisodesInGrid(list);
                    break;
                  case LIST:
                    addEpisodes(list);
                    break;
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              break;
            // The heart is marked selected if the current programme is among the favourites. The
            // button is enabled once the list arrives, whether or not it matched.
            case GET_FAVORITES:
              List<Programme> programmes = (List<Programme>) response.getObject();
              for (int i = 0; i < programmes.size(); i++) {
                Programme fav = programmes.get(i);
                if (mProgramme != null && fav.getProgrammeId().equals(mProgramme.getProgrammeId())) {
                  if (ivFavorite != null) {
                    ivFavorite.setImageDrawable(getDrawable(R.drawable.ic_favourite_selected));
                    ivFavorite.setSelected(true);
                  }
                  break;
                }
              }
              if (ivFavorite != null) {
                ivFavorite.setEnabled(true);
              }
              break;
            // Both favourite confirmations go through showFavouriteDialog, which first hides an
            // earlier message.
            case ADD_TO_FAVORITES:
              showFavouriteDialog(getString(R.string.program_did_like));
              break;
            case DELETE_FAVORITES:
              showFavouriteDialog(getString(R.string.program_did_dislike));
              break;
            // Only campaigns that Utils finds subscribable are offered. With none, a region-block
            // message naming the user's country is shown instead.
            case GET_POSTER:
              List<Campaign> displayCampaigns = Utils.getSubscribableCampaign(
                  ((PosterModel) response.getObject()).getData().getCampaigns());
              if (displayCampaigns != null && displayCampaigns.size() > 0) {
                showPremiumDialog(displayCampaigns);
              } else {
                showErrorDialog(
                    String.format(getString(R.string.purchase_region_block), PreferencesController
                        .getInstance().getUserCountry()));
              }
              break;
            // After a session update the stored user is refreshed and the current episode goes
            // through playEpisode again, which does nothing while the main video is starting.
            case GET_USER_PROFILE:
              User user = (User) response.getObject();
              DataRepository.getInstance().updateUser(user, null);
              if (mViewModel.getMovieEpisode() != null
                  && mViewModel.getMovieEpisode().getValue() != null) {
                playEpisode(mViewModel.getMovieEpisode().getValue());
              }
              break;
            case GET_EPISODE_HISTORY:
              List<EpisodeHistory> list = (List<EpisodeHistory>) response.getObject();
              // An episode already chosen (the one the screen was started with) keeps playing; the
              // history then only shows each episode's progress.
              if (mViewModel.getMovieEpisode().getValue() != null) {
                if (list != null && list.size() > 0) {
                  mListAdapter.setEpisodeHistoryList(list);
                }
                break;
              }
              // Otherwise the first history entry decides where playback resumes. A position equal
              // to the full duration counts as finished and restarts from 0.
              if (list != null && list.size() > 0) {
                // Example: a first entry with last view 600.0 of 2700.0 resumes at 600 s with
                // position restore on. The Episode is rebuilt from the six history fields copied
                // below, and setting it triggers selectedEpisode.
                mListAdapter.setEpisodeHistoryList(list);
                EpisodeHistory history = list.get(0);
                double lastSeenPosition;
                if (history.getLastViewDuration() == history.getDuration()) {
                  lastSeenPosition = 0.0;
                } else {
                  lastSeenPosition = history.getLastViewDuration();
                }
                mViewModel.setCurrentPosition(lastSeenPosition);
                mViewModel.setSavePosition(lastSeenPosition != 0.0);
                Episode historyEpisode = new Episode();
                historyEpisode.setEpisodeId(history.getEpisodeId());
                historyEpisode.setEpisodeName(history.getEpisodeName());
                historyEpisode.setEpisodeNo(history.getEpisodeNo());
                historyEpisode.setVideoId(history.getVideoId());
                historyEpisode.setSynopsis(history.getSynopsis());
                historyEpisode.setDuration(history.getDuration());
                mViewModel.getMovieEpisode().setValue(historyEpisode);
              } else {
                if (!Utils.isEmpty(mListAdapter.getItems())
                    && mListAdapter.getItemWithoutAdCount() > 0) {
                  if (PreferencesController.getInstance().isTablet()) {
                    mViewModel.getMovieEpisode().setValue((Episode) mListAdapter.getItems().get(0));
                  } else {
                    mViewModel.getMovieEpisode().setValue((Episode) mListAdapter.getItems().get(1));
                  }
                }
              }
              break;
            // Download response: the quota is deducted only for a first-time download. The
            // download starts at "high" quality, carrying the episode's history position, and the
            // adapter row shows it as started with its expiry.
            case GET_VIDEO_DOWNLOAD:
              Log.d(TAG, "[download] GET_VIDEO_DOWNLOAD");
              hideProgress();
              if (isDownloadNotStart) {
                isDownloadNotStart = false;
                DownloadUtils.deductLocalRemainingQuota();
              }
              Video video = (Video) response.getObject();
              if (video.getVideoPaths() != null && video.getVideoPaths().size() > 0) {
                if (mDownloadEpisode != null) {
                  NxbOfflinePlaybackInfo info = DownloadUtils.getInfo(video, mDownloadEpisode,
                      mProgramme, "high", mListAdapter.getHistoryDuration(mDownloadEpisode.getEpisodeId()));
                  DownloadManager.getInstance()
                      .startDownload(info, DownloadUtils.getConfig(this), null);
                  if (mListAdapter != null) {
                    mListAdapter.setDownloadStartOrResume(video.getVideoId());
                    mListAdapter.addToLocalDownloadListMap(info);
                    mListAdapter.updateEpisodeDownloadInfo(video.getVideoId(), video.getExpirytime());
                  }
                }
              } else {
                showErrorDialog(R.string.player_error_no_video_path);
              }
              // Cleared whatever the outcome, so loginSuccess will not repeat this download.
              mDownloadEpisode = null;
              break;
            // Stores the next episode (for the next-up label and auto play) and starts the
            // heartbeat; this step sits between fetching the video and building the player.
            case GET_NEXT_EPISODE:
              Episode nextEpisode = (Episode) response.getObject();
              mViewModel.setNextEpisode(nextEpisode);
              mViewModel.initHeartbeat(mVideo.getHeartbeatToken()).observe(PlayerActivity.this,
                  PlayerActivity.this::onResponse);
              break;
            // Any earlier ping loop is removed first. A successful init goes on to player
            // creation; the ping loop itself starts again at MAIN_VIDEO_PLAY.
            case INIT_HEARTBEAT:
              heartbeatHandler.removeCallbacks(heartbeatRunnable);
              OneMoreSuccessResponce heartbeatInit = (OneMoreSuccessResponce) response.getObject();
              if (heartbeatInit != null && heartbeatInit.isSuccess() != null && heartbeatInit.isSuccess().equals("true")) {
                initHeartBeatSuccess();
              } else {
                showErrorDialog("Error");
              }
              break;
            // No playable path: the back button is made visible and an error is shown, and nothing
            // further in the chain runs.
            case GET_VIDEO:
              video = (Video) response.getObject();
              if (video.getVideoPaths() == null || video.getVideoPaths().size() <= 0) {
                back.setVisibility(View.VISIBLE);
                showErrorDialog(R.string.player_error_no_video_path);
              } else {
                // A different video id (a new episode) gets an extra "off" subtitle entry and
                // moves on to the next-episode request. The same id means a replay or a quality
                // change.
                if (mVideo == null || !video.getVideoId().equals(mVideo.getVideoId())) {
                  mVideo = video;
                  mVideo.getVideoSubtitles()
                      .add(new VideoSubtitle(getString(R.string.sub_id_off), "off"));
                  mViewModel.loadNextEpisode(mProgramme.getProgrammeId(),
                      mViewModel.getMovieEpisode().getValue().getEpisodeId())
                      .observe(this, this::onResponse);
                } else {
                  mVideo = video;
                  if (isReplay) {
                    isReplay = false;
                    mViewModel.initHeartbeat(mVideo.getHeartbeatToken()).observe(
                        PlayerActivity.this, PlayerActivity.this::onResponse);
                  } else {
                    // Quality change: the first path's profile and URL, with its cookies, go to
                    // the running player without building a new one.
                    if (playerFragment != null) {
                      String quality = video.getVideoPaths().get(0).getProfile();
                      String path = mVideo.getVideoPaths().get(0).getUrl();
                      playerFragment.changeQuality(quality, path, getCookie(mVideo));
                    } else {
                      mViewModel.loadNextEpisode(mProgramme.getProgrammeId(),
                          mViewModel.getMovieEpisode().getValue().getEpisodeId())
                          .observe(PlayerActivity.this, PlayerActivity.this::onResponse);
                    }
                  }
                }
              }
              break;
            // Online playback of a downloaded episode: the server response supplies only the
            // heartbeat token. It is copied onto the stored Video, which gets the "off" subtitle
            // entry and follows the usual next-episode and heartbeat chain.
            case GET_VIDEO_PLAY:
              Log.d(TAG, "[download] GET_VIDEO_PLAY");
              video = (Video) response.getObject();
              String heartbeatToken = video.getHeartbeatToken();
              Video download = DownloadUtils
                  .getDownloadedVideoByVideoId(mSelectedEpisode.getVideoId(), this);
              download.setHeartbeatToken(heartbeatToken);
              mVideo = download;
              mVideo.getVideoSubtitles()
                  .add(new VideoSubtitle(getString(R.string.sub_id_off), "off"));
              mViewModel.loadNextEpisode(mProgramme.getProgrammeId(),
                  mViewModel.getMovieEpisode().getValue().getEpisodeId())
                  .observe(this, this::onResponse);
              break;
            // Server download records go to the adapter, then the watch history is requested; this
            // is the only place that request is made.
            case GET_VIDEO_DOWNLOAD_LIST_BY_PROGRAMME_ID:
              List downloadList = (List) response.getObject();
              if (mListAdapter != null) {
                mListAdapter.setDownloadInfo(downloadList);
              }
              mViewModel.getEpisodeHistory(mProgramme.getProgrammeId()).observe(this, this::onResponse);
              break;
            // Advertising info, or an empty string, is the last step before the player is built.
            case GET_AD_ID:
              openPlayerFragment(response.getObject());
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Copies the page, then loads the local download list and each episode's download status before
   * adding rows, so the download state is set when the rows appear. Rows get ad items mixed in
   * through Utils.getItemsWithAd, given 4 and the count of episodes already shown.
   */
  private void addEpisodes(List<Episode> list) {
    List<EpisodeItem> episodesCopy = new ArrayList<>(list);
    DownloadUtils.getDownloadListMap(this, downloadListMap -> {
      DownloadUtils.getDownloadStatusMap(episodesCopy, downloadStatusMap -> {
        mListAdapter.setLocalDownloadListMap(downloadListMap);
        mListAdapter.setDownloadStatusMap(downloadStatusMap);
        // Phones get a leading ad item while the list is still empty; this is why the history
        // fallback picks index 1 on phones.
        if (!PreferencesController.getInstance().isTablet() && mListAdapter.getItemCount() == 0) {
          mListAdapter.addItemsWithAd(Utils.addItemWithAd(EpisodeAd::new));
        }
        mListAdapter.addItemsWithAd(Utils
            .getItemsWithAd(episodesCopy, 4, EpisodeAd::new,
                mListAdapter.getItemWithoutAdCount()));
        // The server download list is fetched only after the first page; its response then
        // requests the watch history.
        if (!isDownloadListCalled) {
          isDownloadListCalled = true;
          NetworkRepository.getInstance()
              .getVideoDownloadListByProgrammeId(mProgramme.getProgrammeId())
              .observe(this, this::onResponse);
        }
        mViewModel.getMovieEpisode().getValue();
      });
    });
  }

  /**
   * Grid results go to the pager's adapter, tagged with the page last requested through
   * getEpisodeListGrid.
   */
  private void addEpisodesInGrid(List<Episode> list) {
    if (mPlayerEpisodePagerFragment != null) {
      mPlayerEpisodePagerFragment.getAdapter().addItems(list, gridPage);
    }
  }

  /**
   * Hides a showing favourite message before building a new one; an empty message only hides the
   * old dialog.
   */
  private void showFavouriteDialog(String msg) {
    if (mFavoriteAlert != null) {
      Log.d("mFavoriteAlert", Boolean.toString(mFavoriteAlert.isShowing()));
      if (mFavoriteAlert.isShowing()) {
        mFavoriteAlert.hide();
      }
    }

    if (!TextUtils.isEmpty(msg)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(msg);
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        dialog.dismiss();
      });
      mFavoriteAlert = builder.create();
      mFavoriteAlert.show();
    }
  }

  /**
   * Handles failures per request type. Responses with no type, and types not listed, fall back to
   * a plain message dialog.
   */
  @Override
  public void showErrorDialog(ObjectResponse response) {
    if (response.getTypeResponse() != null) {
      switch (response.getTypeResponse()) {
        case POST_VIDEO_CHECKOUT_BY_VIDEO_ID:
          // For playback checkout, these two codes stop the player, bring back the back button and
          // ads, and lead to login or to the premium offer through onVideoCheckoutError.
          if (response.getErrorCode() != null) {
            switch (response.getErrorCode()) {
              case "S_00001003":
              case "S_00001022":
                stopVideo();
                back.setVisibility(View.VISIBLE);
                showAd();
                onVideoCheckoutError(response.getErrorMessage());
                break;
              // This code blocks playback in the user's region: later selections stop short of
              // playback (isSingapore is false) and a text naming the user's country is shown.
              case "S_00001010":
                isSingapore = false;
                showAd();
                tvOnlyNoSg.setVisibility(View.VISIBLE);
                final String userCountry = PreferencesController.getInstance().getUserCountry();
                tvOnlyNoSg.setText(String.format(getString(R.string.app_region_block), userCountry));
                break;
              // Here the dialog's button leaves the screen through onBackPressed.
              case "S_00001011":
                showErrorDialog(response.getErrorMessage(), (dialog, which) -> onBackPressed());
                break;
              default:
                showErrorDialog(response.getErrorMessage(), (dialog, which) -> {
                });
                // Other coded failures show the server message and bring the page ads back.
                showAd();
                break;
            }
          } else {
            showErrorDialog(response.getErrorMessage());
            showAd();
          }
          break;
        // Download and downloaded-playback checkout: three codes offer the subscription screen and
        // one reports no quota and opens the download list; other codes show the server message. A
        // failure without a code only hides the progress view.
        case POST_DOWNLOAD_CHECKOUT_BY_VIDEO_ID:
        case POST_VIDEO_PLAY_CHECKOUT_BY_VIDEO_ID:
          hideProgress();
          if (response.getErrorCode() != null) {
            switch (response.getErrorCode()) {
              case "S_00000010":
              case "S_00001003":
              case "S_00001022":
                showErrorDialog(
                    getString(R.string.download_subscribe_button), getString(R.string.cancel),
                    String.format(getString(R.string.download_subscribe_message),
                        PreferencesController.getInstance().getUserCountry()),
                    (dialog, which) -> {
                      startActivityForResult(new Intent(this, SubscriptionActivity.class),
                          REQUEST_CODE_SUBSCRIPTION);
                      dialog.dismiss();
                    }, (dialog, which) -> {
                      dialog.dismiss();
                    });
                break;
              case "S_00001029":
                GtmLogging.getInstance()
                    .popupEvent(ResCategory.error, ResType.storageFull, null);
                showErrorDialog(getString(R.string.prompt_download_no_quota),
                    (dialog, which) -> startActivityForResult(
                        new Intent(this, DownloadListActivity.class),
                        REQUEST_CODE_DOWNLOAD_LIST));
                break;
              default:
                showErrorDialog(response.getErrorMessage());
                break;
            }
          }
          break;
        // One heartbeat init error code is handled like success and goes on to player creation;
        // other codes show the message, and a null error object shows nothing.
        case INIT_HEARTBEAT:
          if (response.getObject() != null) {
            ErrorModel model = (ErrorModel) response.getObject();
            switch (model.getErrorCode()) {
              case "H_00000102":
                initHeartBeatSuccess();
                break;
              default:
                showErrorDialog(response.getErrorMessage());
                break;
            }
          }
          break;
        // Any coded ping failure stops the ping loop and the player before the message is shown.
        case PING_HEARTBEAT:
          if (response.getErrorCode() != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            stopVideo();
            showErrorDialog(response.getErrorMessage(), (dialog, which) -> dialog.dismiss());
          }
          break;
        // Two codes are treated as having no next episode: the next episode is cleared and the
        // heartbeat starts anyway. Other codes stop the chain at a message.
        case GET_NEXT_EPISODE:
          if (response.getErrorCode() != null) {
            switch (response.getErrorCode()) {
              case "S_00000008":
              case "G_00000012":
                mViewModel.setNextEpisode(null);
                mViewModel.initHeartbeat(mVideo.getHeartbeatToken()).observe(PlayerActivity.this,
                    PlayerActivity.this::onResponse);
                break;
              default:
                showErrorDialog(response.getErrorMessage());
                break;
            }
          }
          break;
        // A failed history request counts as no history, so the first episode is chosen.
        case GET_EPISODE_HISTORY:
          onResponse(new ObjectResponse(NetworkStatus.SUCCESS, null, TypeResponse.GET_EPISODE_HISTORY));
          break;
        default:
          showErrorDialog(response.getErrorMessage());
          break;
      }
    } else {
      showErrorDialog(response.getErrorMessage());
    }
  }

  /**
   * Stores the video in the view model and, if it has paths, requests advertising info whose
   * response (GET_AD_ID) opens the player. When Utils.isHuaweiDevice returns true the request is
   * skipped and an empty string is passed as the info, so the advertising id tag is empty.
   */
  private void initHeartBeatSuccess() {
    mViewModel.setVideo(mVideo);
    if (mVideo.getVideoPaths() != null && mVideo.getVideoPaths().size() > 0) {
      // Cleared first, so openPlayerFragment hands the factory no existing player.
      playerFragment = null;
      if (Utils.isHuaweiDevice()) {
        onResponse(new ObjectResponse(NetworkStatus.SUCCESS, "", TypeResponse.GET_AD_ID));
      } else {
        AdsRepository.getInstance().getAdvertInfo(this).observe(
            PlayerActivity.this, PlayerActivity.this::onResponse);
      }
    }
  }

  /**
   * Stops the current player, if any; the fragment itself stays in place.
   */
  private void stopVideo() {
    if (playerFragment != null) {
      playerFragment.forceStop();
    }
  }

  /**
   * A logged-out user gets the login dialog. When logged in, the premium poster for the
   * programme's libraries is requested in the alternate language identifier and shown from
   * GET_POSTER; with no library ids nothing more is shown.
   */
  private void onVideoCheckoutError(String errorMessage) {
    if (!NetworkRepository.getInstance().isLogin()) {
      showLoginDialog();
    } else {
      List<Integer> libIds = Utils.getLibIds(mProgramme.getLibs());
      if (libIds != null && libIds.size() > 0) {
        checkoutErrorMessage = errorMessage;
        mViewModel.getPremiumPoster(libIds, Language.getAltLangIdentifier(
            this, PreferencesController.getInstance().getLanguage())).observe(
            PlayerActivity.this, PlayerActivity.this::onResponse);
      }
    }
  }

  /**
   * Builds the player from the download bundle or the streaming bundle, then sets the subtitle
   * index and audio language in the view model, whose observers apply them to the player.
   * commitAllowingStateLoss lets the replace run even when the response arrives after the activity
   * state was saved.
   */
  private void openPlayerFragment(Object info) {
    if (mVideo != null) {
      playerFragment = VideoPlayerFactory
          .getPlayerInstance(playerFragment, false, VideoPlayerFactory.DrmType.WIDEVINE,
              VideoPlayerFactory.QualityType.QUALITY_1080P, false,
              isPlayDownloadedVideo ? getDownloadedBundle(
                  mVideo.getVideoId().intValue(), info) : getBundle(mVideo, info), this, this);
      mViewModel.getSubtitle().setValue(getDefaultSubIndex(mVideo));
      mViewModel.getAudioLanguage().setValue(PreferencesController.getInstance().getAudio(this));
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container_player, playerFragment).commitAllowingStateLoss();
    }
  }

  /**
   * Switches the player to subtitles off; it does nothing when the video has no subtitles.
   */
  private void setDefaultSubtitle() {
    if (playerFragment != null) {
      if (mVideo.getVideoSubtitles() != null && mVideo.getVideoSubtitles().size() > 0) {
        String name = Sub.getNameById(PlayerActivity.this, R.string.sub_id_off);
        String path = "off";
        playerFragment.changeSubtitle(name, path);
      }
    }
  }

  /**
   * Applies the subtitle at an index into mVideo's full list. Index -1 (off) or any out-of-range
   * index throws, and the catch falls back to off, so the -1 from getDefaultSubIndex turns
   * subtitles off.
   */
  private void setSubtitle(int sub) {
    if (playerFragment != null) {
      if (mVideo.getVideoSubtitles() != null && mVideo.getVideoSubtitles().size() > 0) {
        try {
          VideoSubtitle videoSubtitle = mVideo.getVideoSubtitles().get(sub);
          String subtitleName = Sub.getNameById(PlayerActivity.this,
              videoSubtitle.getSubtitleLanguage());
          String subtitlePath = videoSubtitle.getSubtitlePath();
          playerFragment.changeSubtitle(subtitleName, subtitlePath);
        } catch (Exception e) {
          setDefaultSubtitle();
        }
      }
    }
  }

  /**
   * Passes the display name and id of the audio language to the player.
   */
  private void setAudioLanguage(String audioLanguage) {
    if (playerFragment != null) {
      String audioStreamName = Audio.getNameById(this, audioLanguage);
      playerFragment.changeVideoChannel(audioStreamName, audioLanguage);
    }
  }

  /**
   * Joins the first path's cookies into one header value: cookies a=1 and b=2 give "a=1;b=2;". A
   * null video or path list yields an empty map.
   */
  private HashMap<String, String> getCookie(Video video) {
    HashMap<String, String> cookiesMap = new HashMap<>();
    if (video != null && video.getVideoPaths() != null) {
      String cookies = "";
      for (Cookie cookie : video.getVideoPaths().get(0).getCookie()) {
        cookies += cookie.getName() + "=" + cookie.getValue() + ";";
      }
      cookiesMap.put("cookie", cookies);
    }
    return cookiesMap;
  }

  /**
   * Builds the streaming player's settings: source, headers and licence addresses, start time,
   * titles, next-up preview, quality and subtitle defaults, user and analytics values, and the
   * pre-roll ad bundle. It reads the view model's episode and mVideo as well as the video
   * argument.
   */
  private Bundle getBundle(Video video, Object info) {
    Bundle bundle = new Bundle();
    VideoPath videoPath = null;
    if (video != null && video.getVideoPaths() != null) {
      videoPath = video.getVideoPaths().get(0);
      bundle.putString("video_path", videoPath.getUrl());
      bundle.putSerializable("headers", getCookie(video));
      // The licence key address carries the video's content id.
      bundle.putString("wv_key", "https://drm.media.example/wvproxy/clicense?contentid=" + video
          .getContentId());
      bundle.putString("wv_device_id_server",
          "https://drm.media.example/wvproxy/dvserial?contentid=test");
    }

    //start time
    bundle.putInt("start_time",
        mViewModel.isSavePosition() ? (int) mViewModel.getCurrentPosition() * 1000 : 0);

    // episode name and number
    if (mViewModel.getMovieEpisode() != null && mViewModel.getMovieEpisode().getValue() != null) {
      bundle.putString("episode_name", mViewModel.getMovieEpisode().getValue().getEpisodeName());
      bundle.putInt("episode_number", mViewModel.getMovieEpisode().getValue().getEpisodeNo());
    }

    //programme name
    bundle.putString("programme_name", mProgramme.getProgrammeName());

    // next episode name and thumbnail url
    if (mViewModel.getNextEpisode() != null
        && PreferencesController.getInstance().isPlayNextAuto()) {
      String nextEpisodeName = mViewModel.getNextEpisode().getEpisodeName();
      nextEpisodeName = nextEpisodeName.substring(0, Math.min(MAX_TITLE_SIZE,
          nextEpisodeName.length())).concat("\u2026");
      bundle.putString("next_episode_name",
          Utils.getEpisodeTitle(this, mViewModel.getNextEpisode()) + "\n" + nextEpisodeName);
      List<Image> images = mViewModel.getNextEpisode().getImages();
      if (images != null && images.size() > 0) {
        bundle.putString("next_episode_thumbnail_url", images.get(0).getImagePath());
      }
    }

    // Title is the episode title, followed by " - name" only when the episode has a name.
    bundle.putString("title", Utils.getEpisodeTitle(this, mViewModel.getMovieEpisode().getValue())
        + (TextUtils.isEmpty(mViewModel.getMovieEpisode().getValue().getEpisodeName()) ? "" :
        " - " + mViewModel.getMovieEpisode().getValue().getEpisodeName()));
    bundle.putBoolean("is_live", false);
    bundle.putSerializable("drm_type", VideoPlayerFactory.DrmType.WIDEVINE);
    bundle.putBoolean("preview", false);
    bundle.putBoolean("is_from_push", false);
    bundle.putBoolean("enable_livead", false);
    // The stored quality preference indexes qualityValues, so index 3 asks for "high".
    bundle.putString("default_quality",
        qualityValues.get(PreferencesController.getInstance().getQuality()));

    VideoSubtitle defSub = LanguageSettingHelper.getSubtitle(mVideo, this);
    String subtitle_language = null;
    // With subtitles off in preferences, all three subtitle values are the off string. Otherwise
    // the helper's default subtitle supplies language and path, and both are null when it finds
    // none.
    if (PreferencesController.getInstance().getSub(this).equals(getString(Sub.Off.getSubId()))) {
      subtitle_language = getString(Sub.Off.getSubId());
      bundle.putString("subtitle_language", getString(Sub.Off.getSubId()));
      bundle.putString("subtitle", getString(Sub.Off.getSubId()));
    } else {
      subtitle_language = defSub != null ? defSub.getSubtitleLanguage() : null;
      bundle.putString("subtitle_language",
          defSub != null ? defSub.getSubtitleLanguage() : null);
      bundle.putString("subtitle",
          defSub != null ? defSub.getSubtitlePath() : null);
    }

    bundle.putString("default_subtitle", subtitle_language);
    bundle.putString("default_dubbing",
        PreferencesController.getInstance().getAudio(this));
    bundle.putBoolean("software_decode", PreferencesController.getInstance().isUseHardwarePlayer());
    bundle.putInt("player_type", 1);

    //video settings info
    VideoSettingsInfo settingsInfo = new VideoSettingsInfo();
    settingsInfo.setQualityList(qualityValues);
    List<VideoSettingsInfo.Subtitle> subtitlesList = new ArrayList<>();
    List<VideoSubtitle> subtitles = video.getVideoSubtitles();
    for (VideoSubtitle s : subtitles) {
      VideoSettingsInfo.Subtitle sub = new VideoSettingsInfo.Subtitle(
          s.getSubtitleLanguage(), s.getSubtitlePath());
      subtitlesList.add(sub);
    }
    settingsInfo.setSubtitleList(subtitlesList);
    bundle.putSerializable("video_settings_info", settingsInfo);

    //npaw params
    User user = NetworkRepository.getInstance().getUser();
    if (user != null) {
      bundle.putString("member_token", user.getSessionToken());
      if (user.getCustomer() != null) {
        // boss_id pads the account id to nine digits: 12345 gives "000012345".
        bundle.putString("boss_id",
            String.format("%09d", Integer.parseInt(String.valueOf(user.getCustomer().getAccountId()))));
      }
    }
    // Headers for licence requests carry a service id, the user's session token and the platform
    // name.
    HashMap<String, String> widevineKeyHeaders = new HashMap<>();
    widevineKeyHeaders.put("X-Service-ID",
        "YOUR_SERVICE_ID");
    widevineKeyHeaders.put("X-User-Token", user.getSessionToken());
    widevineKeyHeaders.put("X-Client-Platform", "android");
    bundle.putSerializable("widevine_key_headers", widevineKeyHeaders);
    bundle.putString("uuid", Util.str_uuid);
    bundle.putBoolean("watermark_enable", true);
    bundle.putBoolean("heartbeat_enable", false);
    bundle.putInt("hls_version", 4);
    bundle.putString("audio_language",
        PreferencesController.getInstance().getAudio(this));
    // Paid customers get an empty mirroring block list; all other users block the Widevine DRM
    // type.
    if (user != null && user.getCustomer() != null && "paid".equalsIgnoreCase
        (user.getCustomer().getCustomerStage())) {
      bundle.putStringArray("block_mirroring_list", new String[]{});
    } else {
      bundle.putStringArray("block_mirroring_list",
          new String[]{VideoPlayerFactory.getDrmTypeString(
              VideoPlayerFactory.DrmType.WIDEVINE)});
    }
    bundle.putInt("vr_mode", 0);
    // Analytics values: player name, account key, the video's programme info as asset name, and
    // tags for device, customer stage, network, quality profile, video id and advertising id.
    bundle.putBoolean("enable_youbora", true);
    bundle.putString("youbora_player_name", "media_player_android");
    bundle.putString("youbora_customer_key", "YOUR_YOUBORA_ACCOUNT_CODE");
    bundle.putString("youbora_asset_name", mVideo.getProgrammeInfo());
    if (user != null && user.getCustomer() != null) {
      bundle.putString("youbora_viewer_id", String.valueOf(user.getCustomer().getAccountId()));
    }
    HashMap<String, Object> tags = new HashMap<>();
    tags.put("deviceId", Utils.getDeviceId(getBaseContext()));
    if (user != null && user.getCustomer() != null) {
      tags.put("customer_stage", user.getCustomer().getCustomerStage());
    }
    tags.put("network_type", getNetworkType());
    tags.put("video_stage", mVideo.getVideoStage());
    tags.put("quality_label", videoPath != null ? videoPath.getProfile() : "");
    tags.put("videoId", String.valueOf(mVideo.getVideoId()));
    // The advertising id is filled only when the info is an AdvertisingIdClient.Info; the
    // empty-string info gives "".
    tags.put("advertisingId", info instanceof AdvertisingIdClient.Info ?
        ((AdvertisingIdClient.Info) info).getId() : "");
    bundle.putSerializable("youbora_tags", tags);

    //put ad bundles
    Programme programme = mViewModel.getMovieDetails().getValue();
    Episode episode = mViewModel.getMovieEpisode().getValue();
    // Ad targeting values: device type, page, user stage (default "free"), the four intent paths,
    // programme path and episode number, with "x" for any missing value.
    Bundle adBundle = new Bundle();
    adBundle.putString("dtype",
        PreferencesController.getInstance().isTablet() ? "tablet" : "phone");
    adBundle.putString("adtype", "video");
    adBundle.putString("page", AdPage.prog.toString());
    adBundle.putString("user", (user != null && user.getCustomer() != null &&
        user.getCustomer().getUserStage() != null) ? user.getCustomer().getUserStage() : "free");
    adBundle.putString("ch", "x");
    adBundle.putString("main", getIntent().getStringExtra(Extra.MAIN_CAT_PATH.name()) == null ? "x" :
        getIntent().getStringExtra(Extra.MAIN_CAT_PATH.name()));
    adBundle.putString("lib", getIntent().getStringExtra(Extra.LIB_PATH.name()) == null ? "x" :
        getIntent().getStringExtra(Extra.LIB_PATH.name()));
    adBundle.putString("attr", getIntent().getStringExtra(Extra.ATTR_PATH.name()) == null ? "x" :
        getIntent().getStringExtra(Extra.ATTR_PATH.name()));
    adBundle.putString("programme", programme == null ? "x" : programme.getProgrammePath());
    adBundle.putString("episode", episode == null ? "x" : String.valueOf(episode.getEpisodeNo()));
    adBundle.putString("ed", getIntent().getStringExtra(Extra.ED_PATH.name()) == null ? "x" :
        getIntent().getStringExtra(Extra.ED_PATH.name()));
    // The prefix is null when there is no user, and putAdBundles then leaves the ad tag prefix
    // unset.
    String prefix = getAdTagPrefix(mVideo.getVideoId(), info);
    putAdBundles(bundle,
        AdNature.InStreamAd,
        prefix,
        getString(R.string.preroll_id),
        adBundle,
        "video",
        null);
    return bundle;
  }

  /**
   * Builds the player's settings from the stored download record: local store path, stored
   * headers, licence server and Widevine headers, and the downloaded quality as the only choice.
   * Subtitle paths are swapped for stored ones by replaceVideoSubtitlePath before defaults are
   * chosen, and no ad bundle is added.
   */
  private Bundle getDownloadedBundle(int videoId, Object info) {
    NxbOfflinePlaybackInfo resumeNxb = DownloadUtils
        .getDownloadedInfoByVideoId(videoId, this);
    // The record is converted four times, once for each of episode, programme, video and quality.
    Episode episode = DownloadUtils.getDataFromNxbOfflinePlaybackInfo(resumeNxb).episode;
    Programme programme = DownloadUtils.getDataFromNxbOfflinePlaybackInfo(resumeNxb).programme;
    Video video = DownloadUtils.getDataFromNxbOfflinePlaybackInfo(resumeNxb).video;
    String quality = DownloadUtils.getDataFromNxbOfflinePlaybackInfo(resumeNxb).quality;
    Bundle bundle = new Bundle();
    bundle.putBoolean("offline", true);
    bundle.putString("store_path", resumeNxb.getStorePath());
    bundle.putString("video_path", resumeNxb.getUrl());
    bundle.putSerializable("headers", resumeNxb.getHeaders());
    bundle.putString("wv_key", resumeNxb.getWVKeyServer());

    //start time
    bundle.putInt("start_time",
        mViewModel.isSavePosition() ? (int) mViewModel.getCurrentPosition() * 1000 : 0);

    // episode name and number
    if (episode != null) {
      bundle.putString("episode_name", episode.getEpisodeName());
      bundle.putInt("episode_number", episode.getEpisodeNo());
    }

    //programme name
    if (programme != null) {
      bundle.putString("programme_name", programme.getProgrammeName());
    }

    // next episode name and thumbnail url
    if (mViewModel.getNextEpisode() != null
        && PreferencesController.getInstance().isPlayNextAuto()) {
      String nextEpisodeName = mViewModel.getNextEpisode().getEpisodeName();
      nextEpisodeName = nextEpisodeName.substring(0, Math.min(MAX_TITLE_SIZE,
          nextEpisodeName.length())).concat("\u2026");
      bundle.putString("next_episode_name",
          Utils.getEpisodeTitle(this, mViewModel.getNextEpisode()) + "\n" + nextEpisodeName);
      List<Image> images = mViewModel.getNextEpisode().getImages();
      if (images != null && images.size() > 0) {
        bundle.putString("next_episode_thumbnail_url", images.get(0).getImagePath());
      }
    }

    // Unlike the streaming bundle, the title comes from the stored episode.
    bundle.putString("title", Utils.getEpisodeTitle(this, episode)
        + (TextUtils.isEmpty(episode.getEpisodeName()) ? "" : " - " + episode.getEpisodeName()));
    bundle.putBoolean("is_live", false);
    bundle.putSerializable("drm_type", VideoPlayerFactory.DrmType.WIDEVINE);
    bundle.putBoolean("preview", false);
    bundle.putBoolean("is_from_push", false);
    bundle.putBoolean("enable_livead", false);
    bundle.putString("default_quality", quality);

    Video newVideo = DownloadUtils
        .replaceVideoSubtitlePath(resumeNxb, video);
    VideoSubtitle defSub = LanguageSettingHelper.getSubtitle(newVideo, this);
    String defSubtitle = null;
    if (PreferencesController.getInstance().getSub(this).equals(getString(Sub.Off.getSubId()))) {
      defSubtitle = getString(Sub.Off.getSubId());
      bundle.putString("subtitle_language", getString(Sub.Off.getSubId()));
      bundle.putString("subtitle", getString(Sub.Off.getSubId()));
    } else {
      defSubtitle = defSub != null ? defSub.getSubtitleLanguage() : null;
      bundle.putString("subtitle_language", defSub != null ? defSub.getSubtitleLanguage() : null);
      bundle.putString("subtitle", defSub != null ? defSub.getSubtitlePath() : null);
    }

    bundle.putString("default_subtitle", defSubtitle);
    bundle.putString("default_dubbing",
        PreferencesController.getInstance().getAudio(this));
    bundle.putBoolean("software_decode", PreferencesController.getInstance().isUseHardwarePlayer());
    bundle.putInt("player_type", 1);

    VideoSettingsInfo settingsInfo = new VideoSettingsInfo();
    List<String> qualityList = new ArrayList<>();
    qualityList.add(quality);
    settingsInfo.setQualityList(qualityList);
    List<VideoSettingsInfo.Subtitle> subtitlesList = new ArrayList<>();
    List<VideoSubtitle> subtitles = newVideo.getVideoSubtitles();
    for (VideoSubtitle s : subtitles) {
      VideoSettingsInfo.Subtitle sub = new VideoSettingsInfo.Subtitle(
          s.getSubtitleLanguage(), s.getSubtitlePath());
      subtitlesList.add(sub);
    }
    settingsInfo.setSubtitleList(subtitlesList);
    bundle.putSerializable("video_settings_info", settingsInfo);

    //npaw params
    User user = NetworkRepository.getInstance().getUser();
    if (user != null) {
      bundle.putString("member_token", user.getSessionToken());
      if (user.getCustomer() != null) {
        bundle.putString("boss_id",
            String.format("%09d", Integer.parseInt(String.valueOf(user.getCustomer().getAccountId()))));
      }
    }
    bundle.putSerializable("widevine_key_headers", resumeNxb.getWidevineKeyHeaders());
    bundle.putString("uuid", Util.str_uuid);
    bundle.putBoolean("watermark_enable", true);
    bundle.putBoolean("heartbeat_enable", false);
    bundle.putInt("hls_version", 4);
    bundle.putString("audio_language",
        PreferencesController.getInstance().getAudio(this));
    if (user != null && user.getCustomer() != null && "paid".equalsIgnoreCase
        (user.getCustomer().getCustomerStage())) {
      bundle.putStringArray("block_mirroring_list", new String[]{});
    } else {
      bundle.putStringArray("block_mirroring_list",
          new String[]{VideoPlayerFactory.getDrmTypeString(
              VideoPlayerFactory.DrmType.WIDEVINE)});
    }
    bundle.putInt("vr_mode", 0);
    // Analytics values are added only while the device has network access.
    if (Utils.hasNetworkAccess(this)) {
      bundle.putBoolean("enable_youbora", true);
      bundle.putString("youbora_player_name", "media_player_android");
      bundle.putString("youbora_customer_key", "YOUR_YOUBORA_ACCOUNT_CODE");
      bundle.putString("youbora_asset_name", newVideo.getProgrammeInfo());
      if (user != null && user.getCustomer() != null) {
        bundle.putString("youbora_viewer_id", String.valueOf(user.getCustomer().getAccountId()));
      }
      HashMap<String, Object> tags = new HashMap<>();
      tags.put("deviceId", Utils.getDeviceId(getBaseContext()));
      if (user != null && user.getCustomer() != null) {
        tags.put("customer_stage", user.getCustomer().getCustomerStage());
      }
      tags.put("network_type", getNetworkType());
      tags.put("video_stage", newVideo.getVideoStage());
      VideoPath videoPath = newVideo.getVideoPaths().get(0);
      tags.put("quality_label", videoPath != null ? videoPath.getProfile() : "");
      tags.put("videoId", String.valueOf(newVideo.getVideoId()));
      tags.put("advertisingId", info instanceof AdvertisingIdClient.Info ?
          ((AdvertisingIdClient.Info) info).getId() : "");
      bundle.putSerializable("youbora_tags", tags);
    }
    return bundle;
  }

  /**
   * Builds the pre-roll ad tag prefix from the base URL, the video id and the current time in
   * seconds as correlator. A ppid with the account id is added unless the advertising info has
   * limit ad tracking on; an empty-string info always adds it. Any failure while building the ppid
   * leaves it empty, and null is returned when there is no user.
   */
  private String getAdTagPrefix(int videoId, Object info) {
    String ppid = "";
    User user = NetworkRepository.getInstance().getUser();
    if (user != null) {
      try {
        if (info instanceof AdvertisingIdClient.Info) {
          if (!((AdvertisingIdClient.Info) info).isLimitAdTrackingEnabled()) {
            // "%032d" on 12345 gives 27 zeros followed by 12345.
            ppid = "&ppid=" + String.format("%032d",
                Integer.parseInt(String.valueOf(user.getCustomer().getAccountId())));
          }
        } else {
          ppid = "&ppid=" + String.format("%032d",
              Integer.parseInt(String.valueOf(user.getCustomer().getAccountId())));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return PreferencesController.getInstance().getBaseUrl() + "ads/vast?slot=preroll&env=vp" +
          "&gdfp_req=1" +
          "&unviewed_position_start=1" +
          "&output=vmap" +
          "&ad_rule=1" +
          "&cmsid=YOUR_CMS_ID" +
          "&vid=" + videoId +
          "&sz=1280x720" +
          "&description_url=" + Uri.parse("https://www.media.example").toString() +
          "&correlator=" + System.currentTimeMillis() / 1000 +
          ppid;
    }
    return null;
  }

  /**
   * Appends one AdBundle to the bundle's "adbundles" list, creating the list if absent, so
   * repeated calls add up. The common values are copied as strings without "adtype", which is set
   * separately; the prefix and template ids are set only when given.
   */
  public Bundle putAdBundles(Bundle bundle, AdNature adNature, String adPrefix,
      String adUnit, Bundle commonParams, String adType, ArrayList<String> templateIds) {
    ArrayList<AdBundle> adBundles = new ArrayList<>();
    if (bundle.containsKey("adbundles")) {
      adBundles = (ArrayList<AdBundle>) bundle.get("adbundles");
    }

    AdBundle adBundle = new AdBundle();
    adBundle.setAdNature(adNature);
    adBundle.setAdUnit(adUnit);
    HashMap<String, String> customParams = bundleToHashMap(commonParams);
    customParams.remove("adtype");
    adBundle.setCommonCustParams(customParams);
    adBundle.setCustParamAdtype(adType);
    if (adPrefix != null) {
      adBundle.setAdTagPrefix(adPrefix);
    }
    if (templateIds != null) {
      adBundle.setTemplateId(templateIds.toArray(new String[templateIds.size()]));
    }
    adBundles.add(adBundle);
    bundle.putParcelableArrayList("adbundles", adBundles);
    Log.d("putAdBundles", "putAdBundles \n" +
        "adPrefix: " + adPrefix + "\nadUnit: "
        + adUnit + "\ncustomParams: " + customParams + "\n" +
        "adType: " + adType + "\ntemplateId: " + templateIds + "\n");
    return bundle;
  }

  /**
   * Each value is cast to String, so the bundle may hold only strings or nulls; any other value
   * throws ClassCastException.
   */
  private HashMap<String, String> bundleToHashMap(Bundle bundle) {
    HashMap<String, String> map = new HashMap<>();
    for (String key : bundle.keySet()) {
      map.put(key, (String) bundle.get(key));
    }
    return map;
  }

  /**
   * Truncates each breakpoint toward zero: 12.9 becomes 12.
   */
  private ArrayList<Integer> getPoints(Video video) {
    List<Double> breakpoints = video.getVideoBreakpoints();
    ArrayList<Integer> point = new ArrayList<>();
    for (Double p : breakpoints) {
      point.add(p.intValue());
    }
    return point;
  }

  /**
   * Runs on every change of the view model's episode. It updates the header and the selection,
   * then, when playback is allowed and the user is logged in, plays the local download or fetches
   * the stream. An episode without a video id only gets an error dialog.
   */
  private void selectedEpisode(Episode episode) {
    Log.d(TAG, "MAIN_VIDEO_SELECT");
    if (episode != null && episode.getVideoId() != null) {
      mSelectedEpisode = episode;
      logScreen(mProgramme, mSelectedEpisode);
      // The header and selection are updated only when these views exist; the list or grid
      // fragment is attached if it is not already showing.
      if (tvDescription != null && ivProgramSynopsis != null) {
        tvEpisodeNumber.setText(Utils.getEpisodeTitle(this, episode) + (TextUtils.isEmpty(episode.getEpisodeName()) ? ""
            : " - " + episode.getEpisodeName()));
        tvDescription.setText(episode.getSynopsis());
        if (mEpisodeMode == EpisodeMode.LIST) {
          mListAdapter.setSelected(episode);
          showEpisodeList();
        } else if (mEpisodeMode == EpisodeMode.GRID) {
          showEpisodeGrid();
        }
      }
      if (isSingapore) {
        if (NetworkRepository.getInstance().isLogin()) {
          // The downloaded copy plays only when it exists, is complete, and the current time is
          // not earlier than its download time. The server is asked (GET_VIDEO_PLAY) only when
          // online, and only for a heartbeat token. Offline, the stored copy plays at once.
          if (DownloadUtils.isVideoDownloaded(mSelectedEpisode.getVideoId(), this)
              && DownloadUtils.isDownloadedVideoComplete(this, mSelectedEpisode.getVideoId())
              && !DownloadUtils.isCurrentTimeEarlierThanDownloadTime(this, mSelectedEpisode.getVideoId())) {
            isPlayDownloadedVideo = true;
            if (Utils.hasNetworkAccess(this)) {
              mViewModel.getVideoPlay(mSelectedEpisode.getVideoId()).observe(this, this::onResponse);
            } else {
              mVideo = DownloadUtils.getDownloadedVideoByVideoId(mSelectedEpisode.getVideoId(), this);
              openPlayerFragment("");
            }
          } else {
            // On a mobile network with mobile data turned off in settings, streaming is refused
            // with a dialog.
            if (getNetworkType().equals("mobile") && !PreferencesController.getInstance().isUseMobileData()) {
              showNoWifiDialog();
            } else {
              isPlayDownloadedVideo = false;
              // The stream is requested at the preferred quality, and the response continues in
              // GET_VIDEO.
              mViewModel.getVideo(mSelectedEpisode, qualityValues.get(
                  PreferencesController.getInstance().getQuality())).observe(
                  PlayerActivity.this, PlayerActivity.this::onResponse);
            }
          }
        } else {
          showLoginDialog();
        }
      }
    }
    if (episode != null && episode.getVideoId() == null) {
      showErrorDialog("videoId null");
    }
  }

  /**
   * Returns -1 when the preference is off; otherwise the position of the helper's default subtitle
   * in the full list, which is also -1 when it is not there.
   */
  private int getDefaultSubIndex(Video video) {
    List<VideoSubtitle> subtitles = video.getVideoSubtitles();
    if (getString(R.string.sub_id_off)
        .equals(PreferencesController.getInstance().getSub(this))) {
      return -1;
    } else {
      return subtitles.indexOf(LanguageSettingHelper.getSubtitle(video, this));
    }
  }

  /**
   * Returns the first subtitle whose language equals the given one, or null; language must not be
   * null.
   */
  private VideoSubtitle getSubtitleByLang(List<VideoSubtitle> subtitles, String language) {
    VideoSubtitle sub = null;
    for (int i = 0; i < subtitles.size(); i++) {
      if (language.equals(subtitles.get(i).getSubtitleLanguage())) {
        sub = subtitles.get(i);
        break;
      }
    }
    return sub;
  }

  /**
   * Sets the title from the intent and, when logged in with a programme, registers the observers
   * that drive playback, subtitle and audio, then starts loading details. A logged-out user gets a
   * login dialog whose button finishes the activity.
   */
  private void initInfo(Programme data) {
    if (tvProgrammeName != null) {
      tvProgrammeName.setText(getIntent().getStringExtra(Extra.TITLE.name()));
    }
    if (NetworkRepository.getInstance().isLogin()) {
      if (data != null) {
        setProgramme(data);
        isSingapore = true;
        mEpisodeMode = EpisodeMode.LIST;
        initAdapter();
        Log.d("episode", "selectedEpisode ep id: ");
        // LiveData delivers its latest value when observation starts, so an episode stored earlier
        // by observe or from a rotation plays as soon as the activity starts.
        mViewModel.getMovieEpisode().observe(this,
            episode -> selectedEpisode(episode));
        mViewModel.getSubtitle().observe(this,
            subtitleIndex -> setSubtitle(subtitleIndex));
        mViewModel.getAudioLanguage().observe(this,
            audioLanguage -> setAudioLanguage(audioLanguage));
        setTvRating(data);
      }
      initFavoriteView();
    } else {
      showLoginDialog((dialog, which) -> finish());
    }
  }

  private void setProgramme(@Nullable Programme mProgramme) {
    this.mProgramme = mProgramme;
  }

  /**
   * Shows the rating and hides the view when the rating is empty.
   */
  private void setTvRating(Programme mProgramme) {
    if (tvRating != null) {
      tvRating.setText(mProgramme.getRating());
      tvRating.setVisibility(TextUtils.isEmpty(mProgramme.getRating()) ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Requests the favourites in the current language; the response is handled under GET_FAVORITES.
   */
  private void initFavoriteView() {
    NetworkRepository.getInstance().getFavorites(getLangIdentifier()).observe(
        PlayerActivity.this, PlayerActivity.this::onResponse);
  }

  /**
   * Replaces the episode container with a list fragment only when a list fragment is not already
   * there.
   */
  private void showEpisodeList() {
    Log.d(TAG, "showEpisodeList");
    if (!(getSupportFragmentManager().findFragmentById(
        R.id.container_player_episode) instanceof PlayerEpisodeListFragment)) {
      PlayerEpisodeListFragment fragment = new PlayerEpisodeListFragment();
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container_player_episode, fragment).commit();
    }
  }

  /**
   * Builds a new pager fragment with the selected episode, its grid page, the free-only filter and
   * the adapter's history, only when a pager is not already showing.
   */
  private void showEpisodeGrid() {
    Log.d(TAG, "showEpisodeGrid");
    if (!(getSupportFragmentManager().findFragmentById(
        R.id.container_player_episode) instanceof PlayerEpisodePagerFragment)) {
      mPlayerEpisodePagerFragment = new PlayerEpisodePagerFragment(
          mSelectedEpisode, selectedGridPage, mProgramme,
          PlayerActivity.this, isFreeOnly, mListAdapter.getEpisodeHistoryList());
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container_player_episode, mPlayerEpisodePagerFragment).commit();
    }
  }

  /**
   * Creates the list adapter with the programme and the intent paths, then requests movie details,
   * which starts the loading chain.
   */
  private void initAdapter() {
    mListAdapter = new EpisodeAdapter(this);
    mListAdapter.setProgramme(mProgramme);
    mListAdapter
        .setMainCatPath(getIntent().getStringExtra(Extra.MAIN_CAT_PATH.name()));
    mListAdapter.setLibPath(getIntent().getStringExtra(Extra.LIB_PATH.name()));
    mListAdapter.setAttrPath(getIntent().getStringExtra(Extra.ATTR_PATH.name()));
    mListAdapter.setEdPath(getIntent().getStringExtra(Extra.ED_PATH.name()));
    getMovieInfo();
  }

  protected void getEpisodeList(int offset) {
    mViewModel.getEpisodeList(mProgramme, offset).observe(
        PlayerActivity.this, PlayerActivity.this::onResponse);
  }

  /**
   * Records the page so addEpisodesInGrid can route the response to it.
   */
  protected void getEpisodeListGrid(int page) {
    gridPage = page;
    mViewModel.getEpisodeListGrid(mProgramme, page).observe(
        PlayerActivity.this, PlayerActivity.this::onResponse);
  }

  /**
   * Same, but asks for an explicit offset and limit while still recording the page.
   */
  protected void getEpisodeListGrid(int page, int offset, int limit) {
    gridPage = page;
    mViewModel.getEpisodeListGrid(mProgramme, offset, limit).observe(
        PlayerActivity.this, PlayerActivity.this::onResponse);
  }

  private void getMovieInfo() {
    mViewModel.getMovieDetails(mProgramme).observe(
        PlayerActivity.this, PlayerActivity.this::onResponse);
  }

  /**
   * Resets retries, hides replay and saves the current position into local history before
   * switching. While the main video is only starting, playEpisode ignores the tap, so the episode
   * is kept in mNextEpisode for the next MAIN_VIDEO_PLAY; otherwise it becomes the starting
   * episode.
   */
  @Override
  public void onEpisodeClick(Episode episode, double timeToSeek) {
    playerErrorRetryLimit = 0;
    hideReplayButton();
    updateLocalEpisodeHistory();
    if (mPlayerStatus == BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_START) {
      mNextEpisode = episode;
    } else {
      mNextEpisode = null;
      mStartingEpisode = episode;
    }
    playEpisode(episode, timeToSeek);
  }

  /**
   * Same as the overload above, and also records the grid page for a rebuilt pager.
   */
  @Override
  public void onEpisodeClick(Episode episode, double timeToSeek, int page) {
    playerErrorRetryLimit = 0;
    selectedGridPage = page;
    hideReplayButton();
    updateLocalEpisodeHistory();
    if (mPlayerStatus == BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_START) {
      mNextEpisode = episode;
    } else {
      mNextEpisode = null;
      mStartingEpisode = episode;
    }
    playEpisode(episode, timeToSeek);
  }

  /**
   * Handles a tap on an episode's download button. Checks run in order: login, free user, storage,
   * mobile data setting, availability, expiry and quota, then the download status chooses start,
   * pause, resume, file check or retry. The episode is stored first so loginSuccess can repeat the
   * tap.
   */
  @Override
  public void onDownloadClick(Episode mDownloadEpisode) {
    GtmLogging.getInstance().btnClickEvent(
        getString(R.string.prog_episode, mProgramme.getProgrammePath(),
            String.valueOf(mSelectedEpisode.getEpisodeId()))
        , ResCategory.episode,
        ResType.download.name(),
        mDownloadEpisode.getEpisodeId().toString(),
        mProgramme.getProgrammeId().toString());
    this.mDownloadEpisode = mDownloadEpisode;
    if (NetworkRepository.getInstance().isLogin()) {
      final User user = NetworkRepository.getInstance().getUser();
      // Free users get a subscribe offer whose first button opens the subscription screen; its OK
      // result repeats the tap from onActivityResult.
      if (user.getCustomer() != null &&
          "free".equalsIgnoreCase(user.getCustomer().getUserStage())) {
        showErrorDialog(
            getString(R.string.download_subscribe_button), getString(R.string.cancel),
            String.format(getString(R.string.download_subscribe_message),
                PreferencesController.getInstance().getUserCountry()),
            (dialog, which) -> {
              startActivityForResult(new Intent(this, SubscriptionActivity.class),
                  REQUEST_CODE_SUBSCRIPTION);
              dialog.dismiss();
            }, (dialog, which) -> {
              dialog.dismiss();
            });
      } else if ((StorageUtils.getAvailableStorage() / 1024 / 1024 < 1024)) {
        DownloadManager.getInstance().stopAllDownload(false);
        GtmLogging.getInstance()
            .popupEvent(ResCategory.error, ResType.storageFull, null);
        showErrorDialog(getString(R.string.prompt_download_no_storage),
            (dialog, which) -> startActivityForResult(
                new Intent(this, DownloadListActivity.class),
                REQUEST_CODE_DOWNLOAD_LIST));
      } else if (getNetworkType().equals("mobile") && !PreferencesController.getInstance().isUseMobileDataForDownload()) {
        showErrorDialog(getString(R.string.prompt_wifi_only_for_download));
      } else {
        int videoId = mDownloadEpisode.getVideoId();
        DownloadUtils.DownloadStatus downloadStatus = DownloadUtils.getStatusByVideoId(videoId, this);
        boolean isEnable = DownloadUtils.isEpisodeEnable(mDownloadEpisode, this);
        // An episode the helper marks unavailable can only be deleted.
        if (!isEnable) {
          DownloadUtils.showBottomSheetDialog(this, mProgramme.getProgrammeName() + "\n"
                  + getString(R.string.program_episode_no, mDownloadEpisode.getEpisodeNo()),
              getString(R.string.prompt_download_unavailable),
              null,
              getString(R.string.prompt_download_delete),
              getString(R.string.prompt_download_cancel),
              new DownloadUtils.DownloadDialogCallback() {
                @Override
                public void onFirstButtonClick() {
                }

                @Override
                public void onSecondButtonClick() {
                  onDeleteClick(videoId);
                }

                @Override
                public void onThirdButtonClick() {
                }
              });
        } else if (mDownloadEpisode.getExpiryTime() != null &&
            DownloadUtils.getExpiryTime(mDownloadEpisode, this) < 0) {
          DownloadUtils.showBottomSheetDialog(this, mProgramme.getProgrammeName() + "\n"
                  + getString(R.string.program_episode_no, mDownloadEpisode.getEpisodeNo()),
              getString(R.string.prompt_download_expired),
              getString(R.string.prompt_download_redownload),
              getString(R.string.prompt_download_delete),
              new DownloadUtils.DownloadDialogCallback() {
                @Override
                public void onFirstButtonClick() {
                  onRedownloadClick(videoId);
                }

                @Override
                public void onSecondButtonClick() {
                  onDeleteClick(videoId);
                }

                @Override
                public void onThirdButtonClick() {
                }
              });
        } else if (PreferencesController.getInstance().getRemainingQuota() <= 0
            && downloadStatus != DownloadUtils.DownloadStatus.PROGRESS) {
          GtmLogging.getInstance()
              .popupEvent(ResCategory.error, ResType.storageFull, null);
          showErrorDialog(getString(R.string.prompt_download_no_quota),
              (dialog, which) -> startActivityForResult(
                  new Intent(this, DownloadListActivity.class),
                  REQUEST_CODE_DOWNLOAD_LIST));
        } else {
          switch (downloadStatus) {
            // New download: the flag makes the quota drop once when GET_VIDEO_DOWNLOAD returns.
            case NOT_STARTED:
              Log.d(TAG, "[download] NOT_STARTED");
              showProgress();
              isDownloadNotStart = true;
              NetworkRepository.getInstance()
                  .getVideoDownload(mDownloadEpisode.getVideoId(), "high")
                  .observe(this, this::onResponse);
              break;
            // PENDING has no break and falls through to PROGRESS: both pause the download.
            case PENDING:
              Log.d(TAG, "[download] PENDING");
            case PROGRESS:
              Log.d(TAG, "[download] PROGRESS");
              if (mListAdapter != null) {
                mListAdapter.setDownloadPause(videoId);
              }
              NxbOfflinePlaybackInfo nxbInfo = DownloadUtils
                  .getDownloadedInfoByVideoId(videoId, PlayerActivity.this);
              DownloadManager.getInstance().stopDownload(nxbInfo);
              break;
            // A paused download resumes from its stored record with the current config.
            case PAUSED:
              Log.d(TAG, "[download] PAUSED");
              if (mListAdapter != null) {
                mListAdapter.setDownloadStartOrResume(videoId);
              }
              NxbOfflinePlaybackInfo pausedNxbInfo = DownloadUtils
                  .getDownloadedInfoByVideoId(videoId, PlayerActivity.this);
              DownloadManager.getInstance()
                  .startDownload(pausedNxbInfo, DownloadUtils.getConfig(this), null);
              break;
            // A completed download reacts only when its file check fails, offering redownload or
            // delete.
            case COMPLETED:
              Log.d(TAG, "[download] COMPLETED, should not response");
              boolean isComplete = DownloadUtils.isDownloadedVideoComplete(this, videoId);
              if (!isComplete) {
                Log.d(TAG, "[download] completed but file missing");
                DownloadUtils.showBottomSheetDialog(this, mProgramme.getProgrammeName() + "\n"
                        + getString(R.string.program_episode_no, mDownloadEpisode.getEpisodeNo()),
                    getString(R.string.prompt_download_file_incomplete),
                    getString(R.string.prompt_download_redownload),
                    getString(R.string.prompt_download_delete),
                    getString(R.string.cancel),
                    new DownloadUtils.DownloadDialogCallback() {
                      @Override
                      public void onFirstButtonClick() {
                        onRedownloadClick(videoId);
                      }

                      @Override
                      public void onSecondButtonClick() {
                        onDeleteClick(videoId);
                      }

                      @Override
                      public void onThirdButtonClick() {
                      }
                    });
              }
              break;
            // A failed download is requested again without the deduct flag, so no second deduction
            // is made.
            case FAILED:
              Log.d(TAG, "[download] FAILED");
              showProgress();
              NetworkRepository.getInstance()
                  .getVideoDownload(mDownloadEpisode.getVideoId(), "high")
                  .observe(this, this::onResponse);
              break;
          }
        }
      }
    } else {
      showLoginDialog();
    }
  }

  /**
   * Updates the adapter from download broadcasts; broadcasts without a playback info or an action
   * are ignored. Video ids arrive as strings and are parsed to int.
   */
  private void onReceiveDownloadBroadcast(Intent intent) {
    Bundle bundle = intent.getExtras();
    final NxbOfflinePlaybackInfo playbackInfo = bundle.getParcelable(
        Extra.DOWNLOAD_PLAYBACK_INFO.name());
    if (playbackInfo != null && intent.getAction() != null) {
      String action = intent.getAction();
      switch (action) {
        case "BOARDCAST_DOWNLOADSTART":
          int state = intent.getExtras().getInt(Extra.DOWNLOAD_INT_INFO.name());
          Log.d(TAG, "[download] BOARDCAST_DOWNLOADSTART state: " + state);
          if (mListAdapter != null) {
            mListAdapter.setDownloadStartOrResume(Integer.parseInt(playbackInfo.getVideoId()));
          }
          break;
        case "BOARDCAST_DOWNLOADPROGRESS":
          int progress = intent.getExtras().getInt(Extra.DOWNLOAD_INT_INFO.name());
          double storeLength = intent.getExtras().getDouble(Extra.STORE_LENGTH.name(), 0);
          Log.d(TAG, "[download] BOARDCAST_DOWNLOADPROGRESS progress: " + progress + " storeLength: " + storeLength);
          if (mListAdapter != null) {
            mListAdapter.setDownloading(Integer.parseInt(playbackInfo.getVideoId()), progress,
                storeLength);
          }
          break;
        case "BOARDCAST_DOWNLOADCOMPLETE":
          Log.d(TAG, "[download] BOARDCAST_DOWNLOADCOMPLETE");
          if (mListAdapter != null) {
            mListAdapter.setDownloadComplete(playbackInfo);
          }

          // When the episode being watched finishes downloading, the position is saved in seconds
          // and the same episode is set again. selectedEpisode then reruns, finds the complete
          // download, and switches to the local copy from that point with subtitles reset.
          if (mSelectedEpisode != null && playbackInfo.getVideoId().equalsIgnoreCase(
              mSelectedEpisode.getVideoId().toString())) {
            if (playerFragment != null) {
              if (playerFragment.getPlayer() != null) {
                downloadCompletePausePosition = playerFragment.getPlayer().getPosition() / 1000;
                mViewModel.setCurrentPosition(downloadCompletePausePosition);
                mViewModel.setSavePosition(downloadCompletePausePosition != -1);
                mViewModel.getSubtitle().setValue(-1);
                mViewModel.getMovieEpisode().setValue(DownloadUtils
                    .getDataFromNxbOfflinePlaybackInfo(playbackInfo).episode);
              }
            }
          }

          break;
        case "BOARDCAST_DOWNLOADERROR":
          int errCode = intent.getExtras().getInt(Extra.DOWNLOAD_INT_INFO.name());
          Log.d(TAG, "[download] BOARDCAST_DOWNLOADERROR error: " + errCode);
          if (mListAdapter != null) {
            // Progress -1 marks the error on that row.
            mListAdapter.setDownloading(Integer.parseInt(playbackInfo.getVideoId()), -1);
          }
          break;
        case "BOARDCAST_DOWNLOADERROR_REDOWNLOAD_SUCCESS":
          int total = intent.getExtras().getInt(Extra.DOWNLOAD_INT_INFO.name());
          Log.d(TAG, "[download] BOARDCAST_DOWNLOADERROR_REDOWNLOAD_SUCCESS");
          if (mListAdapter != null) {
            mListAdapter.setDownloadStartOrResume(Integer.parseInt(playbackInfo.getVideoId()));
            mListAdapter.addToLocalDownloadListMap(playbackInfo);
            // Here the int extra is passed to the adapter as the download's expiry value.
            mListAdapter.updateEpisodeDownloadInfo(Integer.parseInt(playbackInfo.getVideoId()), total);
          }
          break;
      }
    }
  }

  /**
   * Deletes the local copy, then requests the download again once deletion has finished; the
   * response continues in GET_VIDEO_DOWNLOAD.
   */
  private void onRedownloadClick(int videoId) {
    showProgress();
    DownloadUtils
        .deleteVideoFromLocalStorage(this, "video_id", videoId,
            () -> {
              NetworkRepository.getInstance()
                  .getVideoDownload(videoId, "high")
                  .observe(this, this::onResponse);
            });
  }

  /**
   * Deletes the local copy, then tells the server straight away or, offline, queues the id in
   * preferences; the adapter's rows are cleared at once.
   */
  private void onDeleteClick(int videoId) {
    showProgress();
    DownloadUtils.deleteVideoFromLocalStorage(this, "video_id", videoId,
        this::hideProgress);
    if (Utils.hasNetworkAccess(this)) {
      NetworkRepository.getInstance().deleteVideoByVideoId(videoId);
    } else {
      PreferencesController.getInstance().addDeleteVideoToDeleteVideoList(videoId);
    }
    if (mListAdapter != null) {
      mListAdapter.removeFromLocalDownloadListMap(videoId);
      mListAdapter.removeEpisodeDownloadInfo(videoId);
      mListAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Records the current player position, in whole seconds, for the selected episode.
   */
  private void updateLocalEpisodeHistory() {
    if (playerFragment != null && playerFragment.getPlayer() != null) {
      updateLocalEpisodeHistory(playerFragment.getPlayer().getPosition() / 1000);
    }
  }

  /**
   * Updates the selected episode's entry in the adapter's history list, or appends one, so list
   * progress follows playback without a server round trip. Nothing happens without an adapter or
   * history list.
   */
  private void updateLocalEpisodeHistory(double lastViewDuration) {
    if (mListAdapter != null && mListAdapter.getEpisodeHistoryList() != null) {
      for (EpisodeHistory episodeHistory : mListAdapter.getEpisodeHistoryList()) {
        if (Objects.equals(episodeHistory.getEpisodeId(), mSelectedEpisode.getEpisodeId())) {
          episodeHistory.setLastViewDuration(lastViewDuration);
          return;
        }
      }
      EpisodeHistory episodeHistory = new EpisodeHistory();
      episodeHistory.setEpisodeId(mSelectedEpisode.getEpisodeId());
      episodeHistory.setLastViewDuration(lastViewDuration);
      mListAdapter.getEpisodeHistoryList().add(episodeHistory);
    }
  }

  /**
   * Ignored while the main video is starting. Otherwise it turns off position restore and resets
   * the subtitle index, then sets the episode, which triggers selectedEpisode.
   */
  protected void playEpisode(Episode episode) {
    if (!NetworkRepository.getInstance().isLogin()) {
      showLoginDialog();
    } else {
      if (mPlayerStatus != BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_START) {
        mViewModel.setSavePosition(false);
        mViewModel.getSubtitle().setValue(-1);
        mViewModel.getMovieEpisode().setValue(episode);
      }
    }
  }

  /**
   * Same, with a start point: a timeToSeek equal to the duration restarts at 0.0, and any non-zero
   * timeToSeek turns restore on.
   */
  protected void playEpisode(Episode episode, double timeToSeek) {
    if (!NetworkRepository.getInstance().isLogin()) {
      showLoginDialog();
    } else {
      if (mPlayerStatus != BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_START) {
        mViewModel.setCurrentPosition(
            timeToSeek == episode.getDuration() ? 0.0 : timeToSeek);
        mViewModel.setSavePosition(timeToSeek != 0.0);
        mViewModel.getSubtitle().setValue(-1);
        mViewModel.getMovieEpisode().setValue(episode);
      }
    }
  }

  /**
   * The profile request runs on the UI thread, and its response replays the current episode.
   */
  @Override
  public void onSessionUpdated(User user, boolean isLogin) {
    super.onSessionUpdated(user, isLogin);
    runOnUiThread(() -> {
      if (NetworkRepository.getInstance().isLogin()) {
        NetworkRepository.getInstance().getUserProfile().observe(
            PlayerActivity.this, PlayerActivity.this::onResponse);
      }
    });
  }

  /**
   * Replay restarts the selected episode from the start, and isReplay makes the resulting
   * GET_VIDEO restart the heartbeat.
   */
  @Optional
  @OnClick(R.id.replay_layout)
  public void onReplayClick() {
    hideReplayButton();
    isReplay = true;
    playEpisode(mSelectedEpisode);
  }

  /**
   * Back arrow, shown when playback fails or ends; it closes the screen.
   */
  @Optional
  @OnClick(R.id.back)
  public void onBackClick() {
    finish();
  }

  /**
   * Toggles the synopsis between three lines and unlimited scrollable text, then applies the new
   * constraints through an animated transition that leaves the episode list's children out.
   */
  @Optional
  @OnClick(R.id.iv_program_synopsis)
  public void onProgramSynopsis() {
    if (ivProgramSynopsis != null) {
      ivProgramSynopsis.setSelected(!ivProgramSynopsis.isSelected());
    }
    if (rootView != null) {
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(rootView);
      if (tvDescription != null && ivProgramSynopsis != null) {
        if (ivProgramSynopsis.isSelected()) {
          tvDescription.setMaxLines(SYNOPSIS_EXPANDED_MAX_LINES);
          tvDescription.setMovementMethod(new ScrollingMovementMethod());
          tvDescription.setEllipsize(TextUtils.TruncateAt.MARQUEE);
          tvDescription.setSingleLine(false);
          constraintSet.constrainDefaultHeight(R.id.tv_description, ConstraintSet.MATCH_CONSTRAINT_SPREAD);
          constraintSet.constrainHeight(R.id.tv_description, ConstraintSet.MATCH_CONSTRAINT_SPREAD);
          // Expanded: the panel and the list lose their top links and the panel is pinned to the
          // parent bottom, so the description can take the freed height.
          constraintSet.clear(R.id.rv_episodes, ConstraintSet.TOP);
          constraintSet.clear(R.id.manage_panel, ConstraintSet.TOP);
          constraintSet.connect(R.id.manage_panel, ConstraintSet.BOTTOM,
              ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        } else {
          // Collapsed: three lines ending in an ellipsis, and the panel is linked back between the
          // description and the episode list.
          tvDescription.setMaxLines(SYNOPSIS_COLLAPSED_MAX_LINES);
          tvDescription.setEllipsize(TextUtils.TruncateAt.END);
          tvDescription.setMovementMethod(null);
          tvDescription.requestLayout();
          tvDescription.setText(tvDescription.getText().toString());
          constraintSet.constrainDefaultHeight(R.id.tv_description, ConstraintSet.MATCH_CONSTRAINT_WRAP);
          constraintSet.connect(R.id.rv_episodes, ConstraintSet.TOP,
              R.id.manage_panel, ConstraintSet.BOTTOM);
          constraintSet.connect(R.id.manage_panel, ConstraintSet.BOTTOM,
              R.id.rv_episodes, ConstraintSet.TOP);
          constraintSet.connect(R.id.manage_panel, ConstraintSet.TOP,
              R.id.tv_description, ConstraintSet.BOTTOM);
        }
      }
      AutoTransition transition = new AutoTransition();
      transition.excludeChildren(R.id.rv_episodes, true);
      TransitionManager.beginDelayedTransition(rootView, transition);
      constraintSet.applyTo(rootView);
    }
  }

  /**
   * Opens the details page over the player, first hiding the tablet bottom banner or the phone
   * list ads; onMovieDetailsPageClosed restores them unless ads are stopped.
   */
  @Optional
  @OnClick(R.id.iv_program_info)
  public void onMoreClick() {
    if (PreferencesController.getInstance().isTablet()) {
      onBottomBannerRemove();
    } else {
      if (mListAdapter != null) {
        mListAdapter.removeAllAdViews();
        mListAdapter.setStopLoadAnyAdView(true);
      }
    }
    mMovieDetailsPageFragment = MovieDetailsPageFragment.newInstance(mProgramme, false,
        getIntent().getStringExtra(Extra.MAIN_CAT_PATH.name()),
        getIntent().getStringExtra(Extra.LIB_PATH.name()),
        getIntent().getStringExtra(Extra.ATTR_PATH.name()),
        getIntent().getStringExtra(Extra.ED_PATH.name()));
    getSupportFragmentManager()
        .beginTransaction().setCustomAnimations(
        R.anim.slide_in_up, 0,
        0, R.anim.slide_in_down)
        .replace(R.id.container, mMovieDetailsPageFragment,
            "MovieDetailsPageFragment")
        .addToBackStack("MovieDetailsPageFragment")
        .commit();

  }

  /**
   * Ads come back only if the shared stop flag, set during in-stream ads, is off.
   */
  public void onMovieDetailsPageClosed() {
    if (!mSingleton.ismStopLoadAd()) {
      if (mListAdapter != null) {
        mListAdapter.setStopLoadAnyAdView(false);
      }
      onBottomBannerShow();
    }
  }

  /**
   * Opens the artist page or refreshes it with the new cast. It is added only when not visible,
   * tagged and stacked under the artist name; list ads are removed, and the details page's close
   * button is hidden until back restores it.
   */
  public void onArtistDetailsClick(Cast cast) {
    if (mArtistPageFragment == null) {
      mArtistPageFragment = ArtistPageFragment.newInstance(cast);
    } else {
      mArtistPageFragment.updateContent(cast);
    }
    if (mArtistPageFragment != null && !mArtistPageFragment.isVisible()) {
      getSupportFragmentManager()
          .beginTransaction()
          .setCustomAnimations(R.anim.slide_in_left,
              0, 0, R.anim.slide_in_right)
          .add(R.id.container_artist_details, mArtistPageFragment, cast.getArtistName())
          .addToBackStack(cast.getArtistName())
          .commitAllowingStateLoss();
    }
    if (mListAdapter != null) {
      mListAdapter.removeAllAdViews();
      mListAdapter.setStopLoadAnyAdView(true);
    }
    handleCloseButtonOfMovieDetailsPage(false);
  }

  /**
   * Restores list ads unless the shared stop flag is set.
   */
  public void onArtistDetailsPageClosed() {
    if (!mSingleton.ismStopLoadAd()) {
      if (mListAdapter != null) mListAdapter.setStopLoadAnyAdView(false);
    }
  }

  /**
   * Flips the heart at once, then sends the add or delete request; the response shows a
   * confirmation dialog.
   */
  @Optional
  @OnClick(R.id.iv_favorite)
  public void onFavoriteClick(ImageView ivFavorite) {
    if (NetworkRepository.getInstance().isLogin()) {
      ivFavorite.setSelected(!ivFavorite.isSelected());
      ivFavorite.setImageDrawable(ivFavorite.isSelected() ?
          getDrawable(R.drawable.ic_favourite_selected) :
          getDrawable(R.drawable.ic_favourite_normal));
      if (mProgramme != null) {
        if (ivFavorite.isSelected()) {
          NetworkRepository.getInstance().addToFavorites(mProgramme.getProgrammeId())
              .observe(PlayerActivity.this, PlayerActivity.this::onResponse);
          logFavourite(ResType.add);
        } else {
          NetworkRepository.getInstance().deleteFromFavorite(mProgramme.getProgrammeId())
              .observe(PlayerActivity.this, PlayerActivity.this::onResponse);
          logFavourite(ResType.remove);
        }
      }
    } else {
      showLoginDialog();
    }
  }

  /**
   * Switches between list and grid. The tap is logged with the selected episode's id, so an
   * episode must already be selected.
   */
  @OnClick(R.id.iv_episode_mode)
  public void onEpisodeModeClick() {
    if (mProgramme != null) {
      ivEpisodeMode.setSelected(!ivEpisodeMode.isSelected());
      GtmLogging.getInstance().btnClickEvent(
          getString(R.string.prog_episode, mProgramme.getProgrammePath(),
              String.valueOf(mSelectedEpisode.getEpisodeId())),
          ResCategory.episode,
          (ivEpisodeMode.isSelected() ? ResType.grid.name()
              : ResType.list.name()), null);
      if (this.ivEpisodeMode.isSelected()) {
        mEpisodeMode = EpisodeMode.GRID;
        showEpisodeGrid();
      } else {
        mEpisodeMode = EpisodeMode.LIST;
        mListAdapter.setSelected(mSelectedEpisode);
        showEpisodeList();
      }
    }
  }

  /**
   * Applies the free-only filter to both the pager and the list; the flag also seeds pager
   * fragments built later.
   */
  @OnClick(R.id.iv_free_episode)
  public void onFreeEpisodeClick() {
    ivFreeEpisode.setSelected(!ivFreeEpisode.isSelected());
    isFreeOnly = ivFreeEpisode.isSelected();
    if (mPlayerEpisodePagerFragment != null) {
      mPlayerEpisodePagerFragment.showFreeItemsOnly(ivFreeEpisode.isSelected());
    }
    mListAdapter.showFreeItemsOnly(ivFreeEpisode.isSelected());
  }

  /**
   * Goes immersive full screen only when the screen is already in landscape.
   */
  private void hideSystemUI() {
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Set the IMMERSIVE flag.
      // Set the content to appear under the system bars so that the content
      // doesn't resize when the system bars hide and show.
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
  }

  /**
   * If the preferred audio differs from the player's current one, the helper picks one of the
   * available languages and the view model applies it.
   */
  private void changeAudioLang() {
    if (!PreferencesController.getInstance().getAudio(this)
        .equals(playerFragment.getCurrentAudioLanguage())) {
      String audioLang = LanguageSettingHelper
          .getAudio(playerFragment.getAudioLanguage(), this);
      mViewModel.getAudioLanguage().setValue(audioLang);
    }
  }

  /**
   * Reacts to player status. A main video that starts while the block dialog is showing is stopped
   * at once.
   */
  @Override
  public void onTvbPlayerChangeStatus(
      BaseVideoPlayerFragment.PlayerStatus playerStatus, Object... objects) {
    InstanceRepository.getInstance();
    BlockDialogState blockDialogState = InstanceRepository.getBlockDialogState();
    if (blockDialogState != null &&
        blockDialogState == BlockDialogState.SHOWING && playerStatus
        .equals(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_START)) {
      stopVideo();
    }
    mPlayerStatus = playerStatus;
    switch (playerStatus) {
      // Start: phones may rotate freely, ads return, and the layout is reapplied now that the
      // player exists. The full-screen button state follows tablet full screen or the phone's
      // orientation, and the back arrow is hidden.
      case MAIN_VIDEO_START:
        if (!PreferencesController.getInstance().isTablet()) {
          enableScreenRotation(true);
        }
        showAd();
        if (playerFragment != null) {
          playerFragment.onConfigurationChanged(true);
        }
        if (PreferencesController.getInstance().isTablet()) {
          setRotationLayoutForTablet();
        } else {
          setRotationLayout();
        }
        if (playerFragment != null) {
          playerFragment.setViewVisibility(
              NexStreamingPlayerUIController.PlayerUIControllerViewEvent.GESTURE,
              View.VISIBLE);
          if (PreferencesController.getInstance().isTablet()) {
            if (isFullScreenForTablet) {
              playerFragment.setUIStatus(VideoPlayerUIComponent.FULL_SCREEN_BUTTON,
                  DisplayStatus.FULL_SCREEN_LANDSCAPE);
            } else {
              playerFragment.setUIStatus(VideoPlayerUIComponent.FULL_SCREEN_BUTTON,
                  DisplayStatus.NON_FULL_SCREEN_LANDSCAPE);
            }
          } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
              playerFragment.setUIStatus(VideoPlayerUIComponent.FULL_SCREEN_BUTTON,
                  DisplayStatus.FULL_SCREEN_LANDSCAPE);
            } else {
              playerFragment.setUIStatus(VideoPlayerUIComponent.FULL_SCREEN_BUTTON,
                  DisplayStatus.NON_FULL_SCREEN_PORTRAIT);
            }
          }
        }
        back.setVisibility(View.GONE);
        break;
      case MAIN_VIDEO_PLAY:
        if (playNextSelectedVideo()) {
          playEpisode(mNextEpisode);
        } else {
          // Starts the heartbeat loop, every 20000 ms (20 s), and records history at 0 s. From
          // then on the current position is recorded every 5 minutes, after a first 5-minute
          // delay, through the no-argument addHistory on the main thread. The loop and the task
          // of an earlier play are replaced, so one of each runs.
          heartbeatHandler.removeCallbacks(heartbeatRunnable);
          heartbeatHandler.postDelayed(heartbeatRunnable, 20000);
          addHistory(0.0);
          if (historyTask != null) {
            historyTask.cancel(false);
          }
          historyTask = poolExecutor.scheduleWithFixedDelay(() -> runOnUiThread(this::addHistory),
              5, 5, TimeUnit.MINUTES);
        }
        break;
      // A pause saves history at the current position.
      case MAIN_VIDEO_PAUSE:
        addHistory();
        break;
      // Completion saves history at the full duration, which the next load treats as finished and
      // restarts from 0; then auto play or the replay button follows.
      case MAIN_VIDEO_COMPLETION:
        addHistory(mSelectedEpisode.getDuration());
        updateLocalEpisodeHistory(mSelectedEpisode.getDuration());
        if (mViewModel.getNextEpisode() != null) {
          playNextVideo();
        } else {
          showReplayButton();
        }
        break;
      // Stores the player's position when the main video ends.
      case MAIN_VIDEO_END:
        if (playerFragment != null && playerFragment.getPlayer() != null) {
          mViewModel.setCurrentPosition(playerFragment.getPlayer().getPosition());
        }
        break;
      // An in-stream ad hides every page ad until the ad set completes.
      case IN_STREAM_AD_START:
        back.setVisibility(View.GONE);
        if (!PreferencesController.getInstance().isTablet()) {
          enableScreenRotation(true);
        }
        hideAd();
        break;
      case IN_STRRAM_AD_SET_COMPLETED:
        showAd();
        break;
    }
  }

  /**
   * Sets the shared stop flag that other views read, and removes the list ads, the details banner
   * and the tablet bottom banner.
   */
  private void hideAd() {
    mSingleton.setmStopLoadAd(true);
    if (mListAdapter != null) {
      mListAdapter.removeAllAdViews();
      mListAdapter.setStopLoadAnyAdView(true);
    }
    if (mMovieDetailsPageFragment != null) {
      mMovieDetailsPageFragment.onBasicDetailsBannerRemove();
    }
    onBottomBannerRemove();
  }

  /**
   * True when ads were hidden for landscape or tablet full screen, so turning back restores them.
   */
  private boolean hideAdDueToRotation = false;

  /**
   * Clears the shared stop flag. In landscape or tablet full screen it only marks ads to return on
   * rotation; otherwise it restores list ads (unless the details page is visible), the details
   * banner and the bottom banner.
   */
  private void showAd() {
    mSingleton.setmStopLoadAd(false);
    if (PreferencesController.getInstance().isTablet() && isFullScreenForTablet || (!PreferencesController.getInstance().isTablet() && (getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE))) {
      hideAdDueToRotation = true;
    } else {
      if (mMovieDetailsPageFragment == null || !mMovieDetailsPageFragment.isVisible()) {
        if (mListAdapter != null) {
          mListAdapter.setStopLoadAnyAdView(false);
        }
      }
      if (mMovieDetailsPageFragment != null) {
        mMovieDetailsPageFragment.onBasicDetailsBannerShow();
      }
      onBottomBannerShow();
    }
  }

  /**
   * True once per deferred tap: when mNextEpisode differs by id from mStartingEpisode, it becomes
   * the starting episode and should play. The next MAIN_VIDEO_PLAY for that episode then returns
   * false.
   */
  private boolean playNextSelectedVideo() {
    if (mNextEpisode == null) {
      return false;
    }
    if (mStartingEpisode == null || mStartingEpisode != null
        && !Objects.equals(mStartingEpisode.getEpisodeId(), mNextEpisode.getEpisodeId())) {
      mStartingEpisode = mNextEpisode;
      return true;
    }
    return false;
  }

  /**
   * Retries up to three times, each 5000 ms later, by dropping the player and rerunning
   * selectedEpisode. Errors one to three schedule retries (count 1, 2, 3); the fourth resets the
   * count and shows a dialog.
   */
  @Override
  public void onTvbPlayerError(
      BaseVideoPlayerFragment.PlayerStatus playerStatus, Object... objects) {
    if ((objects != null) && (objects.length > 0) && (objects[0] instanceof String)) {
      if (playerErrorRetryLimit < 3) {
        playerErrorRetryLimit++;
        if (playerRetryHandler == null) {
          playerRetryHandler = new Handler(Looper.getMainLooper());
        }
        playerRetryHandler.postDelayed(() -> {
          stopVideo();
          playerFragment = null;
          selectedEpisode(mSelectedEpisode);
        }, 5000);
      } else {
        playerErrorRetryLimit = 0;
        // With a string code the message includes it, and the code "10006" selects
        // R.string.airplay_not_support instead.
        int playerErrorMsgId = "10006".equals(objects[0]) ? R.string.airplay_not_support :
            R.string.player_error;
        showErrorDialog(getString(R.string.ok), getString(playerErrorMsgId, objects[0]));
      }
    } else {
      if (playerErrorRetryLimit < 3) {
        playerErrorRetryLimit++;
        if (playerRetryHandler == null) {
          playerRetryHandler = new Handler(Looper.getMainLooper());
        }
        playerRetryHandler.postDelayed(() -> {
          stopVideo();
          playerFragment = null;
          selectedEpisode(mSelectedEpisode);
        }, 5000);
      } else {
        playerErrorRetryLimit = 0;
        // Without a code the dialog shows the status name.
        showErrorDialog(playerStatus.name());
      }
    }
  }

  @Override
  public void onTvbPlayerAction(
      BaseVideoPlayerFragment.PlayerAction playerAction, Object... objects) {
    String langValue = null;
    switch (VideoPlayerAction.class.cast(playerAction)) {
      case SETTING_BUTTON_CLICKED:
        // Opening settings copies the player's current audio into the view model, which applies it
        // to the player again.
        mViewModel.getAudioLanguage().setValue(playerFragment.getCurrentAudioLanguage());
        break;
      case NEXT_EPISODE_BUTTON_CLICKED:
        playNextVideo();
        break;
      case CLOSE_BUTTON_CLICKED:
        finish();
        break;
      // On phones the opposite orientation is forced and the listener armed, so the lock is
      // released after the device is turned into that orientation and back out of it.
      case FULL_SCREEN_BUTTON_CLICKED:
        if (PreferencesController.getInstance().isTablet()) {
          isFullScreenForTablet = !isFullScreenForTablet;
          setRotationLayoutForTablet();
        } else {
          if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            mSensorStateChanges = SensorStateChangeActions.WATCH_FOR_POTRAIT_CHANGES;
            if (sensorEvent == null) {
              initialiseSensor(true);
            } else {
              sensorEvent.enable();
            }
          } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            mSensorStateChanges = SensorStateChangeActions.WATCH_FOR_LANDSCAPE_CHANGES;
            if (sensorEvent == null) {
              initialiseSensor(true);
            } else {
              sensorEvent.enable();
            }
          }
        }
        break;
      case SHOW_SUBTITLE_SELECTION:
        List<VideoSubtitle> subtitles = getSubtitles();
        if (subtitles.size() > 0) {
          // The view model keeps an index into the full list; the dialog marks one of the shown.
          int current = mViewModel.getSubtitle().getValue();
          SelectSubtitleDialog subtitleDialog = new SelectSubtitleDialog(this, subtitles,
              current < 0 ? current : subtitles.indexOf(mVideo.getVideoSubtitles().get(current)),
              this::onSetSubtitle);
          subtitleDialog.setOnDismissListener(this);
          subtitleDialog.show();
        }
        break;
      // Seeking saves history at the new position in seconds.
      case SEEK_TO:
        Integer timeShift = getTimeShift(objects);
        addHistory(timeShift);
        break;
      case SHOW_VIDEO_CHANNEL_SELECTION:
        if (playerFragment != null && playerFragment.getAudioLanguage() != null) {
          AudioDialog audioDialog = new AudioDialog(this, playerFragment.getAudioLanguage(),
              playerFragment.getCurrentAudioLanguage(), this);
          audioDialog.setOnDismissListener(this);
          audioDialog.show();
        }
        break;
      // Unknown names fall back to index 0 ("auto"); "high" gives 3. The preference is saved and
      // the video fetched again, which GET_VIDEO turns into a quality change on the running
      // player.
      case CHANGE_QUALITY:
        String quality = objects != null && objects.length != 0 ? (String) objects[0] : null;
        if (!TextUtils.isEmpty(quality)) {
          int index = 0;
          for (int i = 0; i < qualityValues.size(); i++) {
            if (quality.equals(qualityValues.get(i))) {
              index = i;
              break;
            }
          }
          PreferencesController.getInstance().setQuality(index);
          mViewModel.getVideo(mSelectedEpisode, qualityValues.get(index)).observe(
              PlayerActivity.this, PlayerActivity.this::onResponse);
        }
        break;
      // Audio and subtitle changes made in the player's own settings are stored as the user's
      // defaults.
      case CHANGE_AUDIO:
        langValue = objects != null && objects.length != 0 ? (String) objects[0] : null;
        if (!TextUtils.isEmpty(langValue)) {
          PreferencesController.getInstance().setAudioLanguage(langValue);
          PreferencesController.getInstance().setIsDefaultAudioChanged(true);
        }
        break;
      case CHANGE_SUBTITLE:
        langValue = objects != null && objects.length != 0 ? (String) objects[0] : null;
        if (!TextUtils.isEmpty(langValue)) {
          PreferencesController.getInstance().setSubLanguage(langValue);
          PreferencesController.getInstance().setIsDefaultSubChanged(true);
        }
        break;
    }
  }

  /**
   * Milliseconds to whole seconds: 90500 gives 90. Returns null when there are no arguments.
   */
  private Integer getTimeShift(Object[] objects) {
    return (objects != null) && (objects.length != 0) ?
        Long.valueOf(Long.valueOf((Long) objects[0]) / 1000).intValue() : null;
  }

  /**
   * Subtitles that have both a language and a path, in full-list order; empty before a video or a
   * subtitle index exists.
   */
  private List<VideoSubtitle> getSubtitles() {
    List<VideoSubtitle> list = new ArrayList<>();
    if (mVideo != null && mVideo.getVideoSubtitles() != null &&
        mVideo.getVideoSubtitles().size() > 0 && mViewModel.getSubtitle()
        .getValue() != null) {

      for (VideoSubtitle s : mVideo.getVideoSubtitles()) {
        if (!TextUtils.isEmpty(s.getSubtitleLanguage()) &&
            !TextUtils.isEmpty(s.getSubtitlePath())) {
          list.add(s);
        }
      }
    }
    return list;
  }

  /**
   * The next episode plays only with auto play on and a next episode known.
   */
  public void playNextVideo() {
    if (PreferencesController.getInstance().isPlayNextAuto()) {
      if (mViewModel.getNextEpisode() != null) {
        playEpisode(mViewModel.getNextEpisode());
      }
    }
  }

  /**
   * The replay overlay comes with the back arrow, and both hide together.
   */
  private void showReplayButton() {
    replayLayout.setVisibility(View.VISIBLE);
    back.setVisibility(View.VISIBLE);
  }

  private void hideReplayButton() {
    replayLayout.setVisibility(View.GONE);
    back.setVisibility(View.GONE);
  }

  /**
   * Called by the subtitle dialog. It marks the subtitle default as changed by the user and stores
   * the chosen language.
   */
  public void onSetSubtitle(int sub) {
    PreferencesController preferencesController = PreferencesController.getInstance();
    if (!preferencesController.isDefaultSubLangChanged()) {
      preferencesController.setIsDefaultSubChanged(true);
    }
    // sub indexes the filtered list shown by the dialog, which keeps only entries with both a
    // language and a path. The view model keeps the index into the full list, as setSubtitle reads.
    List<VideoSubtitle> subtitles = getSubtitles();
    if (subtitles != null && subtitles.size() > 0) {
      preferencesController.setSubLanguage(subtitles.get(sub).getSubtitleLanguage());
      // Full list [a, b without path, c, off]: filtered [a, c, off]; dialog index 1 picks c, which
      // is stored as 2.
      sub = mVideo.getVideoSubtitles().indexOf(subtitles.get(sub));
    }
    mViewModel.getSubtitle().setValue(sub);
  }

  /**
   * Called by the audio dialog; stores the language as the user's default and applies it through
   * the view model.
   */
  @Override
  public void onLanguage(String value) {
    PreferencesController preferencesController = PreferencesController.getInstance();
    if (!preferencesController.isDefaultAudioLangChanged()) {
      preferencesController.setIsDefaultAudioChanged(true);
    }
    preferencesController.setAudioLanguage(value);
    mViewModel.getAudioLanguage().setValue(value);
  }

  /**
   * Dialogs bring back the system bars, so phones go immersive again once one closes.
   */
  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    if (!PreferencesController.getInstance().isTablet()) {
      hideSystemUI();
    }
  }

  /**
   * Saves the player position in whole seconds, only once it is past 0: 65432 ms gives 65.
   */
  protected void addHistory() {
    if (mViewModel != null
        && mProgramme != null
        && mViewModel.getMovieEpisode().getValue() != null
        && playerFragment != null
        && playerFragment.getPlayer() != null
        && playerFragment.getPlayer().getPosition() > 0) {
      addHistory(playerFragment.getPlayer().getPosition() / 1000);
    }
  }

  /**
   * Sends history to the server and updates the downloaded copy's last view time; skipped without
   * a view model, programme, episode or player.
   */
  protected void addHistory(double timeToSeek) {
    if (mViewModel != null
        && mProgramme != null
        && mViewModel.getMovieEpisode().getValue() != null
        && playerFragment != null) {
      NetworkRepository.getInstance().addHistory(new AddHistory(mProgramme.getProgrammeId(),
          mViewModel.getMovieEpisode().getValue().getEpisodeId(),
          mViewModel.getMovieEpisode().getValue().getVideoId(), timeToSeek));
      DownloadUtils.updateLastViewDuration(mVideo.getVideoId(), timeToSeek, this);
    }
  }

  @Override
  protected void onDestroy() {
    // shutdownNow stops the periodic history task. The retry handler and the heartbeat are cleared
    // so none of their callbacks runs after destroy, and the orientation listener is disabled.
    if (poolExecutor != null) {
      poolExecutor.shutdownNow();
    }
    if (sensorEvent != null) {
      sensorEvent.disable();
    }
    if (playerRetryHandler != null) {
      playerRetryHandler.removeCallbacksAndMessages(null);
    }
    heartbeatHandler.removeCallbacks(heartbeatRunnable);

    // The position in seconds with fraction (65432 ms gives 65.432) is put back into the intent,
    // so a recreate() with this intent resumes there through observe.
    if (playerFragment != null && playerFragment.getPlayer() != null) {
      getIntent().putExtra(Extra.LAST_SEEN_DURATION.name(), playerFragment.getPlayer().getPosition() / 1000.0);
    }
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadMessageReceiver);
    super.onDestroy();
  }

  /**
   * Offers the campaigns: "know more" opens the poster screen for a result, both buttons are
   * tracked, and the popup is logged with the campaign codes joined by ", ".
   */
  public void showPremiumDialog(List<Campaign> list) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    if (checkoutErrorMessage != null) {
      builder.setMessage(checkoutErrorMessage);
    } else {
      builder.setMessage(R.string.prompt_please_subscribe);
    }
    builder.setPositiveButton(R.string.know_more, (dialog, which) -> {
      startActivityForResult(
          PremiumPosterActivity.getIntent(PlayerActivity.this, list, " "),
          REQUEST_CODE_PREMIUM_POSTER);
      posterTracking(true, list);
    });
    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
      posterTracking(false, list);
      dialog.dismiss();
    });
    builder.show();
    List<String> codeList = new ArrayList<>();
    if (list != null) {
      for (Campaign campaign : list) {
        codeList.add(campaign.getCampaignCode());
      }
    }
    String code = TextUtils.join(", ", codeList);
    GtmLogging.getInstance().popupEvent(ResCategory.subscription, ResType.promotion, code);
  }

  /**
   * Network type from Utils; callers compare it with "mobile".
   */
  private String getNetworkType() {
    return Utils.getNetworkType((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
  }

  /**
   * The player's tracking and share callbacks are accepted and ignored.
   */
  @Override
  public void doTvbPlayerPageImpressionTracking(Object... objects) {
  }

  @Override
  public void doTvbPlayerVideoTracking(Object... objects) {
  }

  @Override
  public void doTvbPlayerClickEventTracking(Object... objects) {
  }

  @Override
  public void doTvbInStreamAdTracking(
      BaseVideoPlayerFragment.TrackingType trackingType, Object... objects) {
  }

  @Override
  public void onTvbPlayerShareToSocialNetwork(Object... objects) {
  }

  @Override
  protected void showProgressBar() {
    // Adds the shared progress view, centred in the root, only when it is not already attached.
    if (rootView != null && progressBar != null && rootView.findViewById(progressBar.getId()) == null) {
      ConstraintSet set = new ConstraintSet();
      set.clone(rootView);
      set.centerHorizontally(progressBar.getId(), ConstraintSet.PARENT_ID);
      set.centerVertically(progressBar.getId(), ConstraintSet.PARENT_ID);
      set.constrainHeight(progressBar.getId(),
          getResources().getDimensionPixelSize(R.dimen.sizeProgressBar));
      rootView.addView(progressBar);
      set.applyTo(rootView);
    }
  }

  @Override
  protected void hideProgressBar() {
    View view;
    // The lookup finds the root itself, from which the progress view is removed.
    if (rootView != null && progressBar != null
        && (view = rootView.findViewById(R.id.root_view)) != null) {
      ((ViewGroup) view).removeView(progressBar);
    }
  }

  /**
   * Posted to the UI thread, so it may be called from any thread.
   */
  private void showNoWifiDialog() {
    runOnUiThread(() -> {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.prompt_wifi_only);
      builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        dialog.dismiss();
      });
      builder.show();
    });
  }

  /**
   * Rotation is handled here: the player is told of the change and the layout is rebuilt for phone
   * or tablet.
   */
  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (playerFragment != null) {
      playerFragment.onConfigurationChanged(true);
    }
    if (PreferencesController.getInstance().isTablet()) {
      setRotationLayoutForTablet();
    } else {
      setRotationLayout();
    }
    Log.d(TAG, "[onConfigurationChanged] Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
  }

  /**
   * Phone layout. Landscape fills the screen with the player and replay overlay and hides the
   * panel; portrait puts them back at the top with the panel shown. Nothing happens until a player
   * with a live player object exists.
   */
  private void setRotationLayout() {
    Log.d(TAG, "[rotation] onConfigurationChanged");
    if (playerFragment != null && playerFragment.getPlayer() != null) {
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        Log.d(TAG, "[rotation] onConfigurationChanged ORIENTATION_LANDSCAPE");
        playerFragment.setUIStatus(VideoPlayerUIComponent.FULL_SCREEN_BUTTON,
            DisplayStatus.FULL_SCREEN_LANDSCAPE);
        ViewGroup.LayoutParams playerLayoutParams =
            findViewById(R.id.container_player).getLayoutParams();
        playerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams replayLayoutParams =
            findViewById(R.id.replay_layout).getLayoutParams();
        replayLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        replayLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        ConstraintLayout constraintLayout =
            (ConstraintLayout) findViewById(R.id.root_view);
        if (constraintLayout != null) {
          ConstraintSet set = new ConstraintSet();
          set.clone(constraintLayout);
          set.connect(R.id.container_player, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
          set.connect(R.id.container_player, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
          set.connect(R.id.container_player, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
          set.connect(R.id.container_player, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
          set.connect(R.id.replay_layout, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
          set.connect(R.id.replay_layout, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
          set.connect(R.id.replay_layout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
          set.connect(R.id.replay_layout, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
          set.applyTo(constraintLayout);
        }
        ConstraintLayout panelLayout =
            (ConstraintLayout) findViewById(R.id.manage_panel);
        if (panelLayout != null) {
          panelLayout.setVisibility(View.GONE);
        }

        // If ads are already stopped, as during an in-stream ad, rotation did not hide them and
        // will not restore them.
        if (mSingleton.ismStopLoadAd()) {
          hideAdDueToRotation = false;
        } else {
          Log.d(TAG, "[rotation] to landscape");
          hideAdDueToRotation = true;
          if (mListAdapter != null) {
            mListAdapter.removeAllAdViews();
            mListAdapter.setStopLoadAnyAdView(true);
          }
          if (mMovieDetailsPageFragment != null) {
            mMovieDetailsPageFragment.onBasicDetailsBannerRemove();
          }
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
      } else if (getResources().getConfiguration().orientation ==
          Configuration.ORIENTATION_PORTRAIT) {
        Log.d(TAG, "[rotation] onConfigurationChanged ORIENTATION_PORTRAIT");
        playerFragment.setUIStatus(VideoPlayerUIComponent.FULL_SCREEN_BUTTON,
            DisplayStatus.NON_FULL_SCREEN_PORTRAIT);
        ViewGroup.LayoutParams playerLayoutParams =
            findViewById(R.id.container_player).getLayoutParams();
        // Size 0 is match-constraint in a ConstraintLayout, so the constraints below size the
        // views; the bottom link is cleared so they no longer stretch to the parent.
        playerLayoutParams.height = 0;
        playerLayoutParams.width = 0;
        ViewGroup.LayoutParams replayLayoutParams =
            findViewById(R.id.replay_layout).getLayoutParams();
        replayLayoutParams.height = 0;
        replayLayoutParams.width = 0;
        ConstraintLayout constraintLayout =
            (ConstraintLayout) findViewById(R.id.root_view);
        if (constraintLayout != null) {
          ConstraintSet set = new ConstraintSet();
          set.clone(constraintLayout);
          set.connect(R.id.container_player, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
          set.connect(R.id.container_player, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
          set.connect(R.id.container_player, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
          set.clear(R.id.container_player, ConstraintSet.BOTTOM);
          set.connect(R.id.replay_layout, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
          set.connect(R.id.replay_layout, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
          set.connect(R.id.replay_layout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
          set.clear(R.id.replay_layout, ConstraintSet.BOTTOM);
          set.applyTo(constraintLayout);
        }
        ConstraintLayout panelLayout =
            (ConstraintLayout) findViewById(R.id.manage_panel);
        if (panelLayout != null) {
          panelLayout.setVisibility(View.VISIBLE);
        }

        // Only ads hidden by the earlier rotation are restored.
        if (hideAdDueToRotation) {
          Log.d(TAG, "[rotation] to portrait");
          if (mMovieDetailsPageFragment == null || !mMovieDetailsPageFragment.isVisible()) {
            if (mListAdapter != null) {
              mListAdapter.setStopLoadAnyAdView(false);
            }
          }
          if (mMovieDetailsPageFragment != null) {
            mMovieDetailsPageFragment.onBasicDetailsBannerShow();
          }
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      } else {
        Log.d(TAG, "[rotation] onConfigurationChanged :" + getResources()
            .getConfiguration().orientation);
      }
    }
  }

  /**
   * Tablet layout, chosen by isFullScreenForTablet rather than orientation. Full screen hides the
   * panel, bottom banner, list title and episode column; otherwise the player sits beside the
   * episode column. Nothing happens until a player with a live player object exists.
   */
  private void setRotationLayoutForTablet() {
    if (playerFragment != null && playerFragment.getPlayer() != null) {
      if (isFullScreenForTablet) {
        playerFragment.setUIStatus(
            VideoPlayerUIComponent.FULL_SCREEN_BUTTON,
            DisplayStatus.FULL_SCREEN_LANDSCAPE);
        ViewGroup.LayoutParams playerLayoutParams =
            findViewById(R.id.container_player).getLayoutParams();
        playerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams replayLayoutParams =
            findViewById(R.id.replay_layout).getLayoutParams();
        replayLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        replayLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        ConstraintLayout constraintLayout =
            (ConstraintLayout) findViewById(R.id.root_view);
        if (constraintLayout != null) {
          ConstraintSet set = new ConstraintSet();
          set.clone(constraintLayout);
          // Full screen gives the player weight 1 and the episode column 0.
          set.setHorizontalWeight(R.id.container_player, 1f);
          set.setHorizontalWeight(R.id.replay_layout, 1f);
          set.setHorizontalWeight(R.id.episode_list_title, 0);
          set.setHorizontalWeight(R.id.container_player_episode, 0);
          set.connect(R.id.container_player, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
          set.connect(R.id.container_player, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
          set.connect(R.id.container_player, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
          set.connect(R.id.container_player, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
          set.connect(R.id.replay_layout, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
          set.connect(R.id.replay_layout, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
          set.connect(R.id.replay_layout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
          set.connect(R.id.replay_layout, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
          set.applyTo(constraintLayout);
        }
        View infoView =
            findViewById(R.id.manage_panel);
        if (infoView != null) {
          infoView.setVisibility(View.GONE);
        }
        View adView =
            findViewById(R.id.bottomBannerLayout);
        if (adView != null) {
          adView.setVisibility(View.GONE);
        }
        View titleView =
            findViewById(R.id.episode_list_title);
        if (titleView != null) {
          titleView.setVisibility(View.GONE);
        }
        View containerView =
            findViewById(R.id.container_player_episode);
        if (containerView != null) {
          containerView.setVisibility(View.GONE);
        }

        // Same rule as on phones: ads already stopped are neither hidden nor marked for return.
        if (mSingleton.ismStopLoadAd()) {
          hideAdDueToRotation = false;
        } else {
          Log.d(TAG, "[rotation] to fullscreen landscape");
          hideAdDueToRotation = true;
          if (mListAdapter != null) {
            mListAdapter.removeAllAdViews();
            mListAdapter.setStopLoadAnyAdView(true);
          }
          if (mMovieDetailsPageFragment != null) {
            mMovieDetailsPageFragment.onBasicDetailsBannerRemove();
          }
          onBottomBannerRemove();
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
      } else {
        playerFragment.setUIStatus(VideoPlayerUIComponent.FULL_SCREEN_BUTTON,
            DisplayStatus.NON_FULL_SCREEN_LANDSCAPE);
        ViewGroup.LayoutParams playerLayoutParams =
            findViewById(R.id.container_player).getLayoutParams();
        playerLayoutParams.height = 0;
        playerLayoutParams.width = 0;
        ViewGroup.LayoutParams replayLayoutParams =
            findViewById(R.id.replay_layout).getLayoutParams();
        replayLayoutParams.height = 0;
        replayLayoutParams.width = 0;
        ConstraintLayout constraintLayout =
            (ConstraintLayout) findViewById(R.id.root_view);
        if (constraintLayout != null) {
          ConstraintSet set = new ConstraintSet();
          set.clone(constraintLayout);
          // The player and replay overlay get 0.66 of the weight and the title and episode column
          // 0.34, the player's right side linked to the column.
          set.setHorizontalWeight(R.id.container_player, 0.66f);
          set.setHorizontalWeight(R.id.replay_layout, 0.66f);
          set.setHorizontalWeight(R.id.episode_list_title, 0.34f);
          set.setHorizontalWeight(R.id.container_player_episode, 0.34f);
          set.connect(R.id.container_player, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
          set.connect(R.id.container_player, ConstraintSet.RIGHT, R.id.container_player_episode, ConstraintSet.LEFT, 0);
          set.connect(R.id.container_player, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
          set.clear(R.id.container_player, ConstraintSet.BOTTOM);
          set.connect(R.id.replay_layout, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
          set.connect(R.id.replay_layout, ConstraintSet.RIGHT, R.id.container_player_episode, ConstraintSet.LEFT, 0);
          set.connect(R.id.replay_layout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
          set.clear(R.id.replay_layout, ConstraintSet.BOTTOM);
          set.applyTo(constraintLayout);
        }
        View infoView =
            findViewById(R.id.manage_panel);
        if (infoView != null) {
          infoView.setVisibility(View.VISIBLE);
        }
        View adView =
            findViewById(R.id.bottomBannerLayout);
        if (adView != null) {
          adView.setVisibility(View.VISIBLE);
        }
        View titleView =
            findViewById(R.id.episode_list_title);
        if (titleView != null) {
          titleView.setVisibility(View.VISIBLE);
        }
        View containerView =
            findViewById(R.id.container_player_episode);
        if (containerView != null) {
          containerView.setVisibility(View.VISIBLE);
        }

        if (hideAdDueToRotation) {
          Log.d(TAG, "[rotation] to non fullscreen landscape");
          if (mListAdapter != null) {
            mListAdapter.setStopLoadAnyAdView(false);
          }
          if (mMovieDetailsPageFragment != null) {
            mMovieDetailsPageFragment.onBasicDetailsBannerShow();
          }
          // The bottom banner returns only when the details page is not visible.
          if (mMovieDetailsPageFragment == null || !mMovieDetailsPageFragment.isVisible()) {
            onBottomBannerShow();
          }
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    }
  }

  /**
   * After login, a pending download tap is repeated; otherwise the screen is rebuilt.
   */
  @Override
  protected void loginSuccess() {
    if (mDownloadEpisode != null) {
      onDownloadClick(mDownloadEpisode);
    } else {
      recreate();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Poster result: missing data finishes the screen, an order number or error code shows the
    // result dialog, and a purchase success rebuilds the screen.
    if (requestCode == REQUEST_CODE_PREMIUM_POSTER && resultCode == RESULT_OK) {
      if (data == null) {
        finish();
        return;
      }
      Bundle bundle = data.getExtras();
      if (bundle == null) {
        finish();
      } else if (bundle.getString("apigateOrderNumber") != null) {
        showApigateDialog(true, bundle.getString("apigateOrderNumber"));
      } else if (bundle.getString("apigateErrorCode") != null) {
        showApigateDialog(false, bundle.getString("apigateErrorCode"));
      } else if (bundle.getBoolean("purchaseSuccess", false)) {
        recreate();
      }
    } else if (requestCode == REQUEST_CODE_SUBSCRIPTION && resultCode == RESULT_OK) {
      onDownloadClick(mDownloadEpisode);
    } else if ((requestCode == 174
        || requestCode == REQUEST_CODE_DOWNLOAD_LIST) && mListAdapter != null) {
      showProgress();
      DownloadUtils.getDownloadListMap(this, downloadListMap -> {
        DownloadUtils.getDownloadStatusMap(mListAdapter.getItems(), downloadStatusMap -> {
          mListAdapter.setLocalDownloadListMap(downloadListMap);
          mListAdapter.setDownloadStatusMap(downloadStatusMap);
          hideProgress();
        });
      });
    }
  }

  /**
   * Shows the order number or error code in a result dialog; OK is tracked and, on success,
   * rebuilds the screen.
   */
  private void showApigateDialog(boolean success, String orderNo) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(String.format(getString(
        success ? R.string.apigate_dialog_success : R.string.apigate_dialog_fail), orderNo));
    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
      GtmLogging.getInstance().btnClickEvent(
          getString(R.string.prog_episode, mProgramme.getProgrammePath(),
              String.valueOf(mSelectedEpisode.getEpisodeId())),
          success ? ResCategory.apigateThx : ResCategory.apigateUnsuccess,
          ResType.ok.name(), orderNo);
      dialog.dismiss();
      if (success) {
        recreate();
      }
    });
    builder.show();
  }

  /**
   * true lets the sensor choose any orientation; false locks portrait.
   */
  private void enableScreenRotation(boolean value) {
    if (value == true)
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    else
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  /**
   * Creates a new listener on each call; it acts only when the system auto-rotate setting is on.
   * Angles run 0 to 359, with landscape around 60 to 120 and 240 to 300 and upright near 0.
   */
  void initialiseSensor(boolean shouldEnableOrientationListener){

    Log.e(TAG ,"[initialiseSensor]");
    sensorEvent = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

      @Override
      public void onOrientationChanged(int orientation) {
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {

          // Forced landscape: waits for the device to be held sideways, then for it to come back
          // near upright (40 or below, 320 or above), which releases the lock and disables the
          // listener.
          if ((mSensorStateChanges != null) && (mSensorStateChanges == SensorStateChangeActions.WATCH_FOR_LANDSCAPE_CHANGES) &&
              ((orientation >= 60 && orientation <= 120) || (orientation >= 240 && orientation <= 300))) {
            mSensorStateChanges = SensorStateChangeActions.SWITCH_FROM_LANDSCAPE_TO_STANDARD;
          } else if ((mSensorStateChanges != null) && (mSensorStateChanges == SensorStateChangeActions.SWITCH_FROM_LANDSCAPE_TO_STANDARD) &&
              ((orientation <= 40) || (orientation >= 320))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mSensorStateChanges = null;
            sensorEvent.disable();
          } else if ((mSensorStateChanges != null) && (mSensorStateChanges == SensorStateChangeActions.WATCH_FOR_POTRAIT_CHANGES) &&
                  ((orientation >= 300 && orientation <= 359) || (orientation >= 0 && orientation <= 45))) {
            mSensorStateChanges = SensorStateChangeActions.SWITCH_FROM_POTRAIT_TO_STANDARD;
          } else if ((mSensorStateChanges != null) && (mSensorStateChanges == SensorStateChangeActions.SWITCH_FROM_POTRAIT_TO_STANDARD) &&
                  ((orientation <= 300 && orientation >= 240) || (orientation <= 130 && orientation >= 60))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mSensorStateChanges = null;
            sensorEvent.disable();
          }
        }
      }
    };

    if(shouldEnableOrientationListener){
      if(sensorEvent!=null){
        sensorEvent.enable();
      }
    }
  }

  /**
   * Tracks the poster choice with the campaign codes joined by ", "; nothing is logged when the
   * list is null.
   */
  private void posterTracking(boolean isKnowmore, List<Campaign> list) {
    List<String> codeList = new ArrayList<>();
    if (list != null) {
      for (Campaign campaign : list) {
        codeList.add(campaign.getCampaignCode());
      }
      String code = TextUtils.join(", ", codeList);
      GtmLogging.getInstance().btnClickEvent(ResCategory.subscription,
          isKnowmore ? ResType.knowmore.name() : ResType.cancel.name(), code);
    }
  }

  /**
   * Language identifier for the current language preference, used by the favourites request.
   */
  protected String getLangIdentifier() {
    return Language.getLangIdentifier(this, PreferencesController.getInstance().getLanguage());
  }

  /**
   * With the artist page visible, back restores the details page's close button and the episode
   * column before popping. The details page first gets to pop its own stack, and only if it has
   * nothing to pop does the activity handle back.
   */
  @Override
  public void onBackPressed() {
    if (mArtistPageFragment != null && mArtistPageFragment.isVisible()) {
      handleCloseButtonOfMovieDetailsPage(true);
      findViewById(R.id.container_player_episode).setVisibility(View.VISIBLE);
      super.onBackPressed();
    } else if (mMovieDetailsPageFragment != null) {
      if (!mMovieDetailsPageFragment.popBackStack()) {
        super.onBackPressed();
      }
    } else {
      super.onBackPressed();
    }
  }

  private void handleCloseButtonOfMovieDetailsPage(boolean toShow) {
    if (mMovieDetailsPageFragment != null) {
      mMovieDetailsPageFragment.handleCloseButton(toShow);
    }
  }

  /**
   * Returns the list adapter, which is null before initAdapter.
   */
  protected EpisodeAdapter getListAdapter() {

    return mListAdapter;

  }

  protected Programme getProgramme() {

    return mProgramme;

  }

  /**
   * Tablet only: collapses the loaded banner, then removes it and clears the field so the next
   * show builds a new one; otherwise collapses the placeholder image.
   */
  public void onBottomBannerRemove() {
    if (PreferencesController.getInstance().isTablet()) {
      Log.d(TAG, "onBottomBannerRemove");
      LinearLayout container = (LinearLayout) findViewById(R.id.bottomBannerLayout);
      ImageView defaultBannerView = (ImageView) findViewById(R.id.default_banner);
      if (bottomBannerForTablet != null && bottomBannerForTablet.getVisibility() == View.VISIBLE) {
        Utils.collapseVertically(bottomBannerForTablet, () -> {
          container.removeView(bottomBannerForTablet);
          bottomBannerForTablet = null;
        });
      } else if (defaultBannerView.getVisibility() == View.VISIBLE) {
        Utils.collapseVertically(defaultBannerView, null);
      }
    }
  }

  /**
   * Tablet only, and only when no banner exists: the placeholder expands while a 728x90 banner
   * loads in the container.
   */
  public void onBottomBannerShow() {
    if (PreferencesController.getInstance().isTablet()) {
      if (bottomBannerForTablet == null) {
        LinearLayout container = (LinearLayout) findViewById(R.id.bottomBannerLayout);
        ImageView defaultBannerView = (ImageView) findViewById(R.id.default_banner);
        if (defaultBannerView.getVisibility() == View.GONE) {
          Utils.expandVertically(defaultBannerView);
        }
        bottomBannerForTablet = new AdBuilder().createBanner(
            PlayerActivity.this, AdBuilder.Type.PROG);
        bottomBannerForTablet.setAdSizes(new AdSize(728, 90));
        bottomBannerForTablet.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            // The banner expands from the placeholder's measured height, and the placeholder is
            // then hidden.
            int height = defaultBannerView.getMeasuredHeight();
            bottomBannerForTablet.setVisibility(View.VISIBLE);
            Utils.updateAdSize(PlayerActivity.this, bottomBannerForTablet);
            Utils.expandVertically(bottomBannerForTablet, height);
            defaultBannerView.setVisibility(View.GONE);
          }

          @Override
          public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            defaultBannerView.getLayoutParams().height = defaultBannerView.getMeasuredHeight();
            Utils.collapseVertically(defaultBannerView, null);
            if (bottomBannerForTablet != null) {
              Utils.collapseVertically(bottomBannerForTablet, null);
            }
          }
        });
        container.addView(bottomBannerForTablet);
        bottomBannerForTablet.loadAd(getAdRequest(mProgramme, 1));
      }
    }
  }

  /**
   * Banner request for the programme page, targeted with the programme, the selected episode and
   * the four intent paths.
   */
  private PublisherAdRequest getAdRequest(Programme data, int bannerNumber) {
    return new AdRequestBuilder()
        .setBannerNumber(bannerNumber)
        .setPageName(AdPage.prog)
        .setAdType(AdType.Banner)
        .setProgramme(data)
        .setEpisode(mSelectedEpisode)
        .setMainCatPath(getIntent().getStringExtra(Extra.MAIN_CAT_PATH.name()))
        .setLibPath(getIntent().getStringExtra(Extra.LIB_PATH.name()))
        .setAttr(getIntent().getStringExtra(Extra.ATTR_PATH.name()))
        .setEd(getIntent().getStringExtra(Extra.ED_PATH.name()))
        .create();
  }
}
