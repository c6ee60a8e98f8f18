/*
 * Defines the integer codes that download work returns and passes to error callbacks, with
 * ERROR_NO_ERROR marking success.
 */
package com.cydara.nexdownload;

public class DownloadError {

    public static int ERROR_CREATE_FILE_FAIL = 300163;

    public static int ERROR_FETCH_FILE_LENGTH_FAIL = 300162;

    public static int ERROR_IO = 300165;

    /**
     * SubtitleDownloadTask returns ERROR_NETWORK_TIME_OUT for an InterruptedIOException and
     * ERROR_IO for other I/O failures.
     */
    public static int ERROR_NETWORK_TIME_OUT = 300164;

    public static int ERROR_DOWNLOAD_SERVICE_DEATH = 12000;

    /**
     * Returned before any request is made when NetworkUtils reports no connection.
     */
    public static int ERROR_NETWORK_NOT_AVAILABLE = 12102;

    /**
     * DownloadRequest Error
     */

    public static final int ERROR_NO_ERROR = 0x0;

    /**
     * RECEIVED_DOWNLOAD_FAILED_EVENT and STREAMING_ERROR_DOWNLOAD_FAILED share the value 12011, so
     * a comparison by value cannot tell them apart.
     */
    public static final int RECEIVED_DOWNLOAD_FAILED_EVENT = 12011;

    public static final int STREAMING_ERROR_DOWNLOAD_FAILED = 12011;

    public static final int STREAMING_ERROR_DRM_ERROR = 12021;

    public static final int STREAMING_ERROR_MPS_ERROR = 12022;

    public static final int CODEC_NOT_SUPPORT = 0x00002EE4;

    public static final int NEXSTREAM_ERROR_GENERAL = 12010;

    public static final int NEXSTREAM_ERROR_CONTENT = 120011;

    public static final int NEXSTREAM_ERROR_INTERNAL = 120012;

    public static final int NEXSTREAM_ERROR_AUTH = 120013;

    public static final int NEXSTREAM_ERROR_NETWORK = 120014;

    public static final int NEXSTREAM_ERROR_SYSTEM = 120015;

    /**
     * NEXSTREAM_ERROR_API and INITIALIZATION_ERROR_NATIVE also share one value and are
     * indistinguishable when compared.
     */
    public static final int NEXSTREAM_ERROR_API = 0x00002EE3;

    public static final int INITIALIZATION_ERROR_NATIVE = 0x00002EE3;

    public static final int UNKNOWN_PLAYER_ERROR = 12101;

    public static final int ERROR_OPEN_SRC_DOWNLOAD_FAIL = 0X00002EEB;

    public static int FAIL_DOWNLOAD_AD_ERROR = 12120;

    public static int FAIL_DOWNLOAD_IMAGE_ERROR = 12121;

    public static int FAIL_DOWNLOAD_TTML_ERROR = 12122;

    public static int FAIL_BATTERY_LEVEL = 12301;

    public static int FAIL_STORAGE = 12302;

}
