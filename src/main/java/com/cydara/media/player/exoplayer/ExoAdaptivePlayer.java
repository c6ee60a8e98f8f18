/*
 * Wraps an ExoPlayer in the app's AdaptivePlayer and MediaPlayerControl contracts for VOD, live,
 * time-shift and offline Widevine playback, with IMA ads and ad videos queued as extra playlist
 * items. Callers set paths, DRM URLs, headers, subtitles and mode; playVideo then runs
 * initializePlayer when no player exists, adds one content item and prepares it. Playlist items
 * are told apart by media ID: "Live" or "VOD" for content and an "Ads-" prefix for queued ads.
 * Player callbacks drive the UI controllers, the OnMediaPlayerListener, YouboraManager and live
 * ad-break reporting.
 */
package com.cydara.media.player.exoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.CustomLoadControl;
import com.google.android.exoplayer2.CustomRenderersFactory;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.CustomDrmSessionManagerProvider;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.scte35.SpliceCommand;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.EventStream;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableSet;
import com.cydara.android.livead.LiveAdSingleton;
import com.cydara.android.livead.LogUtils;
import com.cydara.liveadbreaklib.LiveAdBreakLib;
import com.cydara.media.api.dataobject.SubtitleItemObject;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.fragment.VideoPlayerFactory;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.player.MediaPlayerControl;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.util.Util;
import com.cydara.media.view.PlayerGesture;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.InteractiveLiveUIController;
import com.cydara.media.view.controller.impl.NexStreamingPlayerUIController;
import com.cydara.media.view.controller.impl.STBPlayerUIController;
import com.cydara.media.view.controller.impl.TimeShiftPlayerUIController;
import com.cydara.media.youbora.YouboraManager;
import com.cydara.mediaplayer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered as the player's listener in initializePlayer, so each Player.Listener override below
 * receives the current player's events.
 */
public class ExoAdaptivePlayer extends AdaptivePlayer implements Player.Listener, MediaPlayerControl, MetadataOutput {
    private static final String TAG = ExoAdaptivePlayer.class.getName();
    private static final int MIN_RETRY_COUNT = 6;

    /**
     * Created once in initializePlayer and kept when the player is rebuilt; applyTrackSelection
     * and the ad event handler edit its parameters in place.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Reusable holder that getCurrentDateTime fills, so no Timeline.Period is allocated per call.
     */
    private Timeline.Period timelinePeriodHolder;
    /**
     * Null until initializePlayer succeeds and again after releasePlayer; most methods check it
     * and return a neutral value such as 0, false or null.
     */
    private ExoPlayer player;

    private List<StreamKey> streamKeys;
    private boolean isOffline = false;
    private boolean isAudioOnly = false;
    /**
     * Checked by setVolume, so a muted player gets volume 0 whatever level is requested.
     */
    private boolean isMute = false;

    public OnMediaPlayerListener mOnMediaPlayerListener;
    public VideoPlayerFactory.OnDrmListener mOnDrmListener;

    /**
     * Play intent set by resume, pause, stop and setAutoPlay; onPlaybackStateChanged reads this
     * field, not the player's own flag, to decide whether to report onVideoStart.
     */
    private boolean playWhenReady = false;

    private String audioLanguage;
    /**
     * Preferred text language; the value "off" means subtitles are off and matches the "off"
     * subtitle entry that playVideo adds for non-live items.
     */
    private String subtitleLanguage;
    private ArrayList<SubtitleItemObject> subtitleList;
    /**
     * Zero until setPlaySpeed is called; initializePlayer and the ad resume handler treat zero or
     * less as normal speed 1.0.
     */
    private float playSpeed;
    /**
     * Overwritten in initializePlayer from the "widevine_device_id" preference, so null means no
     * device ID is stored; together with a non-empty deviceIdServer this selects the mode where
     * licenses go to deviceIdServer and ads, start seeks and monitoring are skipped.
     */
    public String authDeviceId;
    /**
     * Content length set from outside through setDuration; getDuration prefers it for non-live
     * content when positive, and getProgramTime adds it to the HLS window start.
     */
    public int duration;

    /**
     * License URL used whenever the device-ID server mode is not active.
     */
    private String drmLicenseUrl;
    /**
     * License URL used instead of drmLicenseUrl while no device ID is stored.
     */
    private String deviceIdServer;
    private String videoid;
    /**
     * Key set ID for offline Widevine playback, given to the DRM configuration only when isOffline
     * is set.
     */
    private byte[] offline_license;
    private UUID drmTypeUUID;

    private String mAdTag;
    private CustomDrmSessionManagerProvider mCustomDrmSessionManagerProvider;
    private String[] mAdsFree;
    private String mImaPpid;
    private ImaAdsLoader mAdsLoader;

    private long playbackPosition;
    private int currentWindow;
    private String subtitlePath;
    private Format currentAudioFormat;
    private Format currentSubtitleFormat;
    private ArrayList<Format> availableAudioTracks;
    private ArrayList<Format> availableVideoTracks;
    private ArrayList<Format> availableSubtitleTracks;
    private PlayerView playerView;
    private NexStreamingPlayerUIController playerController;
    private STBPlayerUIController stbPlayerUIController;
    private TimeShiftPlayerUIController timeShiftPlayerUIController;
    private InteractiveLiveUIController interactiveLiveUIController;
    private PlayerGesture mPlayerGesture;
    private String mediaPath;
    private long startPosition;
    /**
     * Added as request properties to every media HTTP source built in initializePlayer; null means
     * no extra headers.
     */
    private HashMap<String, String> wideVineStreamHeaders;
    /**
     * Sent with license requests; must be non-null once a device ID exists, because playVideo and
     * preloadAd put the X-Auth-Device-ID header into it.
     */
    private HashMap<String, String> wideVineKeyHeaders;
    private DefaultBandwidthMeter bandwidthMeter;
    private final DataSource.Factory dataSourceFactory;
    private Context context;
    private VideoPlayerFactory.PlayMode playMode;
    /**
     * True from playVideo until the first READY of content or the IMA content-resume event; while
     * true, buffering is not reported as a seek start and the first READY runs the one-time
     * prepare steps.
     */
    private boolean isPreparing = true;
    /**
     * Set by the ads loader's LOADED handler for non-live playback: a post-roll pod sets
     * hasPostRoll and clears hasMidRoll, any pod index above zero sets hasMidRoll; both start
     * false again when a new loader is built.
     */
    public boolean hasPostRoll = false;
    public boolean hasMidRoll = false;
    private AdPlayerControl adPlayerControl;
    /**
     * Last state seen by onPlaybackStateChanged, one of the Player.STATE_ constants, or 0 before
     * any callback.
     */
    private int playerState = 0;

    /**
     * Created by setWakeMode; stayAwake does nothing while it is null.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Resize mode last applied by setPlayerOutputPosition.
     */
    public int mScaleMode = 0;
    /**
     * Wall-clock anchor for time-shift drag gestures; -1 means no drag is running, so
     * onVideoSpeedStart captures getCurrentDateTime once per drag and onVideoSpeedStop resets it.
     */
    long mCurrentDateTime = -1L;

    /**
     * Only stores the context; the player itself is built when initializePlayer runs.
     */
    public ExoAdaptivePlayer(Context context) {
        this.context = context;
        dataSourceFactory = new DefaultDataSource.Factory(context);
    }

    /**
     * Returns the underlying ExoPlayer, or null when none is built.
     */
    @Override
    public Object getBasePlayer() {
        return player;
    }

    @Override
    public void setVideoPath(String videoPath) {
        mediaPath = videoPath;
    }

    @Override
    public String getVideoPath() {
        return this.mediaPath;
    }

    public void setAdTag(String adTag) {
        this.mAdTag = adTag;
    }

    public void setAdsFree(String[] adsFree) {
        this.mAdsFree = adsFree;
    }

    public void setPpid(String ppid) {
        this.mImaPpid = ppid;
    }

    @Override
    public void setSubtitle(String subTitlePath) {
        this.subtitlePath = subTitlePath;
    }

    public void setSubtitleList(ArrayList<SubtitleItemObject> subtitleList) {
        this.subtitleList = subtitleList;
    }

