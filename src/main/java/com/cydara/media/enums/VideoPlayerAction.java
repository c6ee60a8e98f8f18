/*
 * Defines a fixed set of player events, grouped by feature, as constants of an enum that
 * implements the PlayerAction interface nested in BaseVideoPlayerFragment, so each one can be
 * passed wherever that interface type is accepted. The enum declares no fields or methods of its
 * own and has only what Java gives every enum: name(), ordinal(), valueOf() and values().
 */
package com.cydara.media.enums;

import com.cydara.media.fragment.BaseVideoPlayerFragment;

/***
 * Include all video player related action interface
 */
public enum VideoPlayerAction implements BaseVideoPlayerFragment.PlayerAction {
    /**
     * User action on the player
     */
    PLAY_BUTTON_CLICKED,
    /**
     * ordinal() follows declaration order, so inserting or moving a constant anywhere shifts the
     * ordinal of every constant after it.
     */
    PAUSE_BUTTON_CLICKED,
    FULL_SCREEN_BUTTON_CLICKED,
    CLOSE_BUTTON_CLICKED,
    SETTING_BUTTON_CLICKED,
    SETTING_DONE_BUTTON_CLICKED,
    INTERACTIVE_LIVE_BUTTON_CLICKED,
    INTERACTIVE_LIVE_DONE_BUTTON_CLICKED,
    INTERACTIVE_LIVE_ITEM_CLICKED,
    CHAPTER_MARK_BUTTON_CLICKED,
    CHAPTER_MARK_DONE_BUTTON_CLICKED,
    CHAPTER_MARK_ITEM_CLICKED,
    SHARE_BUTTON_CLICKED,
    NEXT_EPISODE_BUTTON_CLICKED,
    LEARN_MORE_BUTTON_CLICKED,
    VR_MODE,
    /**
     * name() and valueOf() use the exact spelling declared here, so renaming a constant changes
     * the string it yields and makes lookups by the old string throw IllegalArgumentException.
     */
    SEEKBAR_MOVMENT_DETECTED,
    SEEKBAR_FORWARD_DETECTED,
    SEEKBAR_BACKWARD_DETECTED,
    SEEKBAR_STAY_DETECTED,
    /**
     * Like every constant here, SEEK_FROM and SEEK_TO hold no position value, since the enum has
     * no fields.
     */
    SEEK_FROM,
    SEEK_TO,
    DRAG_SEEK_MOVMENT_DETECTED,
    DRAG_SEEK_FORWARD_DETECTED,
    DRAG_SEEK_BACKWARD_DETECTED,
    DRAG_SEEK_STAY_DETECTED,
    SCREEN_ROTATE_PORTRAIT_DETECTED,
    SCREEN_ROTATE_LANDSCAPE_DETECTED,
    SHOW_VIDEO_CHANNEL_SELECTION,
    SHOW_SUBTITLE_SELECTION,
    SHOW_QUALITY_SELECTION,

    /**
     * Heartbeat Api
     */
    HEART_BEAT_KICK_OUT,
    HEART_BEAT_USAGE_EXCEED_LIMIT,

    /**
     * Time shift
     */
    TIME_SHIFT_SEEKBAR_MOVMENT_DETECTED,
    TIME_SHIFT_SEEKBAR_FORWARD_DETECTED,
    TIME_SHIFT_SEEKBAR_BACKWARD_DETECTED,
    TIME_SHIFT_SEEKBAR_STAY_DETECTED,
    TIME_SHIFT_EXCEEDTIMESHIFTBOUNDARY,


    /**
     * MPS
     */
    MPS_PREVIEW_STARTED,
    MPS_PREVIEW_STOPPED,


    /**
     * U Shape
     */
    USHAPE_START_LOAD,
    USHAPE_LOADED,
    USHAPE_SHOW,
    USHAPE_HIDE,
    USHAPE_CLICK,


    /**
     * QR Code
     */
    QRCODE_LANDING,
    QRCODE_SHOW,
    QRCODE_SMS_SHOW,
    QRCODE_SMS_SEND,
    QRCODE_HIDE,
    QRCODE_EXCEED,
    QRCODE_FROM_REMOTE,

    /**
     * OCB
     */
    OCB_LANDING,
    OCB_SHOW,
    OCB_HIDE,
    OCB_SMS_SHOW,
    OCB_SMS_HIDE,
    OCB_SMS_SEND,
    OCB_SMS_SEND_SUCCESS,
    OCB_SMS_SEND_FAIL,
    OCB_REMOTE_SEND_SUCCESS,
    OCB_REMOTE_SEND_FAIL,

    /**
     * UniLink
     */

    UNILINK_CLICK,

    /**
     * TComm
     */
    TCOMM_SHOW,
    TCOMM_HIDE,

    /**
     * Advisory Slate
     */
    ADVISORY_SLATE_SHOW,
    ADVISORY_SLATE_HIDE,

    /**
     * Fling gestures
     */
    FLING_UP,
    FLING_DOWN,

    /**
     * Ad skip ui
     */
    SHOW_ADS_SKIP_UI,
    ADS_SKIP,
    BANNER_AD_SKIP,

    /**
     * Reach report
     */
    REACH_REPORT_INSTREAM_ADS,
    REACH_REPORT_SHAPE,

    /**
     * Show EPG
     */
    SHOW_EPG,

    /**
     * Video Player Touch
     */
    VIDEO_PLAYER_TOUCH,

    /**
     * KeyUp
     */
    KEY_UP_START_LOAD,
    KEY_UP_SHOW,
    KEY_UP_HIDE,

    /**
     * Quality/Audio/Subtitle Change
     */
    CHANGE_QUALITY,
    CHANGE_AUDIO,
    CHANGE_SUBTITLE,

    /**
     *
     * Player UI Controller
     */
    PLAYER_UI_CONTROLLER_SHOW,
    PLAYER_UI_CONTROLLER_HIDE,

    /*
    * Instream ADS
    * */
    INSTREAM_ADS_RESPONSE,
    /**
     * The trailing comma after the last constant is legal Java, and no semicolon is needed because
     * no members follow the constants.
     */
    INSTREAM_ADS_REQUEST,
}
