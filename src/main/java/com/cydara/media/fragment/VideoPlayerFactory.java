package com.cydara.media.fragment;

import android.os.Bundle;

/**
 * Picks and sets up the player fragment for the device and DRM type; the host gets its player
 * screen from getPlayerInstance.
 */
public class VideoPlayerFactory {

    public enum DeviceType { MOBILE, TABLET, STB }

    public enum DrmType { PLAIN, WIDEVINE, VMX, MPS }

    public enum QualityType { QUALITY_1080P }

    public enum PlayMode { LIVE, VOD }

    private static DeviceType deviceType;

    public static void init(DeviceType type) {
        deviceType = type;
    }

    public static DeviceType getDeviceType() {
        return deviceType;
    }

    public static String getDrmTypeString(DrmType type) {
        return type == null ? DrmType.PLAIN.name() : type.name();
    }

    /**
     * The fragment that plays args: the current one when it can (it takes the new arguments), else
     * a new one. The MediaPlayer-based fragment plays every DRM type handed here; the two flags
     * are kept for the host's call.
     */
    public static BaseVideoPlayerFragment getPlayerInstance(BaseVideoPlayerFragment current, boolean isOffline, DrmType drmType,
                                                            QualityType qualityType, boolean isLiveAd, Bundle args,
                                                            BaseVideoPlayerFragment.TvbPlayerLifeCycleListener lifeCycleListener,
                                                            BaseVideoPlayerFragment.TvbPlayerTrackingController trackingController) {
        if (drmType != null) {
            args.putSerializable("drm_type", drmType);
        }
        if (current instanceof NativePlayerFragment && current.isAdded()) {
            current.setListener(lifeCycleListener, trackingController);
            current.updateVideo(args);
            return current;
        }
        NativePlayerFragment fragment = NativePlayerFragment.newInstance(lifeCycleListener, trackingController);
        fragment.setArguments(args);
        return fragment;
    }
}