    /**
     * "off" is stored as the language and disables the text renderer. Any other value is a
     * subtitle URL looked up in subtitleList for its language. With no player, only the language
     * is stored, and the next initializePlayer uses it as the preferred language. No match
     * changes nothing.
     */
    @Override
    public void switchSubtitle(String url) {
        Log.i(TAG, "[exoplayer] switchSubtitle getLanguage:" + url +" subtitleList:"+subtitleList);
        if (!TextUtils.isEmpty(url) && url.equals("off"))
        {
            subtitleLanguage = "off";
            applyTrackSelection(C.TRACK_TYPE_TEXT, "off", true, true);
        } else if (subtitleList != null && subtitleList.size() > 0) {
            // The first entry whose URL equals the argument wins; null entries and entries without
            // a URL are skipped.
            for (SubtitleItemObject subtitleItemObject : subtitleList) {
                if (subtitleItemObject != null) {
                    Log.i(TAG, "[exoplayer] subtitleItemObject getLanguage:" + subtitleItemObject.getLanguage()+" getUrl:"+subtitleItemObject.getUrl());
                    if (subtitleItemObject.getUrl() != null && subtitleItemObject.getUrl().equals(url))
                    {
                        subtitleLanguage = subtitleItemObject.getLanguage();
                        if (player != null) {
                            applyTrackSelection(C.TRACK_TYPE_TEXT, subtitleLanguage, true, false);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Widened to long; playVideo seeks to it only when it is positive and not C.TIME_UNSET.
     */
    @Override
    public void setStartTime(int startTime) {
        this.startPosition = startTime;
    }

    @Override
    public void setOffline(boolean isOffline) {
        super.setOffline(isOffline);
        this.isOffline = isOffline;
    }

    public void setVideoId(String videoId) {
        this.videoid = videoId;
    }

    public void setOfflineLicense(byte[] offlineLicense) {
        this.offline_license = offlineLicense;
    }

    public void setStreamKeys(List<StreamKey> streamKeys) {
        this.streamKeys = streamKeys;
    }

    /**
     * Builds the content MediaItem, appends it and starts preparation; it appends rather than
     * replaces, so it relies on the fresh player initializePlayer builds when none exists.
     * wideVineKeyHeaders must be set whenever a device ID is present, since the auth header is put
     * into that map.
     */
    @Override
    public void playVideo() {
        if (player == null) {
            initializePlayer(true);
            // An empty path was reported as an error and left no player.
            if (player == null) {
                return;
            }
        }
        List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
        // Each listed subtitle becomes a side-loaded TTML track tagged with its language and
        // marked auto-selectable, so the track selector can pick it by preferred text language.
        if (subtitleList != null && subtitleList.size() > 0) {
            for (SubtitleItemObject subtitleItemObject : subtitleList) {
                Log.i(TAG, "[exoplayer] subtitleItemObject getLanguage:" + subtitleItemObject.getLanguage()+" getUrl:"+subtitleItemObject.getUrl());
                MediaItem.SubtitleConfiguration.Builder subtitle =
                        new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleItemObject.getUrl()));
                subtitle.setMimeType(MimeTypes.APPLICATION_TTML);
                subtitle.setLanguage(subtitleItemObject.getLanguage());
                subtitle.setSelectionFlags(C.SELECTION_FLAG_AUTOSELECT);
                subtitles.add(subtitle.build());
            }
        }
        // Non-live items get one more TTML entry with an empty URI and the language "off";
        // applyTrackSelection matches this label when subtitles are switched off.
        if (playMode != VideoPlayerFactory.PlayMode.LIVE) {
            MediaItem.SubtitleConfiguration.Builder subtitle =
                    new MediaItem.SubtitleConfiguration.Builder(Uri.EMPTY);
            subtitle.setMimeType(MimeTypes.APPLICATION_TTML);
            subtitle.setLanguage("off");
            subtitle.setSelectionFlags(C.SELECTION_FLAG_AUTOSELECT);
            subtitles.add(subtitle.build());
        }
        Log.d(TAG, "playVideo mAdTag" + mAdTag);


        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(mediaPath)
                .setSubtitleConfigurations(subtitles);
        // The DRM scheme here is always Widevine. With no stored device ID and a device-ID server
        // set, the license request goes to that server; otherwise a present device ID is added as
        // an X-Auth-Device-ID header to the shared key-header map and the normal license URL is
        // used.
        MediaItem.DrmConfiguration.Builder drmBuilder = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID);
        if (authDeviceId == null && !TextUtils.isEmpty(deviceIdServer)) {
            drmBuilder.setLicenseUri(deviceIdServer);
        } else {
            if (!TextUtils.isEmpty(authDeviceId)) {
                wideVineKeyHeaders.put("X-Auth-Device-ID", authDeviceId);
            }
            drmBuilder.setLicenseUri(drmLicenseUrl);
        }
        drmBuilder.setLicenseRequestHeaders(wideVineKeyHeaders);
        // Offline playback passes the stored key set to the DRM configuration and sets the DASH
        // MIME type on the item.
        if (isOffline) {
            drmBuilder.setKeySetId(offline_license);
            mediaItemBuilder.setMediaId(videoid);
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
        }

        // Content items are tagged "Live" or "VOD"; these IDs never contain "Ads", which is how
        // playAds, removeAds and isAdPlaying tell content from queued ad items.
        if (playMode == VideoPlayerFactory.PlayMode.LIVE) {
            mediaItemBuilder.setMediaId("Live");
        } else {
            mediaItemBuilder.setMediaId("VOD");
        }
        mediaItemBuilder.setDrmConfiguration(drmBuilder.build());
        // Time-shift live playback targets a live offset of four thirds of the controller's buffer
        // time, dividing first: a value of 9000 ms gives 9000 / 3 * 4 = 12000 ms.
        if (playMode == VideoPlayerFactory.PlayMode.LIVE && timeShiftPlayerUIController != null) {
            MediaItem.LiveConfiguration.Builder liveConfiguration = new MediaItem.LiveConfiguration.Builder();
            liveConfiguration.setTargetOffsetMs(TimeShiftPlayerUIController.LIVE_NEED_BUFFER_TIME / 3 * 4);
            mediaItemBuilder.setLiveConfiguration(liveConfiguration.build());
        }
        // IMA ads are attached only with an ad tag, a stored device ID and a device-ID server, the
        // same condition under which initializePlayer installs the ads loader provider.
        if (!TextUtils.isEmpty(mAdTag) && authDeviceId != null && !TextUtils.isEmpty(deviceIdServer)) {
            mediaItemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(mAdTag)).build());
        }
        Log.d(TAG, "startPosition:" + startPosition);
        // The start position is applied only outside the device-ID server mode, and only when it
        // is set and positive.
        if (authDeviceId != null || TextUtils.isEmpty(deviceIdServer)) {
            if (player != null && startPosition != C.TIME_UNSET) {
                if (startPosition > 0) {
                    player.seekTo(startPosition);
                }
            }
        }
        // Monitoring starts on the first content playback and is handed the new player on later
        // ones, but not during an in-stream ad or while no device ID is stored.
        YouboraManager youboraManager = YouboraManager.getInstance(context);
        if (!youboraManager.getPlayingInstreamAdStatus() && authDeviceId != null) {
            if (youboraManager.getVideoState() == YouboraManager.VideoState.IDLE) {
                youboraManager.startMonitor(player);
            } else {
                youboraManager.updatePlayer(player);
            }
        }

        // The item is appended and prepared with auto-play, so callers see PREPARING until
        // onPlaybackStateChanged reports READY.
        player.addMediaItem(mediaItemBuilder.build());
        player.setPlayWhenReady(true);
        player.prepare();

        videostate = VideoState.PREPARING;
        isPreparing = true;
    }

    /**
     * Queues an ad video as an extra playlist item behind the content, with the same Widevine
     * setup as content. Its media ID encodes pod position and ad source, e.g. position 2 from the
     * GAM type gives "Ads-2-GAM", and no pod info gives "Ads-GAM"; playAds, onPlayerError and
     * removeAds parse these IDs back.
     */
    public void preloadAd(String mediaPath, AdPodInfo adPodInfo, TVBMobileVideoAdAgent.Type adType) {
        Log.d(TAG, "Add video" + mediaPath);
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        String adTypeStr = "";
        if (adType != null && adType == TVBMobileVideoAdAgent.Type.GAM) {
            adTypeStr = "GAM";
        } else if (adType != null && adType == TVBMobileVideoAdAgent.Type.MAI) {
            adTypeStr = "MAI";
        }
        if (adPodInfo != null) {
            mediaItemBuilder.setMediaId("Ads-" + adPodInfo.getAdPosition() + "-" + adTypeStr);
        } else {
            mediaItemBuilder.setMediaId("Ads-" + adTypeStr);
        }
        MediaItem.DrmConfiguration.Builder drmBuilder = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID);
        if (authDeviceId == null && !TextUtils.isEmpty(deviceIdServer)) {
            drmBuilder.setLicenseUri(deviceIdServer);
        } else {
            if (!TextUtils.isEmpty(authDeviceId)) {
                wideVineKeyHeaders.put("X-Auth-Device-ID", authDeviceId);
            }
            drmBuilder.setLicenseUri(drmLicenseUrl);
        }
        drmBuilder.setLicenseRequestHeaders(wideVineKeyHeaders);
        mediaItemBuilder.setDrmConfiguration(drmBuilder.build());

        mediaItemBuilder.setUri(mediaPath);
        // With content already queued, the ad is appended and, for HTTP(S) URLs, its bytes are
        // also written into the shared download cache; with an empty playlist the ad is only
        // appended.
        if (player != null && player.getMediaItemCount() > 0) {
            Log.d(TAG, "player.getMediaItemCount() before:" + player.getMediaItemCount());
            Log.d(TAG, "preloadAd");
            MediaItem mediaItem = mediaItemBuilder.build();
            player.addMediaItem(mediaItem);
            Log.d(TAG, "player.getMediaItemCount() after addMediaItem:" + player.getMediaItemCount());
            // The "http" prefix test also admits "https" URLs.
            if (!TextUtils.isEmpty(mediaPath) && (mediaPath.startsWith("http") || mediaPath.startsWith("https"))) {
                // Pre-cache the ad media in the background.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DataSpec dataSpec = new DataSpec(Uri.parse(mediaPath));
                            CacheDataSource dataSource = new CacheDataSource(
                                    com.cydara.nexdownload.util.ExoUtil.getDownloadCache(context),
                                    new DefaultHttpDataSource.Factory().createDataSource()
                            );
                            // A null temporary buffer lets CacheWriter allocate its own; the
                            // progress listener ignores updates.
                            CacheWriter cacheWriter =
                                    new CacheWriter(dataSource, dataSpec, null,
                                            new CacheWriter.ProgressListener() {
                                                @Override
                                                public void onProgress(long requestLength, long bytesCached,
                                                                       long newBytesCached) {
                                                }
                                            });
                            cacheWriter.cache();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            Log.d(TAG, "player.getPlaybackState()" + player.getPlaybackState());
            playAds(false, -1, -1, null);
        } else if (player != null) {
            Log.d(TAG, "preloadAd and prepare");
            player.addMediaItem(mediaItemBuilder.build());
        }
    }

    /**
     * True only when the current item's ID contains "Ads-", i.e. an item queued by preloadAd;
     * unlike isAdPlaying it does not count ads that IMA inserts into the content item.
     */
    public boolean hasAds() {
        return player != null && player.getCurrentMediaItem() != null && player.getCurrentMediaItem().mediaId != null && player.getCurrentMediaItem().mediaId.contains("Ads-");
    }

    /**
     * Moves playback between queued items for ads and returns true only when it skipped to the
     * next item on request. Any explicit navigation, next or a known ad position, first resets
     * speed to 1.0 so ads play at normal rate.
     */
    public boolean playAds(boolean next, int adPosition, int pendingAdPrepareErrorAdPosition, IMAManager imaManager) {
        Log.d(TAG, "playAds forceNext:" + next + " adPosition:" + adPosition + " pendingAdPrepareErrorAdPosition:" + pendingAdPrepareErrorAdPosition);
        if (player == null) {
            return false;
        }
        if ((next || adPosition != -1) && player != null && player.getPlaybackParameters() != null &&
                player.getPlaybackParameters().speed != 1.0f) {
            PlaybackParameters playbackParameters = new PlaybackParameters(1.0f);
            player.setPlaybackParameters(playbackParameters);
        }
        // An idle player with a typed IMA manager is prepared again, after advancing to the next
        // item if one exists; this branch reports false.
        if (player.getPlaybackState() == Player.STATE_IDLE && imaManager != null && imaManager.mType != null) {
            if (player != null && player.hasNextMediaItem()) {
                player.seekToNextMediaItem();
            }
            player.setPlayWhenReady(true);
            player.prepare();
        } else if (player != null && next && player.hasNextMediaItem()) {
            player.seekToNextMediaItem();
            return true;
        } else if (!next && adPosition != -1 && player != null) {
            Log.d(TAG, "player.getCurrentWindowIndex()" + player.getCurrentMediaItemIndex());
            Log.d(TAG, "player.getNextWindowIndex()" + player.getNextMediaItemIndex());
            Log.d(TAG, "adPosition:" + adPosition);
            Log.d(TAG, "pendingAdPrepareErrorAdPosition:" + pendingAdPrepareErrorAdPosition);
            if (player.getCurrentMediaItem() != null) {
                Log.d(TAG, "player.getCurrentMediaItem().mediaId" + player.getCurrentMediaItem().mediaId);
                if (player.getCurrentMediaItem().mediaId != null && !player.getCurrentMediaItem().mediaId.contains("Ads")) {
                    if (player.getNextMediaItemIndex() >= 0) {
                        Log.d(TAG, "seekTo player.getNextWindowIndex()" + player.getNextMediaItemIndex());
                        player.seekTo(player.getNextMediaItemIndex(), 0);
                        player.setPlayWhenReady(true);
                    }
                } else if (pendingAdPrepareErrorAdPosition != -1) {
                    if (player.getNextMediaItemIndex() >= 0) {
                        Log.d(TAG, "seekTo player.getNextWindowIndex()" + player.getNextMediaItemIndex());
                        player.seekTo(player.getNextMediaItemIndex(), 0);
                        player.setPlayWhenReady(true);
                    }
                } else {
                    try {
                        if (player.getCurrentMediaItem().mediaId != null && player.getCurrentMediaItem().mediaId.contains("Ads")) {
                            // The pod position is the second dash-separated field, e.g.
                            // "Ads-3-MAI" gives 3; an ID without a numeric position throws here
                            // and is caught below, leaving playback as it is.
                            String mediaIds[] = player.getCurrentMediaItem().mediaId.split("-");
                            int currentAdPosition = 0;
                            if (mediaIds != null && mediaIds.length > 1) {
                                currentAdPosition = Integer.parseInt(mediaIds[1]);
                            }
                            Log.d(TAG, "currentAdPosition:" + currentAdPosition + " adPosition:" + adPosition);
                            // When another pod is requested, the first item whose ID starts with
                            // "Ads-" plus that position is played from its start; if none exists,
                            // an ended current item restarts from 0.
                            if (currentAdPosition > 0 && currentAdPosition != adPosition) {
                                int foundMediaItemIndex = -1;
                                for (int i = 0; i < player.getMediaItemCount(); i++) {
                                    MediaItem mediaItem = player.getMediaItemAt(i);
                                    if (mediaItem != null && mediaItem.mediaId.startsWith("Ads-" + adPosition)) {
                                        foundMediaItemIndex = i;
                                        break;
                                    }
                                }
                                if (foundMediaItemIndex >= 0) {
                                    player.seekTo(foundMediaItemIndex, 0);
                                    player.setPlayWhenReady(true);
                                } else {
                                    Log.d(TAG, "restart:"+currentAdPosition+" player.getCurrentMediaItem().mediaId"+player.getCurrentMediaItem().mediaId+" player.getPlaybackState():"+ player.getPlaybackState());
                                    if (player.getPlaybackState() == Player.STATE_ENDED) {
                                        player.seekTo(0);
                                    }
                                    player.setPlayWhenReady(true);
                                }
                            } else {
                                player.setPlayWhenReady(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Skips only an ad the IMA loader is playing; queued ad items are handled by playAds and
     * removeAds.
     */
    public void adsSkip() {
        if (mAdsLoader != null) {
            mAdsLoader.skipAd();
        }
    }

    /**
     * Drops every queued item whose ID contains "Ads", walking from the end so each removal leaves
     * the indices still to visit unchanged. Errors are only printed.
     */
    public void resumeContent() {
        Log.d(TAG, " resumeContent");
        try {
            if (player != null) {
                for (int i = player.getMediaItemCount() - 1; i >= 0; i--) {
                    if (player != null && player.getMediaItemAt(i) != null) {
                        Log.d(TAG, "index:" + i + " mediaId:" + player.getMediaItemAt(i).mediaId);
                        if (player.getMediaItemAt(i).mediaId.contains("Ads")) {
                            player.removeMediaItem(i);
                        }
                    }
                }
            }
            if (player != null) {
                Log.d(TAG, " getContentPosition:" + player.getContentPosition());
                Log.d(TAG, " getCurrentWindowIndex:" + player.getCurrentMediaItemIndex());
                if (player.getCurrentMediaItem() != null) {
                    Log.d(TAG, " mediaId:" + player.getCurrentMediaItem().mediaId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes queued ads of one source and, when the current item was one of them, moves to the
     * first remaining ad of the other source.
     */
    public void removeAds(TVBMobileVideoAdAgent.Type adType) {
        Log.d(TAG, "removeAds type:" + adType);
        // A null type leaves the suffix empty, so the removal loop matches IDs ending in a bare
        // "-", such as "Ads-4-" or "Ads-" from preloadAd without a type.
        String adTypeStr = "";
        if (adType != null && adType == TVBMobileVideoAdAgent.Type.GAM) {
            adTypeStr = "GAM";
        } else if (adType != null && adType == TVBMobileVideoAdAgent.Type.MAI) {
            adTypeStr = "MAI";
        }
        if (player != null && player.getCurrentMediaItem() != null) {
            // Captured before removal, because removing the current item changes what
            // getCurrentMediaItem returns.
            String currentMeidaId = player.getCurrentMediaItem().mediaId;
            Log.d(TAG, " currentMeidaId:" + currentMeidaId);
            for (int i = player.getMediaItemCount() - 1; i >= 0; i--) {
                Log.d(TAG, "index:" + i + " mediaId:" + player.getMediaItemAt(i).mediaId);
                if (player.getMediaItemAt(i).mediaId.endsWith("-" + adTypeStr)) {
                    player.removeMediaItem(i);
                }
            }
            Log.d(TAG, " getContentPosition:" + player.getContentPosition());
            Log.d(TAG, " getCurrentWindowIndex:" + player.getCurrentWindowIndex());
            if (player.getCurrentMediaItem() != null) {
                Log.d(TAG, " mediaId:" + player.getCurrentMediaItem().mediaId);
            }
            int moveIndex = -1;
            // Scanning backwards leaves moveIndex at the lowest index of an item from the other
            // source, counted after the removals; e.g. IDs [VOD, Ads-1-MAI, Ads-2-MAI] left after
            // removing GAM items give moveIndex 1.
            for (int i = player.getMediaItemCount() - 1; i >= 0; i--) {
                Log.d(TAG, "index:" + i + " mediaId:" + player.getMediaItemAt(i).mediaId);
                if ((adType != null && adType == TVBMobileVideoAdAgent.Type.GAM && player.getMediaItemAt(i).mediaId.endsWith("-MAI")) ||
                        (adType != null && adType == TVBMobileVideoAdAgent.Type.MAI && player.getMediaItemAt(i).mediaId.endsWith("-GAM"))) {
                    moveIndex = i;
                }
            }
            // The seek happens only when the item that was current belonged to the removed source;
            // otherwise the player stays where removal left it.
            if (moveIndex != -1 && adType == TVBMobileVideoAdAgent.Type.GAM && currentMeidaId.endsWith("-GAM")) {
                player.seekTo(moveIndex, 0);
            } else if (moveIndex != -1 && adType == TVBMobileVideoAdAgent.Type.MAI && currentMeidaId.endsWith("-MAI")) {
                player.seekTo(moveIndex, 0);
            }
        }
    }

    /**
     * Sets both the stored intent and the player's flag, tells the listener, refreshes the
     * play/pause buttons and holds the wake lock if setWakeMode created one.
     */
    @Override
    public void resume() {
        Log.d(TAG, "resume");
        playWhenReady = true;
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        if (mOnMediaPlayerListener != null) {
            mOnMediaPlayerListener.onVideoResume();
        }
        toggleControllerPlayPause();
        stayAwake(true);
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        playWhenReady = false;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        toggleControllerPlayPause();
        stayAwake(false);
    }

    /**
     * Keeps the player instance; only release discards it and sets it to null.
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop");
        playWhenReady = false;
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
        }
        toggleControllerPlayPause();
        stayAwake(false);
    }

    /**
     * Drops the ads loader and the player through releasePlayer; the track selector and bandwidth
     * meter are kept for the next initializePlayer.
     */
    @Override
    public void release() {
        Log.d(TAG, "[exoplayer] release");
        releasePlayer(false);
        stayAwake(false);
    }

    /**
     * Reports the seek start before acting. A negative position jumps to the player's default
     * position; live seeks also set play intent so the stream runs after the jump. With no player
     * only the listener is told.
     */
    @Override
    public void seekTo(int position) {
        if (mOnMediaPlayerListener != null) {
            mOnMediaPlayerListener.onSeekStart(this);
        }
        if (player != null) {
            if (position >= player.getDuration()) {
                VideoPlayerFactory.PlayMode mode = VideoPlayerFactory.PlayMode.VOD;
            }
            Log.d(TAG, "[exoplayer] seekTo: " + position);
            if (position < 0) {
                player.seekToDefaultPosition();
            } else {
                if (playMode == VideoPlayerFactory.PlayMode.LIVE) {
                    player.setPlayWhenReady(true);
                }
                player.seekTo((long) position);
            }
        }
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void controlstart() {
        resume();
    }

    @Override
    public void controlpause() {
        Log.d(TAG, "controlpause");
        pause();
    }

    /**
     * Ads and live use the player's own duration; VOD prefers the duration set from outside when
     * positive, e.g. a duration of 0 falls back to the player's value. The long result is cast to
     * int.
     */
    @Override
    public int getDuration() {
        if (player == null) {
            return 0;
        }
        if (isAdPlaying()) {
            return (int) player.getDuration();
        } else if (playMode == VideoPlayerFactory.PlayMode.LIVE) {
            return (int) player.getDuration();
        } else {
            return duration <= 0 ? (int) player.getDuration() : duration;
        }
    }

    @Override
    public int getCurrentPosition() {
        if (player == null) {
            return 0;
        }
        return (int) player.getCurrentPosition();
    }

    @Override
    public int getPosition() {
        if (player == null) {
            return 0;
        }
        return (int) player.getCurrentPosition();
    }

    /**
     * Sets the license URL used outside the device-ID server mode.
     */
    @Override
    public void toggleWVKeyServer(String url) {
        drmLicenseUrl = url;
    }

    @Override
    public void toggleWVDeviceIdServer(String url) {
        Log.d(TAG, "toggleWVDeviceIdServer " + url);
        deviceIdServer = url;
    }

    /**
     * Null and types other than PLAIN and WIDEVINE leave the current value.
     */
    @Override
    public void toggleDrmType(VideoPlayerFactory.DrmType drmType) {
        if (drmType == null) {
            return;
        }
        switch (drmType) {
            case PLAIN:
                drmTypeUUID = null;
                break;
            case WIDEVINE:
                this.drmTypeUUID = C.WIDEVINE_UUID;
                break;
            default:
                break;
        }
    }

    /**
     * The view must be a PlayerView, or the cast throws. Its built-in controller is turned off,
     * since this class drives its own UI controllers, and the last frame stays visible when the
     * player is reset.
     */
    @Override
    public void setSurface(View surface) {
        Log.d(TAG, "setSurface:" + mOnMediaPlayerListener);
        playerView = (PlayerView) surface;
        if (mOnMediaPlayerListener != null) {
            mOnMediaPlayerListener.onSurfaceCreated();
        }
        playerView.setUseController(false);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        if (playerView.getAdViewGroup() != null) {
            // WebViews added to the ad overlay are made non-focusable, so they don't take key
            // focus from the player UI.
            playerView.getAdViewGroup().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof WebView) {
                        ((WebView) child).setFocusable(false);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }
    }

    @Override
    public View getSurface() {
        return playerView;
    }

    /**
     * Only the two recognised controller types are stored; null or any other type leaves the
     * existing references as they are.
     */
    @Override
    public void setPlayerController(ViewController controller) {
        if (controller != null && controller instanceof NexStreamingPlayerUIController) {
            playerController = (NexStreamingPlayerUIController) controller;
        } else if (controller != null && controller instanceof STBPlayerUIController) {
            stbPlayerUIController = (STBPlayerUIController) controller;
        }
    }

    @Override
    public void setTimeShiftPlayerController(TimeShiftPlayerUIController controller) {
        timeShiftPlayerUIController = controller;
    }

    @Override
    public void setOnMediaPlayerListener(OnMediaPlayerListener listener) {
        mOnMediaPlayerListener = listener;
    }

    public void setOnDrmListener(VideoPlayerFactory.OnDrmListener listener) {
        mOnDrmListener = listener;
    }

    /**
     * Playing means play intent plus READY; buffering with intent counts as not playing.
     */
    @Override
    public boolean isPlaying() {
        return (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY);
    }

    @Override
    public boolean canPause() {
        return (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY);
    }

    @Override
    public boolean canSeekBackward() {
        // Seeking is allowed only while the player is READY.
        return (player != null && player.getPlaybackState() == Player.STATE_READY);
    }

    @Override
    public boolean canSeekForward() {
        return (player != null && player.getPlaybackState() == Player.STATE_READY);
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean isMute() {
        return this.isMute;
    }

    /**
     * Muting goes through setVolume, which applies 0 while muted; unmuting sets full volume 1, not
     * an earlier level.
     */
    @Override
    public void setMute(boolean mute) {
        this.isMute = mute;
        if (mute) {
            setVolume(0);
        } else {
            setVolume(1);
        }
    }

    @Override
    public AdaptivePlayer getPlayer() {
        return this;
    }

    /**
     * Returns a wall-clock time for the stream: for DASH the manifest's publish time; for HLS with
     * a set window start, window start plus the duration field, e.g. 1,000,000 + 3,600,000 =
     * 4,600,000 ms. Anything else, including no player, gives 0.
     */
    @Override
    public long getProgramTime() {
        if (player != null) {
            if (player.getCurrentManifest() instanceof DashManifest) {
                DashManifest sourceManifest = ((DashManifest) player.getCurrentManifest());
                if (sourceManifest != null) {
                    return sourceManifest.publishTimeMs;
                }
            } else if (Util.isClassExist("com.google.android.exoplayer2.source.hls.HlsManifest")) {
                if (player.getCurrentManifest() instanceof HlsManifest) {
                    Timeline timeline = player.getCurrentTimeline();
                    if (timeline.isEmpty()) {
                        return 0;
                    }
                    long windowStartTimeMs = timeline
                            .getWindow(0, new Timeline.Window())
                            .windowStartTimeMs;
                    if (windowStartTimeMs == C.TIME_UNSET) {
                        // HLS media.
                        return 0;
                    }
                    // HLS DVR media.
                    return windowStartTimeMs + duration;
                }
            }
        }

        return 0;
    }

    /**
     * True only in BUFFERING and READY.
     */
    @Override
    public boolean isInPlaybackState() {
        if (player == null) {
            return false;
        }
        return player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED;
    }

    /**
     * Wires drag-to-seek. With a time-shift controller the gesture works in wall-clock time and
     * hands the final offset to that controller; otherwise it works in media position and commits
     * the seek through mGestureHandler.
     */
    @Override
    public void setPlayerGesture(PlayerGesture playerGesture) {
        this.mPlayerGesture = playerGesture;
        if (playerGesture != null) {
            playerGesture.setOnVideoSpeedListener(new PlayerGesture.OnVideoSpeedListener() {
                @Override
                public void onVideoSpeedStop(int offset) {
                    if (timeShiftPlayerUIController != null) {
                        mCurrentDateTime = -1L;
                        timeShiftPlayerUIController.setSeekProgress(offset, true);
                    } else {
                        // dragCurrentPosition is -1 when onVideoSpeedStart captured no start, e.g.
                        // while a seek was still running; the drag is then ignored.
                        if (dragCurrentPosition < 0) {
                            return;
                        }
                        int startPosition = dragCurrentPosition;
                        if (startPosition >= 0) {
                            // Only the last drag end within one second becomes a seek; the message
                            // target is floored at 0, e.g. start 60000 with offset -75000 posts 0
                            // while the gesture view is given -15000.
                            int targetPosition = startPosition + offset;
                            mGestureHandler.removeMessages(GESTURE_SEEKTO);
                            Message msg = mGestureHandler.obtainMessage(GESTURE_SEEKTO);
                            msg.obj = targetPosition >= 0 ? targetPosition : 0;
                            mGestureHandler.sendMessageDelayed(msg, 1000);
                            if (mPlayerGesture != null) {
                                mPlayerGesture.seekTo(targetPosition);
                            }
                        }
                    }
                }

                @Override
                public void onVideoSpeedStart() {
                    if (timeShiftPlayerUIController != null) {
                        // The wall-clock anchor is taken once per drag and cleared in
                        // onVideoSpeedStop.
                        if (mCurrentDateTime == -1L) {
                            mCurrentDateTime = getCurrentDateTime();
                        }
                        if (mPlayerGesture != null) {
                            mPlayerGesture.seekFrom(timeShiftPlayerUIController.getOffset());
                            mPlayerGesture.gestureChanged();
                        }
                    } else if (dragCurrentPosition == -1 && isInPlaybackState()
                            && videostate != VideoState.SEEKING) {
                        dragCurrentPosition = getCurrentPosition();
                        if (mPlayerGesture != null) {
                            mPlayerGesture.seekFrom(dragCurrentPosition);
                        }
                    }
                }

                @Override
                public void onVideoSpeedChanged(int offset) {
                    if (timeShiftPlayerUIController != null) {
                        // The shown time is anchor plus offset, but never earlier than a positive
                        // VOD live start time from the controller.
                        long dateTime = mCurrentDateTime + offset;
                        String content = Util.stringForHHMMSSProgramTime(
                                timeShiftPlayerUIController.getVodLiveStartTime() > 0
                                        && dateTime < timeShiftPlayerUIController.getVodLiveStartTime()
                                        ? timeShiftPlayerUIController.getVodLiveStartTime() : dateTime);
                        if (mPlayerGesture != null) {
                            mPlayerGesture.setVideoSpeedContent(content);
                            mPlayerGesture.gestureChanged();
                        }
                    } else {
                        if (dragCurrentPosition < 0) {
                            return;
                        }
                        int startPosition = dragCurrentPosition;
                        int totalDuration = getDuration();
                        // The target is clamped to 0..duration for display, e.g. start 30000,
                        // offset 45000 and duration 60000 show 60000.
                        int targetPosition = startPosition + offset;
                        if (targetPosition < 0) {
                            targetPosition = 0;
                        } else if (targetPosition >= totalDuration) {
                            targetPosition = totalDuration;
                        }
                        if (mPlayerGesture != null) {
                            mPlayerGesture.setVideoSpeedContent(Util.stringForTime(targetPosition) + " / "
                                    + Util.stringForTime(totalDuration));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        pause();
    }

    @Override
    public void onConfigurationChanged() {
        hideController();
    }

    /**
     * Outside the device-ID server mode, ends the drag, reports seek completion and clears the STB
     * controller's drag state unless its seek lock is on.
     */
    @Override
    public void onSeekProcessed() {
        Log.w(TAG, "onSeekProcessed");
        toggleControllerPlayPause();
        if (authDeviceId != null || TextUtils.isEmpty(deviceIdServer)) {
            dragCurrentPosition = -1;
            if (mOnMediaPlayerListener != null) {
                mOnMediaPlayerListener.onSeekComplete(ExoAdaptivePlayer.this);
            }
            if (stbPlayerUIController != null && !stbPlayerUIController.mSeekLock) {
                stbPlayerUIController.mDragging = false;
                stbPlayerUIController.mSeekTime = 0;
            }
        }
    }

    /**
     * Reports the error with the ad position parsed from a queued ad's ID ("Ads-2-GAM" gives 2,
     * anything else -1) and a code formed by prefixing "100" to the player's error code, e.g. 2001
     * becomes 1002001. Messages containing "cryptoexception" are reported with code 99 instead.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        Log.d(TAG, "[exoplayer] onPlayerError error:" + error + " errorCode:" + error.errorCode
                + "errorCodeName: " + error.getErrorCodeName());
        int adPosition = -1;
        if (player != null && player.getCurrentMediaItem() != null && player.getCurrentMediaItem().mediaId != null
                && player.getCurrentMediaItem().mediaId.contains("Ads")) {
            String mediaIds[] = player.getCurrentMediaItem().mediaId.split("-");
            if (mediaIds != null && mediaIds.length > 1) {
                try {
                    adPosition = Integer.parseInt(mediaIds[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        YouboraManager youboraManager = YouboraManager.getInstance(context);
        // If monitoring never started and no DRM listener is set, it is started just to report
        // this error; once running, errors are reported unless an ad plays during non-VOD
        // playback.
        if (youboraManager.getVideoState() == YouboraManager.VideoState.IDLE) {
            if (mOnDrmListener == null) {
                youboraManager.startMonitor(player);
                youboraManager.errorHandler(error);
            }
        } else if (!isAdPlaying() || playMode == VideoPlayerFactory.PlayMode.VOD) {
            youboraManager.errorHandler(error);
        }
        int errorCode = error.errorCode;
        // If the joined text does not parse, e.g. for a negative code, the original code is kept.
        try {
            errorCode = Integer.parseInt("100" + error.errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        videostate = VideoState.ERROR;
        if (mOnMediaPlayerListener != null) {
            if (error.getMessage().toLowerCase().contains("cryptoexception")) {
                mOnMediaPlayerListener.onError(this, 0, adPosition, 99);
            } else {
                mOnMediaPlayerListener.onError(this, 0, adPosition, errorCode);
            }
        }
        // Releases any held wake lock.
        stayAwake(false);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Log.d(TAG, "onPositionDiscontinuity oldPosition:"
                + (oldPosition != null ? oldPosition.mediaItemIndex : "")
                + " newPosition:" + (newPosition != null ? newPosition.mediaItemIndex : "")
                + " reason:" + reason);
        if (mOnMediaPlayerListener != null) {
            mOnMediaPlayerListener.onPositionDiscontinuity(oldPosition, newPosition, reason);
        }
    }

    /**
     * For live playback only, rebuilds the ad-break list on each timeline change and hands it to
     * LiveAdSingleton. DASH breaks come from manifest event streams carrying SCTE-35 payloads; HLS
     * breaks come from EXT-X-DATERANGE tags parsed by HlsScteParse.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Log.d(TAG, "onTimelineChanged timeline:" + timeline + " reason:" + reason);
        if (playMode != VideoPlayerFactory.PlayMode.LIVE) {
            return;
        }
        // Raises the live ad library's log verbosity on every call.
        LogUtils.setVerbosity(LogUtils.Verbosity.DEBUG);
        ArrayList<LiveAdBreakLib.LiveAdBreak> adBreaks = new ArrayList<>();
        if (player != null && player.getCurrentManifest() instanceof DashManifest) {
            DashManifest dashManifest = (DashManifest) player.getCurrentManifest();
            if (dashManifest != null) {
                for (int periodIndex = 0; periodIndex < dashManifest.getPeriodCount(); periodIndex++) {
                    Period period = dashManifest.getPeriod(periodIndex);
                    if (period != null) {
                        // Period start plus availabilityStartTimeMs gives a wall-clock start in
                        // ms, e.g. 5,000,000 + 60,000 = 5,060,000.
                        long startTimeMs = period.startMs + dashManifest.availabilityStartTimeMs;
                        long periodDurationMs = dashManifest.getPeriodDurationMs(periodIndex);
                        for (EventStream eventStream : period.eventStreams) {
                            for (int eventIndex = 0; eventIndex < eventStream.events.length; eventIndex++) {
                                EventMessage eventMessage = eventStream.events[eventIndex];
                                long presentationTimeUs = eventStream.presentationTimesUs[eventIndex];
                                boolean hasPeriodDuration;
                                // The break spans the whole period when its length is known,
                                // otherwise the event's own duration; hasPeriodDuration records
                                // which case applied.
                                long durationMs = periodDurationMs;
                                if (periodDurationMs <= 0) {
                                    // Fall back to the event duration when the period has none.
                                    durationMs = eventMessage.durationMs;
                                    hasPeriodDuration = false;
                                } else {
                                    hasPeriodDuration = true;
                                }
                                long endTimeMs = startTimeMs + durationMs;
                                // Each base64 payload between scte35:Binary tags is turned into
                                // uppercase hex with a "0x" prefix, e.g. bytes 0x0A and 0xFF give
                                // "0x0AFF"; the value from the final match is kept.
                                Matcher matcher = Pattern.compile("<scte35:Binary>([\\s\\S]*)</scte35:Binary>")
                                        .matcher(new String(eventMessage.messageData));
                                String scte35Hex = null;
                                while (matcher.find()) {
                                    byte[] binary = Base64.decode(matcher.group(1), Base64.DEFAULT);
                                    StringBuilder hexBuilder = new StringBuilder();
                                    for (byte b : binary) {
                                        hexBuilder.append(String.format("%02X", b & 0xff));
                                    }
                                    scte35Hex = "0x" + hexBuilder.toString();
                                }
                                // The fifth argument repeats the hex only when the period has a
                                // duration and is null otherwise; the break ID is the event's
                                // numeric ID as text.
                                LiveAdBreakLib.LiveAdBreak adBreak = new LiveAdBreakLib.LiveAdBreak(
                                        new Date(startTimeMs), new Date(endTimeMs), "" + eventMessage.id,
                                        scte35Hex, hasPeriodDuration ? scte35Hex : null);
                                adBreaks.add(adBreak);
                            }
                        }
                    }
                }
            }
            // The list is passed on even when no events were found.
            LiveAdSingleton.getInstance().updateAdBreak(adBreaks);
        } else if (Util.isClassExist("com.google.android.exoplayer2.source.hls.HlsManifest")) {
            if (player != null && player.getCurrentManifest() instanceof HlsManifest) {
                HlsManifest hlsManifest = (HlsManifest) player.getCurrentManifest();
                // Date-range tags from the media and master playlists are joined one per line for
                // the parser.
                StringBuffer dateRanges = new StringBuffer();
                if (hlsManifest != null) {
                    if (hlsManifest.mediaPlaylist != null) {
                        for (String tag : hlsManifest.mediaPlaylist.tags) {
                            Log.d(TAG, "mediaPlaylist tag:" + tag);
                            if (tag.startsWith("#EXT-X-DATERANGE")) {
                                dateRanges.append(tag);
                                dateRanges.append(System.getProperty("line.separator"));
                            }
                        }
                    }
                    if (hlsManifest.masterPlaylist != null) {
                        for (String tag : hlsManifest.masterPlaylist.tags) {
                            Log.d(TAG, "masterPlaylist tag:" + tag);
                            if (tag.startsWith("#EXT-X-DATERANGE")) {
                                dateRanges.append(tag);
                                dateRanges.append(System.getProperty("line.separator"));
                            }
                        }
                    }
                    Log.d(TAG, "daterange:" + dateRanges);
                    // HlsScteParse turns the joined tags into ad breaks; the raw list is cast to
                    // the typed list LiveAdSingleton takes.
                    ArrayList<LiveAdBreakLib.LiveAdBreak> hlsAdBreaks = (ArrayList) HlsScteParse.parse(dateRanges.toString());
                    LiveAdSingleton.getInstance().updateAdBreak(hlsAdBreaks);
                }
            }
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "onPlayerStateChanged playbackState:" + playbackState + " isAdPlaying" + isAdPlaying()
                + " playWhenReady:" + playWhenReady);
    }

    /**
     * Maps player states onto listener and controller callbacks. Entering IDLE, READY or ENDED
     * reports onSeekComplete, and BUFFERING after preparation reports onSeekStart, so listeners
     * see rebuffering as a seek in progress.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.d(TAG, "onPlaybackStateChanged playbackState:" + playbackState + " isAdPlaying" + isAdPlaying()
                + " playWhenReady:" + playWhenReady + " isPreparing:" + isPreparing);
        this.playerState = playbackState;
        switch (playbackState) {
            case Player.STATE_IDLE:
                hideController();
                if (mOnMediaPlayerListener != null) {
                    mOnMediaPlayerListener.onSeekComplete(this);
                }
                break;
            case Player.STATE_BUFFERING:
                if (mOnMediaPlayerListener != null && !isPreparing) {
                    mOnMediaPlayerListener.onSeekStart(this);
                }
                break;
            case Player.STATE_READY:
                // Uses the stored play intent, so after setAutoPlay(false) no onVideoStart is sent
                // even though playVideo asked the player to play.
                if (playWhenReady) {
                    if (mOnMediaPlayerListener != null) {
                        mOnMediaPlayerListener.onVideoStart();
                    }
                }
                // One-time work on the first READY of content: settle the audio language, report
                // onPrepared, wire the controllers and clear isPreparing. An ad reaching READY
                // instead is kept playing with controls hidden.
                if (isPreparing && !isAdPlaying()) {
                    // Runs when no audio language is set, or a set one differs from the playing
                    // track. Live applies the first available track's language; VOD adopts the
                    // playing language as the preference, e.g. preference "yue" while "eng" plays
                    // becomes "eng".
                    if (audioLanguage == null ||
                            (!TextUtils.isEmpty(audioLanguage) && currentAudioFormat != null && !audioLanguage.equals(currentAudioFormat.language))) {
                        if (playMode == VideoPlayerFactory.PlayMode.LIVE) {
                            if (availableAudioTracks != null) {
                                for (Format trackFormat : availableAudioTracks) {
                                    if (trackFormat != null) {
                                        Log.d(TAG, "availableAudioTracks:" + trackFormat.language);
                                        setAudioLanguage(trackFormat.language);
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (currentAudioFormat != null) {
                                audioLanguage = currentAudioFormat.language;
                            }
                        }
                    }
                    if (mOnMediaPlayerListener != null) {
                        mOnMediaPlayerListener.onPrepared(this);
                    }
                    initializeInternalComponents();
                    hideController();
                    isPreparing = false;
                } else if (isAdPlaying()) {
                    hideController();
                    player.setPlayWhenReady(true);
                }
                // Seek bookkeeping is cleared on every READY, since READY ends any seek or
                // rebuffer.
                if (stbPlayerUIController != null && !stbPlayerUIController.mSeekLock) {
                    stbPlayerUIController.mDragging = false;
                    stbPlayerUIController.mSeekTime = 0;
                }
                if (playerController != null) {
                    playerController.updatePausePlay();
                } else if (stbPlayerUIController != null) {
                    stbPlayerUIController.updatePausePlay();
                }
                dragCurrentPosition = -1;
                if (timeShiftPlayerUIController != null) {
                    timeShiftPlayerUIController.seekComplete();
                }
                if (mOnMediaPlayerListener != null) {
                    mOnMediaPlayerListener.onSeekComplete(this);
                }
                break;
            case Player.STATE_ENDED:
                videostate = VideoState.PLAYBACK_COMPLETED;
                if (mOnMediaPlayerListener != null) {
                    mOnMediaPlayerListener.onCompletion(this);
                }
                hideController();
                if (mOnMediaPlayerListener != null) {
                    mOnMediaPlayerListener.onSeekComplete(this);
                }
                break;
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Log.d(TAG, "onPlayWhenReadyChanged playWhenReady:" + playWhenReady + " reason: " + reason);
    }

    private static final int GESTURE_SEEKTO = 0;
    /**
     * Created with the looper of the thread that constructs this object; turns the delayed
     * GESTURE_SEEKTO message from a drag into a seekTo.
     */
    private Handler mGestureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GESTURE_SEEKTO) {
                int position = (Integer) msg.obj;
                seekTo(position);
            }
        }
    };
    /**
     * Media position where the current drag began, or -1 when no position drag is active; reset on
     * READY and in onSeekProcessed.
     */
    private int dragCurrentPosition = -1;

    /**
     * Points whichever UI controllers are set at this player; runs before the player is built and
     * again on the first READY, so controllers set in between are also wired.
     */
    private void initializeInternalComponents() {
        if (playerController != null) {
            playerController.setMediaPlayerControl(this);
        } else if (stbPlayerUIController != null) {
            stbPlayerUIController.setMediaPlayerControl(this);
        }
        if (timeShiftPlayerUIController != null) {
            timeShiftPlayerUIController.setMediaPlayerControl(this);
        }
    }

    public void initializePlayer() {
        initializePlayer(false);
    }

    /**
     * Replaces any current player with a new one set up for the current mode, languages, DRM and
     * ad settings, without adding media; playVideo does that. With an empty path it reports
     * onError(this, 0, 0, 0) and leaves no player.
     */
    public void initializePlayer(boolean release) {
        Log.d(TAG, "initializePlayer:" + release);
        initializeInternalComponents();
        releasePlayer(release);
        if (TextUtils.isEmpty(mediaPath)) {
            if (mOnMediaPlayerListener != null) {
                mOnMediaPlayerListener.onError(this, 0, 0, 0);
            }
            return;
        }
        // The bandwidth meter and track selector are created once and reused by later players.
        if (bandwidthMeter == null) {
            bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        }
        if (trackSelector == null) {
            trackSelector = new DefaultTrackSelector(context);
        }
        Log.d(TAG, "subtitleLanguage" + subtitleLanguage);
        try {
            // For non-live content with a subtitle list, keeps the preferred subtitle language if
            // some entry carries it and otherwise takes the first entry's language; e.g.
            // preference "fr" with entries [eng, chi] becomes "eng". An exception, such as from a
            // null entry, is printed and the preference kept.
            if (playMode != VideoPlayerFactory.PlayMode.LIVE) {
                if (subtitleList != null && subtitleList.size() > 0) {
                    if (!TextUtils.isEmpty(subtitleLanguage)) {
                        boolean isFound = false;
                        for (SubtitleItemObject subtitleItemObject : subtitleList) {
                            if (subtitleLanguage.equals(subtitleItemObject.getLanguage())) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            subtitleLanguage = subtitleList.get(0).getLanguage();
                        }
                    } else {
                        subtitleLanguage = subtitleList.get(0).getLanguage();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "isAudioOnly:" + isAudioOnly);
        // Text preferences favour subtitle-role tracks in subtitleLanguage and also accept tracks
        // with no declared language; audio and video may adapt across MIME types.
        DefaultTrackSelector.ParametersBuilder parametersBuilder = new DefaultTrackSelector.ParametersBuilder(context)
                .setRendererDisabled(C.TRACK_TYPE_TEXT, playMode == VideoPlayerFactory.PlayMode.LIVE)
                .setSelectUndeterminedTextLanguage(true)
                .setPreferredTextRoleFlags(C.ROLE_FLAG_SUBTITLE)
                .setPreferredTextLanguage(subtitleLanguage)
                .setPreferredAudioLanguage(audioLanguage)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true);

        // Audio-only playback disables video track selection.
        if (isAudioOnly) {
            parametersBuilder.setDisabledTrackTypes(ImmutableSet.of(C.TRACK_TYPE_VIDEO));
        }

        DefaultTrackSelector.Parameters trackSelectionParameters = parametersBuilder.build();
        trackSelector.setParameters(trackSelectionParameters);

        // Each HTTP source created for media gets the headers from setHeaders; the field is read
        // when a source is created, so a later setHeaders applies to sources made afterwards.
        DataSource.Factory userDataStoreSourceFactory = () -> {
            HttpDataSource dataSource = ExoUtil.getHttpDataSourceFactory(context.getApplicationContext()).createDataSource();
            if (this.wideVineStreamHeaders != null) {
                for (Map.Entry<String, String> entry : this.wideVineStreamHeaders.entrySet()) {
                    dataSource.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            return dataSource;
        };
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context.getApplicationContext(), userDataStoreSourceFactory);
        // Online VOD reads straight through the header-aware factory; offline VOD reads through
        // the download module's factory; other modes wrap the header-aware factory with the
        // download cache that preloadAd fills.
        if (playMode != VideoPlayerFactory.PlayMode.VOD || isOffline) {
            if (playMode == VideoPlayerFactory.PlayMode.VOD && isOffline) {
                dataSourceFactory = com.cydara.nexdownload.util.ExoUtil.getDataSourceFactory(context.getApplicationContext());
            } else {
                dataSourceFactory = ExoUtil.buildReadOnlyCacheDataSource(dataSourceFactory
                        , com.cydara.nexdownload.util.ExoUtil.getDownloadCache(context.getApplicationContext()));
            }
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The device ID comes from preferences here, so a value set on the field is replaced by
        // the stored one, or by null when none is stored.
        authDeviceId = sharedPreferences.getString("widevine_device_id", null);
        // Drm session manager
        DefaultMediaSourceFactory mediaSourceFactory;
        // The ads loader provider is installed only with an ad tag, a stored device ID and a
        // device-ID server; the custom DRM session provider only for online playback. Offline
        // sources use the factory's default DRM handling.
        if (!TextUtils.isEmpty(mAdTag) && authDeviceId != null && !TextUtils.isEmpty(deviceIdServer)) {
            if (isOffline) {
                mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                        .setAdsLoaderProvider(this::getAdsLoader)
                        .setAdViewProvider(playerView);
            } else {
                mCustomDrmSessionManagerProvider = new CustomDrmSessionManagerProvider();
                mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                        .setDrmSessionManagerProvider(mCustomDrmSessionManagerProvider)
                        .setAdsLoaderProvider(this::getAdsLoader)
                        .setAdViewProvider(playerView);
            }
        } else if (isOffline) {
            mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        } else {
            mCustomDrmSessionManagerProvider = new CustomDrmSessionManagerProvider();
            mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                    .setDrmSessionManagerProvider(mCustomDrmSessionManagerProvider);
        }

        DefaultLoadControl loadControl = null;
        ExoPlayer.Builder playerBuilder = null;
        // One named device gets the stock DefaultLoadControl without decoder fallback; all others
        // get CustomLoadControl with decoder fallback. Both buffer 50 s minimum and maximum, start
        // playback after 2.5 s and resume after a rebuffer at 5 s, with 64 KiB allocations and no
        // byte target.
        if ("a11_02s".equals(com.google.android.exoplayer2.util.Util.DEVICE)) {
            DefaultAllocator defaultAllocator = new DefaultAllocator(true, 64 * 1024);
            DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
            builder.setAllocator(defaultAllocator);
            builder.setBufferDurationsMs(50000, 50000, 2500, 5000);
            builder.setTargetBufferBytes(C.LENGTH_UNSET);
            builder.setPrioritizeTimeOverSizeThresholds(false);
            loadControl = builder.build();
            playerBuilder = new ExoPlayer.Builder(context,
                    new CustomRenderersFactory(context)
            );
        } else {
            DefaultAllocator defaultAllocator = new DefaultAllocator(true, 64 * 1024);
            CustomLoadControl.Builder builder = new CustomLoadControl.Builder();
            builder.setAllocator(defaultAllocator);
            builder.setBufferDurationsMs(50000, 50000, 2500, 5000);
            builder.setTargetBufferBytes(C.LENGTH_UNSET);
            builder.setPrioritizeTimeOverSizeThresholds(false);
            loadControl = builder.build();
            playerBuilder = new ExoPlayer.Builder(context,
                    new CustomRenderersFactory(context)
                            .setEnableDecoderFallback(true)
            );
        }
        // The 3000 ms release timeout bounds how long release waits for the playback thread.
        player = playerBuilder
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setReleaseTimeoutMs(3000)
                .build();
        // The DRM provider is given this wrapper, not the raw player.
        if (mCustomDrmSessionManagerProvider != null) {
            mCustomDrmSessionManagerProvider.setPlayer(this);
        }

        if (playerView != null) {
            playerView.setPlayer(player);
            // Embedded caption styles and sizes are ignored so the fixed style applies: white text
            // on the resource background colour, a black outline and the default typeface.
            playerView.getSubtitleView().setApplyEmbeddedStyles(false);
            playerView.getSubtitleView().setApplyEmbeddedFontSizes(false);
            playerView.getSubtitleView().setStyle(new CaptionStyleCompat(
                    Color.WHITE,
                    context.getResources().getColor(R.color.subtitle_background),
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    Color.BLACK,
                    null
            ));
            Log.d(TAG, "getFontScale():" + getFontScale());
            // Subtitle size is a fraction of the view height: 0.0533 times a per-mode resource
            // factor times the system caption scale, e.g. factor 1.0 and scale 1.5 give about
            // 0.08.
            TypedValue tv = new TypedValue();
            if (playMode != VideoPlayerFactory.PlayMode.VOD) {
                context.getResources().getValue(R.dimen.live_subtitle_size, tv, true);
            } else {
                context.getResources().getValue(R.dimen.subtitle_size, tv, true);
            }
            float tempSize = tv.getFloat();
            playerView.getSubtitleView().setFractionalTextSize(0.0533f * tempSize * getFontScale());
            // Non-VOD modes lift subtitles by a fraction of the subtitle view's height, which is 0
            // before the view is laid out.
            if (playMode != VideoPlayerFactory.PlayMode.VOD) {
                playerView.getSubtitleView().setPadding(0, 0, 0, subtitlePaddingBottom());
            }
            playerView.setBackgroundColor(Color.BLACK);
        }


        player.addListener(this);
        // Passing true lets the player handle audio focus.
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);

        // Speed falls back to 1.0 while playSpeed is unset.
        PlaybackParameters playbackParameters = new PlaybackParameters((playSpeed > .0f) ? playSpeed : 1.0f);
        player.setPlaybackParameters(playbackParameters);

        Log.d(TAG, "addMediaItem and prepare");
    }

    /**
     * Ads loader provider for the media source factory. Builds one ImaAdsLoader with its listeners
     * the first time and reuses it afterwards, but each call attaches the current player and
     * notifies the ad control and YouboraManager.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {

        ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();

        // The IMA language is language-country from the default locale, e.g. en and US give
        // "en-US"; Chinese with no country is sent as "zh-TW".
        if (Locale.getDefault().getLanguage().equals("zh") && Locale.getDefault().getCountry().equals("")) {
            settings.setLanguage(Locale.getDefault().getLanguage() + "-" + "TW");
        } else {
            settings.setLanguage(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        }

        if (mImaPpid != null) {
            settings.setPpid(mImaPpid);
        }

        Log.d(TAG, "[exoplayer] getAdsLoader: " + mAdsLoader);
        if (mAdsLoader == null) {
            hasPostRoll = false;
            hasMidRoll = false;
            // The builder waits up to 10 s for VAST and for ad media, accepts only MP4 ad media
            // and leaves the skip button unfocused; hasPostRoll and hasMidRoll start fresh with
            // each new loader.
            ImaAdsLoader.Builder adsLoaderBuilder = new ImaAdsLoader.Builder(context.getApplicationContext())
                    .setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                        @Override
                        public void onAdError(AdErrorEvent adErrorEvent) {
                            Log.d(TAG, "onAdError adErrorEvent: " + adErrorEvent);
                            if (adPlayerControl != null) {
                                adPlayerControl.onVideoAdsEventResponse(false, 0, 0, 0, 0d, null);
                            }
                        }
                    })
                    .setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                        @Override
                        public void onAdError(AdErrorEvent adErrorEvent) {
                            // VAST timeouts, empty responses and unknown responses are reported to
                            // the ad control as onVideoAdsError(-1).
                            Log.d(TAG, "onAdError onPlay: " + adErrorEvent.getError().toString());
                            if (adErrorEvent != null && adErrorEvent.getError() != null &&
                                    (adErrorEvent.getError().getErrorCode() == AdError.AdErrorCode.VAST_LOAD_TIMEOUT ||
                                            adErrorEvent.getError().getErrorCode() == AdError.AdErrorCode.VAST_EMPTY_RESPONSE ||
                                            adErrorEvent.getError().getErrorCode() == AdError.AdErrorCode.UNKNOWN_AD_RESPONSE)
                                    && adPlayerControl != null) {
                                adPlayerControl.onVideoAdsError(-1);
                            }
                        }
                    })
                    .setVideoAdPlayerCallback(new VideoAdPlayer.VideoAdPlayerCallback() {
                        @Override
                        public void onPlay(AdMediaInfo adMediaInfo) {
                            // Forwards each ad media URL the IMA SDK asks to play to the ad
                            // control.
                            if (adMediaInfo != null && adPlayerControl != null) {
                                Log.d(TAG, "VideoAdPlayerCallback onPlay: " + adMediaInfo.getUrl());
                                adPlayerControl.playAd(adMediaInfo.getUrl(), -1, null);
                            }
                        }

                        @Override
                        public void onLoaded(AdMediaInfo adMediaInfo) {
                            Log.d(TAG, "VideoAdPlayerCallback onLoaded: " + adMediaInfo.getUrl());
                        }

                        @Override
                        public void onError(AdMediaInfo adMediaInfo) {
                            Log.d(TAG, "VideoAdPlayerCallback onError: " + adMediaInfo.getUrl());
                        }

                        @Override
                        public void onBuffering(AdMediaInfo adMediaInfo) {
                            if (adMediaInfo != null) {
                                Log.d(TAG, "onBuffering : " + adMediaInfo.getUrl());
                            }
                        }

                        @Override
                        public void onPause(AdMediaInfo adMediaInfo) {
                        }

                        @Override
                        public void onResume(AdMediaInfo adMediaInfo) {
                        }

                        @Override
                        public void onEnded(AdMediaInfo adMediaInfo) {
                        }

                        @Override
                        public void onVolumeChanged(AdMediaInfo adMediaInfo, int percentage) {
                        }

                        @Override
                        public void onContentComplete() {
                        }

                        @Override
                        public void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate videoProgressUpdate) {
                        }
                    })
                    .setAdEventListener(new AdEvent.AdEventListener() {
                        @Override
                        public void onAdEvent(AdEvent adEvent) {
                            Log.d(TAG, "[exoplayer] Event: " + adEvent.getType());
                            switch (adEvent.getType()) {
                                // Before an ad break: speed back to 1.0, report fetch success, and
                                // for live disable the first text renderer and clear its overrides
                                // so no subtitles show during the break.
                                case CONTENT_PAUSE_REQUESTED:
                                    if (player != null && player.getPlaybackParameters() != null &&
                                            player.getPlaybackParameters().speed != 1.0f) {
                                        PlaybackParameters playbackParameters = new PlaybackParameters(1.0f);
                                        player.setPlaybackParameters(playbackParameters);
                                    }
                                    if (adPlayerControl != null) {
                                        adPlayerControl.onVideoAdFetchSuccess();
                                    }
                                    if (playMode == VideoPlayerFactory.PlayMode.LIVE && trackSelector != null) {
                                        for (int i = 0; i < player.getRendererCount(); i++) {
                                            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                                                DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
                                                parameters.setRendererDisabled(i, true);
                                                parameters.clearSelectionOverrides(i);
                                                trackSelector.setParameters(parameters);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case STARTED:
                                    if (adPlayerControl != null) {
                                        adPlayerControl.onVideoAdClickThrough(adEvent);
                                    }
                                    break;
                                // After the break: restore the user's speed, re-enable controls,
                                // settle the audio language as on the first READY and re-apply
                                // subtitles, which for live turns the text renderer disabled above
                                // back on. It then reports onVideoAdFetchFailure with ADS_NORMRL
                                // and onPrepared.
                                case CONTENT_RESUME_REQUESTED:
                                    if (player != null && player.getPlaybackParameters() != null &&
                                            player.getPlaybackParameters().speed != playSpeed) {
                                        PlaybackParameters playbackParameters = new PlaybackParameters((playSpeed > .0f) ? playSpeed : 1.0f);
                                        player.setPlaybackParameters(playbackParameters);
                                    }
                                    enableController();
                                    if (audioLanguage == null ||
                                            (!TextUtils.isEmpty(audioLanguage) && currentAudioFormat != null && !audioLanguage.equals(currentAudioFormat.language))) {
                                        if (playMode == VideoPlayerFactory.PlayMode.LIVE) {
                                            if (availableAudioTracks != null) {
                                                for (Format trackFormat : availableAudioTracks) {
                                                    if (trackFormat != null) {
                                                        Log.d(TAG, "availableAudioTracks:" + trackFormat.language);
                                                        setAudioLanguage(trackFormat.language);
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (currentAudioFormat != null) {
                                                audioLanguage = currentAudioFormat.language;
                                            }
                                        }
                                    }
                                    if (playMode == VideoPlayerFactory.PlayMode.LIVE) {
                                        if (!TextUtils.isEmpty(subtitleLanguage) &&
                                                subtitleLanguage.equals("off")) {
                                            applyTrackSelection(C.TRACK_TYPE_TEXT, "off", true, true);
                                        } else {
                                            applyTrackSelection(C.TRACK_TYPE_TEXT, subtitleLanguage, true, false);
                                        }
                                    } else {
                                        if (!TextUtils.isEmpty(subtitleLanguage) &&
                                                subtitleLanguage.equals("off")) {
                                            applyTrackSelection(C.TRACK_TYPE_TEXT, "off", true, true);
                                        }
                                    }
                                    hideController();
                                    isPreparing = false;
                                    if (player != null) {
                                        player.setPlayWhenReady(true);
                                    }
                                    if (adPlayerControl != null) {
                                        adPlayerControl.onVideoAdFetchFailure(TVBMobileVideoAdAgent.TVBAdError.ADS_NORMRL);
                                    }
                                    if (mOnMediaPlayerListener != null) {
                                        mOnMediaPlayerListener.onPrepared(ExoAdaptivePlayer.this);
                                    }
                                    break;
                                case LOADED:
                                    // Ad-free entries suppress pods: "pr" discards the pre-roll
                                    // (pod 0), "mr" any mid-roll (pod above 0), and "postroll"
                                    // (pod -1) releases the whole loader. Each returns from the
                                    // listener before the flags below are touched.
                                    if (adEvent != null && adEvent.getAd() != null && adEvent.getAd().getAdPodInfo() != null) {
                                        Log.d(TAG, "getPodIndex():" + adEvent.getAd().getAdPodInfo().getPodIndex());
                                        if (adEvent.getAd().getAdPodInfo().getPodIndex() == 0 && mAdsFree != null && Arrays.asList(mAdsFree).contains("pr")) {
                                            Log.d(TAG, "adsFree pr");
                                            if (mAdsLoader != null) {
                                                mAdsLoader.discardAdBreak();
                                                return;
                                            }
                                        } else if (adEvent.getAd().getAdPodInfo().getPodIndex() > 0 && mAdsFree != null && Arrays.asList(mAdsFree).contains("mr")) {
                                            Log.d(TAG, "adsFree mr");
                                            if (mAdsLoader != null) {
                                                mAdsLoader.discardAdBreak();
                                                return;
                                            }
                                        } else if (adEvent.getAd().getAdPodInfo().getPodIndex() == -1 && mAdsFree != null && Arrays.asList(mAdsFree).contains("postroll")) {
                                            Log.d(TAG, "adsFree postroll");
                                            if (mAdsLoader != null) {
                                                // With the loader released and cleared, the next
                                                // provider call builds a new one.
                                                mAdsLoader.release();
                                                mAdsLoader = null;
                                                return;
                                            }
                                        }
                                    }
                                    try {
                                        // Pod -1 is IMA's post-roll index; the flags are kept for
                                        // non-live playback only, and missing pod info is caught.
                                        if (playMode != VideoPlayerFactory.PlayMode.LIVE) {
                                            if (adEvent.getAd().getAdPodInfo().getPodIndex() == -1) {
                                                hasPostRoll = true;
                                                hasMidRoll = false;
                                            } else if (adEvent.getAd().getAdPodInfo().getPodIndex() > 0) {
                                                hasMidRoll = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case SKIPPABLE_STATE_CHANGED:
                                    if (adPlayerControl != null) {
                                        adPlayerControl.onVideoAdsSkip();
                                    }
                                    break;
                                case COMPLETED:
                                    if (adPlayerControl != null) {
                                        adPlayerControl.stopAd();
                                    }
                                    break;
                                case ALL_ADS_COMPLETED:
                                    if (adPlayerControl != null) {
                                        adPlayerControl.onFinishedVideoAd();
                                    }
                                    break;
                                case LOG:
                                    if (adEvent.getAdData() != null) {
                                        Log.d(TAG, "LOG: " + adEvent.getAdData().toString());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .setFocusSkipButtonWhenAvailable(false)
                    .setMediaLoadTimeoutMs(10 * 1000)
                    .setVastLoadTimeoutMs(10 * 1000)
                    .setImaSdkSettings(settings)
                    .setAdMediaMimeTypes(Arrays.asList(MimeTypes.VIDEO_MP4));
            // When isPlayedPreRoll is set, ad breaks before the start position are not played.
            if (isPlayedPreRoll) {
                adsLoaderBuilder.setPlayAdBeforeStartPosition(false);
            }
            mAdsLoader = adsLoaderBuilder.build();
        }
        // The loader must know the player before use; this runs on every call, so a reused loader
        // follows the newest player.
        mAdsLoader.setSupportedContentTypes(C.TYPE_OTHER);
        mAdsLoader.setPlayer(player);
        if (adPlayerControl != null) {
            // Each provider call is reported to the ad control as an ad request.
            adPlayerControl.onVideoAdsDataSendingRequest();
        }
        if (mAdsLoader != null) {
            YouboraManager.getInstance(context).updateIMA(mAdsLoader.getAdsLoader());
        }
        return mAdsLoader;
    }

    /**
     * Padding is the subtitle view height times a resource fraction, e.g. 1000 px × 0.05 = 50 px.
     */
    private int subtitlePaddingBottom() {
        TypedValue tv = new TypedValue();
        context.getResources().getValue(R.dimen.subtitle_padding_bottom, tv, true);
        float percentile = tv.getFloat();
        return (int) (playerView.getSubtitleView().getHeight() * percentile);
    }

    /**
     * Uses the user's system caption font scale on API 19 and above, 1 below that.
     */
    private float getFontScale() {
        if (com.google.android.exoplayer2.util.Util.SDK_INT >= 19) {
            return getUserCaptionFontScaleV19();
        }
        return 1;
    }

    @RequiresApi(19)
    private float getUserCaptionFontScaleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    /**
     * A track counts as selected only when the selection belongs to that exact group instance and
     * contains the index.
     */
    private static boolean isTrackSelected(TrackSelection trackSelection, TrackGroup group, int index) {
        return trackSelection != null && trackSelection.getTrackGroup() == group &&
                trackSelection.indexOf(index) != C.INDEX_UNSET;
    }

    private void applyTrackSelection(int trackType, String language) {
        applyTrackSelection(trackType, language, false, false);
    }

    /**
     * Edits the selector for the first renderer of the given type: selects the first track whose
     * language matches as given or normalised, or clears any override when none matches. With
     * override false the renderer's enabled state is kept; with true it is set from disable. An
     * exception, such as no mapped track info before tracks are known, is printed and leaves the
     * parameters unchanged.
     */
    private void applyTrackSelection(int trackType, String language, boolean override, boolean disable) {
        try {
            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRendererType(i) == trackType) {
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector == null ? null :
                            trackSelector.getCurrentMappedTrackInfo();
                    TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                    boolean rendererDisabled = trackSelector.getParameters().getRendererDisabled(i);
                    DefaultTrackSelector.SelectionOverride selectOverride = null;
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                            Format trackFormat = trackGroup.getFormat(trackIndex);
                            Log.d(TAG, "[exoplayer] applyTrackSelection trackFormat: " + trackFormat.language + " selected: " + language);
                            if (trackFormat.language.equals(language) || trackFormat.language.equals(com.google.android.exoplayer2.util.Util.normalizeLanguageCode(language))) {
                                selectOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
                                break;
                            }
                        }
                        if (selectOverride != null) {
                            break;
                        }
                    }

                    DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
                    parametersBuilder.setRendererDisabled(i, !override ? rendererDisabled : disable);
                    if (selectOverride != null) {
                        parametersBuilder.setSelectionOverride(i, trackGroups, selectOverride);
                    } else {
                        parametersBuilder.clearSelectionOverrides(i);
                    }
                    trackSelector.setParameters(parametersBuilder);

                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The standard controller is preferred over the STB one, and the time-shift controller is
     * handled as well; disableController, enableController and toggleControllerPlayPause follow
     * the same pattern.
     */
    private void hideController() {
        if (playerController != null) {
            playerController.hide();
        } else if (stbPlayerUIController != null) {
            stbPlayerUIController.hide();
        }
        if (timeShiftPlayerUIController != null) {
            timeShiftPlayerUIController.hide();
        }
    }

    public void disableController() {
        if (playerController != null) {
            playerController.disableUI();
        } else if (stbPlayerUIController != null) {
            stbPlayerUIController.disableUI();
        }
        if (timeShiftPlayerUIController != null) {
            timeShiftPlayerUIController.disableUI();
        }
    }

    private void enableController() {
        if (playerController != null) {
            playerController.enableUI();
        } else if (stbPlayerUIController != null) {
            stbPlayerUIController.enableUI();
        }
        if (timeShiftPlayerUIController != null) {
            timeShiftPlayerUIController.enableUI();
        }
    }

    private void toggleControllerPlayPause() {
        if (playerController != null) {
            playerController.updatePausePlay();
        } else if (stbPlayerUIController != null) {
            stbPlayerUIController.updatePausePlay();
        }
        if (timeShiftPlayerUIController != null) {
            timeShiftPlayerUIController.updatePausePlay();
        }
    }

    /**
     * Clears everything posted to the shared static handler, then releases the ads loader before
     * the player and empties the overlay frame. Since mHandler is static, this also drops posts
     * queued by other instances.
     */
    private void releasePlayer(boolean release) {
        Log.d(TAG, "releasePlayer");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mAdsLoader != null && mAdsLoader != null) {
            Log.d(TAG, "releasePlayer AdsLoader.release");
            mAdsLoader.release();
            mAdsLoader = null;
        }
        if (player != null) {
            Log.d(TAG, "releasePlayer player.release");
            player.release();
            player = null;
        }
        try {
            if (playerView != null) {
                playerView.getOverlayFrameLayout().removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches this wrapper from the DRM provider; the next online initializePlayer creates a new
     * provider.
     */
    public void releaseDrmSessionManagerProvider() {
        if (mCustomDrmSessionManagerProvider != null) {
            mCustomDrmSessionManagerProvider.setPlayer(null);
            mCustomDrmSessionManagerProvider = null;
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Log.d(TAG, "onMetadata [");
        printMetadata(metadata, "  ");
        Log.d(TAG, "]");
    }

    /**
     * Logs only SCTE-35 splice commands, by class name; other metadata entries are ignored.
     */
    private void printMetadata(Metadata metadata, String prefix) {
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof SpliceCommand) {
                String command =
                        String.format("SCTE-35 splice command: type=%s.", entry.getClass().getSimpleName());
                Log.d(TAG, prefix + command);
            }
        }
    }

    @Override
    public void setVideoAudioText(String audio, String text) {
        this.setAudioLanguage(audio);
        this.setSubtitleLanguage(text);
    }

    /**
     * Falls back to the player's current audio format until onTracksChanged has recorded one.
     */
    @Override
    public String getCurrentAudioLanguage() {
        if (player == null) {
            return null;
        }
        if (currentAudioFormat == null) {
            currentAudioFormat = player.getAudioFormat();
        }
        if (currentAudioFormat == null) {
            return null;
        }
        return currentAudioFormat.language;
    }

    /**
     * Returns null until a text track has been seen selected, even when subtitles are set to
     * "off"; after that "off" takes precedence over the last selected track's language.
     */
    @Override
    public String getCurrentSubtitleLanguage() {
        if (currentSubtitleFormat == null) {
            return null;
        }
        if ("off".equals(subtitleLanguage)) {
            return subtitleLanguage;
        }
        return currentSubtitleFormat.language;
    }

    /**
     * Lists the languages of audio tracks the device can handle, as recorded by the last
     * onTracksChanged; entries can be null or repeated.
     */
    @Override
    public List<String> getAudioLanguage() {
        ArrayList<String> languages = new ArrayList<>();
        if (this.availableAudioTracks != null) {
            for (Format format : this.availableAudioTracks) {
                languages.add(format.language);
            }
        }
        return languages;
    }

    @Override
    public List<String> getSubtitleLanguage() {
        ArrayList<String> languages = new ArrayList<>();
        if (this.availableSubtitleTracks != null) {
            for (Format format : this.availableSubtitleTracks) {
                languages.add(format.language);
            }
        }
        return languages;
    }

    /**
     * Keeps the renderer's enabled state and changes only the selected track; YouboraManager is
     * told even with no player, and the stored value feeds the next initializePlayer.
     */
    @Override
    public void setAudioLanguage(String audioLanguage) {
        Log.d(TAG, "setAudioLanguage:" + audioLanguage);
        this.audioLanguage = audioLanguage;
        if (player != null) {
            applyTrackSelection(C.TRACK_TYPE_AUDIO, audioLanguage);
        }
        YouboraManager.getInstance(context).updateAudioLanguage(audioLanguage);
    }

    /**
     * Any value other than "off" enables the text renderer as it selects the track.
     */
    @Override
    public void setSubtitleLanguage(String subtitleLanguage) {
        Log.d(TAG, "setSubtitleLanguage:" + subtitleLanguage);
        this.subtitleLanguage = subtitleLanguage;
        if (player != null) {
            if (!TextUtils.isEmpty(subtitleLanguage) &&
                    subtitleLanguage.equals("off")) {
                applyTrackSelection(C.TRACK_TYPE_TEXT, "off", true, true);
            } else {
                applyTrackSelection(C.TRACK_TYPE_TEXT, subtitleLanguage, true, false);
            }
        }
    }

    /**
     * PlaybackParameters rejects a speed of zero or less, so callers must pass a positive value;
     * the speed is applied at once and kept for new players and after ad breaks.
     */
    @Override
    public void setPlaySpeed(float speed) {
        this.playSpeed = speed;
        PlaybackParameters playbackParameters = new PlaybackParameters(this.playSpeed);
        if (player != null) {
            player.setPlaybackParameters(playbackParameters);
        }
    }

    @Override
    public float getPlaySpeed() {
        return this.playSpeed;
    }

    @Override
    public void setPlayMode(VideoPlayerFactory.PlayMode playMode) {
        super.setPlayMode(playMode);
        this.playMode = playMode;
    }

    /**
     * Estimates the wall-clock time at the playhead as program time minus duration plus position,
     * e.g. publish time 10,000,000, duration 7,200,000 and position 7,000,000 give 9,800,000 ms; 0
     * without a player.
     */
    @Override
    public long getCurrentDateTime() {
        if (timelinePeriodHolder == null) {
            timelinePeriodHolder = new Timeline.Period();
        }
        if (player != null) {
            long currentPosition = player.getCurrentPosition();
            long periodStartPosition = 0;
            Timeline timeline =  player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                timeline.getPeriod(player.getCurrentPeriodIndex(), timelinePeriodHolder);
                periodStartPosition =  timelinePeriodHolder.getPositionInWindowMs();
            }
            return (getProgramTime() - player.getDuration()) + player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void setHeaders(HashMap<String, String> header) {
        wideVineStreamHeaders = header;
    }

    @Override
    public void setWideVineKeyHeaders(HashMap<String, String> wideVineKeyHeaders) {
        this.wideVineKeyHeaders = wideVineKeyHeaders;
    }

    /**
     * Records the selected audio and text formats and, per renderer type, the tracks the device
     * can handle. A renderer with no track groups keeps its previous list.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d(TAG, "onTracksChanged");
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        if (mappedTrackInfo != null) {
            int rendererCount = mappedTrackInfo.getRendererCount();
            for (int rendererIndex = 0; rendererIndex < rendererCount; rendererIndex++) {
                int rendererType = player.getRendererType(rendererIndex);
                TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                TrackSelection trackSelection = trackSelections.get(rendererIndex);
                ArrayList<Format> tracks = new ArrayList<>();
                if (rendererTrackGroups.length > 0) {
                    for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
                        TrackGroup trackGroup = rendererTrackGroups.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                            Format trackFormat = trackGroup.getFormat(trackIndex);
                            // The selected text track updates currentSubtitleFormat and the
                            // selected audio track currentAudioFormat; each non-empty language is
                            // reported to YouboraManager.
                            if (isTrackSelected(trackSelection, trackGroup, trackIndex)) {
                                if (rendererType == C.TRACK_TYPE_TEXT) {
                                    currentSubtitleFormat = trackFormat;
                                    if (currentSubtitleFormat != null && !TextUtils.isEmpty(currentSubtitleFormat.language)) {
                                        YouboraManager.getInstance(context).updateSubtitleLanguage(currentSubtitleFormat.language);
                                    }
                                } else if (rendererType == C.TRACK_TYPE_AUDIO) {
                                    currentAudioFormat = trackFormat;
                                    if (currentAudioFormat != null && !TextUtils.isEmpty(currentAudioFormat.language)) {
                                        YouboraManager.getInstance(context).updateAudioLanguage(currentAudioFormat.language);
                                    }
                                }
                            }
                            // Only tracks the renderer reports as FORMAT_HANDLED enter the lists
                            // behind getAudioLanguage and getSubtitleLanguage.
                            if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) ==
                                    C.FORMAT_HANDLED) {

                                Format.toLogString(trackGroup.getFormat(trackIndex));
                                tracks.add(trackFormat);
                            }
                        }
                    }

                    switch (rendererType) {
                        case C.TRACK_TYPE_VIDEO:
                            availableVideoTracks = tracks;
                            break;
                        case C.TRACK_TYPE_AUDIO:
                            availableAudioTracks = tracks;
                            break;
                        case C.TRACK_TYPE_TEXT:
                            availableSubtitleTracks = tracks;
                            break;
                    }
                }
            }
        }
    }

    /**
     * True for IMA ads within content and for queued ad items, whose IDs contain "Ads".
     */
    public boolean isAdPlaying() {
        if (player == null) {
            return false;
        }
        boolean playingAds = false;
        if (player.getCurrentMediaItem() != null && player.getCurrentMediaItem().mediaId.contains("Ads")) {
            playingAds = true;
        }
        return player.isPlayingAd() || playingAds;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.playWhenReady = autoPlay;
    }

    /**
     * Null stores a fixed default on the field only, which lasts until initializePlayer reloads
     * the field from preferences. A non-empty ID is saved with the current time under
     * "widevine_device_id" and "last_time_for_get_device_id"; commit writes synchronously.
     */
    public void setAuthDeviceId(String authDeviceId) {
        if (authDeviceId == null) {
            this.authDeviceId = "0123456789";
        } else {
            this.authDeviceId = authDeviceId;
        }
        Log.d(TAG, "authDeviceId:" + authDeviceId);
        if (!TextUtils.isEmpty(authDeviceId)) {
            SharedPreferences mySharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            Long lastTimeForGetDeviceId = System.currentTimeMillis();
            editor.putString("widevine_device_id", authDeviceId);
            editor.putLong("last_time_for_get_device_id", lastTimeForGetDeviceId);
            editor.commit();
        }
    }

    /**
     * Order matters: playing, then paused for READY without intent, then completed, then a
     * non-playing IMA ad counts as paused; otherwise the base class's recorded state, such as
     * PREPARING or ERROR.
     */
    @Override
    public AdaptivePlayer.VideoState getState() {
        if (player == null) {
            return VideoState.IDLE;
        }
        if (player.isPlaying()) {
            return VideoState.PLAYING;
        }
        if (player.getPlaybackState() == Player.STATE_READY && !player.getPlayWhenReady()) {
            return VideoState.PAUSED;
        }
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            return VideoState.PLAYBACK_COMPLETED;
        }
        if (player.isPlayingAd()) {
            return VideoState.PAUSED;
        }
        return super.getState();
    }

    public void setAdPlayerControl(AdPlayerControl adPlayerControl) {
        this.adPlayerControl = adPlayerControl;
    }

    public int getPlayerState() {
        return this.playerState;
    }

    /**
     * Replaces the wake lock with one of the given level plus ON_AFTER_RELEASE, keeping it held if
     * the old one was. It is not reference-counted, so one release undoes any number of acquires.
     */
    @SuppressLint("InvalidWakeLockTag")
    public void setWakeMode(Context context, int mode) {
        boolean wasHeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                wasHeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, ExoAdaptivePlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (wasHeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * Acquires or releases only on an actual change, so repeated calls with the same value do
     * nothing.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                Log.e(TAG, "wake lock acquire media player");
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                Log.e(TAG, "wake lock release media player");
                mWakeLock.release();
            }
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Log.d(TAG, "onMediaItemTransition:" + mediaItem + " reason:" + reason);
    }

    /**
     * Values are PlayerView resize modes; nothing is stored while no view is set.
     */
    public void setPlayerOutputPosition(int scaleMode) {
        if (playerView != null) {
            Log.d(TAG, "setPlayerOutputPosition: " + scaleMode);
            mScaleMode = scaleMode;
            playerView.setResizeMode(scaleMode);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (videoSize != null) {
            Log.d(TAG, "onVideoSizeChanged width:" + videoSize.width + " height:" + videoSize.height);
        }
    }

    /**
     * Centres the rendered surface in the view and reports its offset, e.g. view 1920×1080 with
     * surface 1440×1080 gives x 240, y 0. The ad manager gets offsets floored at 0, the
     * interactive controller the raw values. It is posted to the static handler, so releasePlayer
     * drops it while still pending.
     */
    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Log.d(TAG, "onSurfaceSizeChanged width:" + width + " height:" + height);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playerView != null) {
                    int y = (playerView.getHeight() - height) / 2;
                    int x = (playerView.getWidth() - width) / 2;
                    TVBAdManager.getInstance(context).setOutputPos((x > 0) ? x : 0, (y > 0) ? y : 0, width, height);
                    if (interactiveLiveUIController != null) {
                        interactiveLiveUIController.setOutputPos(x, y, width, height);
                    }
                }
            }
        });
        if (mOnMediaPlayerListener != null) {
            mOnMediaPlayerListener.onSizeChanged();
        }
    }

    public void setInteractiveLiveController(InteractiveLiveUIController interactiveLiveUIController) {
        this.interactiveLiveUIController = interactiveLiveUIController;
    }

    /**
     * The base class keeps the requested level while the player receives 0 when muted, e.g.
     * setVolume(0.5) while muted stores 0.5 but plays silent.
     */
    @Override
    public void setVolume(float v) {
        super.setVolume(v);
        Log.d(TAG, "setVolume: " + v);
        if (player != null) {
            player.setVolume(isMute ? 0 : v);
        }
    }

    /**
     * Read only when a new ads loader is built; an existing loader keeps its setting.
     */
    public void isPlayedPreRoll(boolean isPlayedPreRoll) {
        this.isPlayedPreRoll = isPlayedPreRoll;
    }

    /**
     * Takes effect on the next initializePlayer.
     */
    public void setAudioOnly(boolean isAudioOnly) {
        this.isAudioOnly = isAudioOnly;
    }

    @Override
    public String getUniqueID() {
        return null;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void setSoftWare(boolean software) {
    }

    @Override
    public void setStoreFrontType(String type) {
    }

    @Override
    public void setUserToken(String token) {
    }

    @Override
    public void start(boolean offline) {
    }

    @Override
    public void toggleVMXEnv(String env) {
    }

    private boolean isPlayedPreRoll = false;
    /**
     * Static, so it is shared by all instances and uses the looper of the thread that loads the
     * class; every releasePlayer clears it.
     */
    public static final Handler mHandler = new Handler();
}
