package com.cydara.media.enums;

import com.cydara.media.fragment.BaseVideoPlayerFragment;

/** The in-stream ad tracking a player fragment reports to the host's tracking controller. */
public enum VideoPlayerTrackingType implements BaseVideoPlayerFragment.TrackingType {
    IN_STREAM_ADS_DATA_REQUEST, IN_STREAM_ADS_DATA_RESPONSE, IN_STREAM_ADS_EVENT_RESPONSE
}
