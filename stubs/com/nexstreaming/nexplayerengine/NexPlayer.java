/*
 * Runs the HEAD check, the transfer and the stop notice each on a new thread named NexPlayer, with
 * the volatile mState gating the calls between them. init needs a ready factory, and open needs
 * init, store mode and a folder from TVBHTTPStoreDataManager. start needs both the stopped state
 * and content info that only a successful HEAD fills in, so a start before command 257 reports
 * success is refused. A failed open leaves the player stopped, so close() must come before the
 * next open().
 */
package com.nexstreaming.nexplayerengine;

import android.content.Context;

import com.nexstreaming.httpretrievestoresample.TVBHTTPStoreDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the NexPlayer SDK's player (a vendor library with a native engine that can't be
 * had), with only what the download library's NexDownloader calls: its store-stream mode for a
 * plain media file over HTTP. open() checks the source (async command 257), start() stores the
 * file into the folder that TVBHTTPStoreDataManager gave this player, resuming a partly stored
 * file with a Range request (async command 258), and reports progress as status 128, then the end
 * of content; stop() ends the transfer (async command 8). HTTP answers go to onHTTPResponse, and
 * failures to onError or as an async command's result. Listener calls come from the player's own
 * threads. States: 1 closed, 2 stopped, 3 storing.
 */
public class NexPlayer {

    private static final int STATE_CLOSED = 1;
    private static final int STATE_STOP = 2;
    private static final int STATE_PLAY = 3;
    private static final int SOURCE_TYPE_STORE_STREAM = 2;
    private static final int ASYNC_CMD_OPEN_STORE_STREAM = 257;
    private static final int ASYNC_CMD_START_STORE_STREAM = 258;
    private static final int ASYNC_CMD_STOP = 8;
    private static final int STATUS_REPORT_DOWNLOAD_PROGRESS = 128;

    public enum NexErrorCategory {
        NO_ERROR, API, BASE, NETWORK, CONTENT_ERROR, INTERNAL, GENERAL, PROTOCOL, NOT_SUPPORT, DOWNLOADER, SYSTEM, AUTH
    }

    public enum NexErrorCode {
        NONE(0x0, NexErrorCategory.NO_ERROR),
        HAS_NO_EFFECT(0x1, NexErrorCategory.API),
        INVALID_PARAMETER(0x2, NexErrorCategory.API),
        INVALID_STATE(0x4, NexErrorCategory.API),
        INVALID_MEDIA(0x7, NexErrorCategory.CONTENT_ERROR),
        CODEC_DECODING_ERROR(0xE, NexErrorCategory.GENERAL),
        UNKNOWN(0x17, NexErrorCategory.GENERAL),
        SOURCE_OPEN_TIMEOUT(0x23, NexErrorCategory.GENERAL),
        DATA_INACTIVITY_TIMEOUT(0x26, NexErrorCategory.GENERAL),
        ERROR_NETWORK_PROTOCOL(0x29, NexErrorCategory.PROTOCOL),
        ERROR_MEDIA_NOT_FOUND(0x2A, NexErrorCategory.GENERAL),
        UNSUPPORTED_SDK_FEATURE(0x70000001, NexErrorCategory.API),
        PLAYER_ERROR_INIT(0x80000011, NexErrorCategory.GENERAL),
        PLAYER_ERROR_TIME_LOCKED(0x800000A0, NexErrorCategory.API);

        private final int mCode;
        private final NexErrorCategory mCategory;

        NexErrorCode(int code, NexErrorCategory category) {
            mCode = code;
            mCategory = category;
        }

        public int getIntegerCode() {
            return mCode;
        }

        public NexErrorCategory getCategory() {
            return mCategory;
        }

        public String getDesc() {
            return name();
        }

        /**
         * The code with this value, UNKNOWN for one this player doesn't know.
         */
        public static NexErrorCode fromIntegerValue(int code) {
            for (NexErrorCode errorCode : values()) {
                if (errorCode.mCode == code) {
                    return errorCode;
                }
            }
            return UNKNOWN;
        }
    }

    public enum NexProperty {
        SOURCE_OPEN_TIMEOUT, DATA_INACTIVITY_TIMEOUT
    }

    public interface IOfflineKeyListener {
        void onOfflineKeyStoreListener(NexPlayer player, byte[] key);

        byte[] onOfflineKeyRetrieveListener(NexPlayer player);

        default void onOfflineKeyExpiredListener(NexPlayer player) {
        }
    }

    public interface IListener {
        void onEndOfContent(NexPlayer player);

        void onStartVideoTask(NexPlayer player);

        void onStartAudioTask(NexPlayer player);

        void onTime(NexPlayer player, int millisec);

        void onError(NexPlayer player, NexErrorCode errorCode);

        void onSignalStatusChanged(NexPlayer player, int previous, int now);

        void onAsyncCmdComplete(NexPlayer player, int command, int result, int param1, int param2);

        void onRTSPCommandTimeOut(NexPlayer player);

        void onPauseSupervisionTimeOut(NexPlayer player);

        void onDataInactivityTimeOut(NexPlayer player);

        void onBufferingBegin(NexPlayer player);

        void onBufferingEnd(NexPlayer player);

        void onBuffering(NexPlayer player, int progressPercent);

        void onAudioRenderPrepared(NexPlayer player);

        void onAudioRenderCreate(NexPlayer player, int samplingRate, int channelNum);

        void onAudioRenderDelete(NexPlayer player);

        void onVideoRenderPrepared(NexPlayer player);

        void onVideoRenderCreate(NexPlayer player, int width, int height, Object rgbBuffer);

        void onVideoRenderDelete(NexPlayer player);

        void onVideoRenderRender(NexPlayer player);

        void onVideoRenderCapture(NexPlayer player, int width, int height, int pixelByteSize, Object bitmap);

        void onTextRenderInit(NexPlayer player, int classNum);

        void onTextRenderRender(NexPlayer player, int trackIndex, NexClosedCaption textInfo);

        void onTimedMetaRenderRender(NexPlayer player, NexID3TagInformation timedMeta);

        void onStatusReport(NexPlayer player, int msg, int param1);

        void onDownloaderError(NexPlayer player, int msg, int param1);

        void onDownloaderAsyncCmdComplete(NexPlayer player, int msg, int param1, int param2);

        void onDownloaderEventBegin(NexPlayer player, int param1, int param2);

        void onDownloaderEventProgress(NexPlayer player, int param1, int param2, long param3, long param4);

        void onDownloaderEventComplete(NexPlayer player, int param1);

        void onDownloaderEventState(NexPlayer player, int param1, int param2);

        void onRecording(NexPlayer player, int recDuration, int recSize);

        void onRecordingErr(NexPlayer player, int err);

        void onRecordingEnd(NexPlayer player, int success);

        void onTimeshift(NexPlayer player, int currentTime, int totalTime);

        void onTimeshiftErr(NexPlayer player, int err);

        void onHTTPRequest(NexPlayer player, String request);

        void onHTTPResponse(NexPlayer player, String response);

        String onModifyHttpRequest(NexPlayer player, int param1, Object param2);

        void onSessionData(NexPlayer player, NexSessionData[] data);

        void onDateRangeData(NexPlayer player, NexDateRangeData[] data);

        void onPictureTimingInfo(NexPlayer player, NexPictureTimingInfo[] pictureTiming);

        void onProgramTime(NexPlayer player, String strTag, long offset);
    }

    private NexALFactory mALFactory;
    private IListener mListener;
    private boolean mInitialized;
    private volatile int mState = STATE_CLOSED;
    private int mOpenTimeout = 60000;
    private int mReadTimeout = 60000;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private final Map<Integer, Integer> mProperties = new HashMap<>();
    private String mKeyServerUri;
    private HashMap<String, String> mKeyServerHeaders;
    private int[] mVideoBitrates;
    private boolean mStoreMode;
    private IOfflineKeyListener mOfflineKeyListener;
    private NexContentInformation mContentInfo = new NexContentInformation();
    private String mUrl;
    private OkHttpClient mClient;
    private volatile Call mCall;
    private volatile boolean mStopping;
    private Thread mWorker;

    public void setNexALFactory(NexALFactory factory) {
        mALFactory = factory;
    }

    /**
     * Needs a ready NexALFactory set before.
     */
    public NexErrorCode init(Context context, int logLevel) {
        if (context == null || mALFactory == null || !mALFactory.isInitialized()) {
            return NexErrorCode.PLAYER_ERROR_INIT;
        }
        mInitialized = true;
        mState = STATE_CLOSED;
        return NexErrorCode.NONE;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setListener(IListener listener) {
        mListener = listener;
    }

    /**
     * Timeouts in milliseconds: SOURCE_OPEN_TIMEOUT for connecting, DATA_INACTIVITY_TIMEOUT for a
     * transfer that stalls.
     */
    public int setProperty(NexProperty property, int value) {
        if (property == NexProperty.SOURCE_OPEN_TIMEOUT) {
            mOpenTimeout = value;
        } else {
            mReadTimeout = value;
        }
        return 0;
    }

    public int setProperties(int property, int value) {
        mProperties.put(property, value);
        return 0;
    }

    public void setNexMediaDrmKeyServerUri(String uri) {
        mKeyServerUri = uri;
    }

    public void setNexMediaDrmOptionalHeaderFields(HashMap<String, String> headers) {
        mKeyServerHeaders = headers;
    }

    /**
     * One "name:value" header sent with every request of the stream.
     */
    public int addHTTPHeaderFields(String field) {
        int colon = field == null ? -1 : field.indexOf(':');
        if (colon <= 0) {
            return NexErrorCode.INVALID_PARAMETER.getIntegerCode();
        }
        mHeaders.put(field.substring(0, colon).trim(), field.substring(colon + 1).trim());
        return 0;
    }

    /**
     * A plain media file has one bitrate, so the targets are only kept.
     */
    public int setVideoBitrates(int[] bitrates, int option) {
        mVideoBitrates = bitrates;
        return 0;
    }

    public void setOfflineMode(boolean storeMode, boolean retrieveMode) {
        mStoreMode = storeMode;
    }

    /**
     * A plain media file brings no key, so the listener is never called.
     */
    public void setOfflineKeyListener(IOfflineKeyListener listener) {
        mOfflineKeyListener = listener;
    }

    /**
     * Opens a store stream (type 2): the answer comes as async command 257, with 0 or an error code.
     */
    public int open(String path, String smiPath, String externalPDPath, int type, int transportType) {
        if (!mInitialized || mState != STATE_CLOSED) {
            return NexErrorCode.INVALID_STATE.getIntegerCode();
        }
        if (type != SOURCE_TYPE_STORE_STREAM || !mStoreMode) {
            return NexErrorCode.UNSUPPORTED_SDK_FEATURE.getIntegerCode();
        }
        if (path == null || TVBHTTPStoreDataManager.getStoreFolder(this) == null) {
            return NexErrorCode.INVALID_PARAMETER.getIntegerCode();
        }
        mUrl = path;
        mClient = new OkHttpClient.Builder().connectTimeout(mOpenTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(mReadTimeout, TimeUnit.MILLISECONDS).build();
        mState = STATE_STOP;
        run(new Runnable() {
            @Override
            public void run() {
                int result = 0;
                try (Response response = request("HEAD", null)) {
                    String type = response.header("Content-Type", "");
                    // Only these Content-Type prefixes pass; a missing header reads as empty and
                    // fails as INVALID_MEDIA.
                    if (!type.startsWith("video/") && !type.startsWith("audio/") && !type.startsWith("application/octet-stream")) {
                        result = NexErrorCode.INVALID_MEDIA.getIntegerCode();
                    } else {
                        NexContentInformation info = new NexContentInformation();
                        info.mArrStreamInformation = new NexStreamInformation[]{new NexStreamInformation(0, 0, "audio", "")};
                        info.mStreamNum = 1;
                        info.mCurrAudioStreamID = 0;
                        mContentInfo = info;
                    }
                } catch (IOException e) {
                    result = failure(e, NexErrorCode.SOURCE_OPEN_TIMEOUT).getIntegerCode();
                } catch (HttpError e) {
                    result = e.code.getIntegerCode();
                }
                // A player closed while the source was checked answers nothing.
                if (mListener != null && mState != STATE_CLOSED) {
                    mListener.onAsyncCmdComplete(NexPlayer.this, ASYNC_CMD_OPEN_STORE_STREAM, result, 0, 0);
                }
            }
        });
        return 0;
    }

    /**
     * Starts storing the opened file; a part stored before is kept and the rest fetched.
     */
    public int start(int msec) {
        if (mState != STATE_STOP || mContentInfo.mStreamNum == 0) {
            return NexErrorCode.INVALID_STATE.getIntegerCode();
        }
        mState = STATE_PLAY;
        mStopping = false;
        mWorker = run(new Runnable() {
            @Override
            public void run() {
                store();
            }
        });
        return 0;
    }

    private void store() {
        File file = new File(TVBHTTPStoreDataManager.getStoreFolder(this), fileName(mUrl));
        file.getParentFile().mkdirs();
        long stored = file.length();
        long total;
        // With 3000 bytes already on disk this asks for bytes=3000-; an empty or missing file has
        // length 0 and asks for the whole body.
        try (Response response = request("GET", stored > 0 ? "bytes=" + stored + "-" : null)) {
            // A 416 means nothing is left past the stored length, so the file counts as complete:
            // no command 258 is sent, just 100 percent and end of content.
            if (response.code() == 416) {
                total = stored;
            } else {
                // Only a 206 keeps the stored part; a 200 means the server ignored the range, so
                // writing restarts at byte 0. With 3000 stored and a 206 body of 7000, total is
                // 10000.
                boolean append = response.code() == 206;
                if (!append) {
                    stored = 0;
                }
                long length = response.body().contentLength();
                total = length < 0 ? -1 : stored + length;
                mListener.onAsyncCmdComplete(this, ASYNC_CMD_START_STORE_STREAM, 0, 0, 0);
                int percent = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file, append)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        stored += read;
                        // At 5000 of 10000 this gives 50. Values below 100 are reported once each
                        // as they grow, and 100 only after the body is fully read; an unknown
                        // length reports 0 once.
                        int now = total > 0 ? (int) (stored * 100 / total) : 0;
                        if (now > percent && now < 100 && !mStopping) {
                            percent = now;
                            mListener.onStatusReport(this, STATUS_REPORT_DOWNLOAD_PROGRESS, percent);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A cancel from stop or close arrives here as an IOException, and mStopping keeps it
            // from being reported as an error.
            if (!mStopping) {
                mListener.onError(this, failure(e, NexErrorCode.DATA_INACTIVITY_TIMEOUT));
            }
            return;
        } catch (HttpError e) {
            mListener.onAsyncCmdComplete(this, ASYNC_CMD_START_STORE_STREAM, e.code.getIntegerCode(), 0, 0);
            return;
        }
        if (!mStopping) {
            mListener.onStatusReport(this, STATUS_REPORT_DOWNLOAD_PROGRESS, 100);
            mListener.onEndOfContent(this);
        }
    }

    private static class HttpError extends Exception {
        final NexErrorCode code;

        HttpError(NexErrorCode code) {
            this.code = code;
        }
    }

    /**
     * A HEAD or GET of the stream with the added headers; each answer, redirects included, goes to
     * onHTTPResponse as its status line and headers.
     */
    private Response request(String method, String range) throws IOException, HttpError {
        Request.Builder builder = new Request.Builder().url(mUrl).method(method, null);
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (range != null) {
            builder.header("Range", range);
        }
        mCall = mClient.newCall(builder.build());
        Response response = mCall.execute();
        // The final answer is reported first, then each redirect before it, newest to oldest.
        for (Response r = response; r != null && mListener != null; r = r.priorResponse()) {
            mListener.onHTTPResponse(this, "HTTP/1.1 " + r.code() + " " + r.message() + "\r\n" + r.headers().toString().replace("\n", "\r\n"));
        }
        if (!response.isSuccessful() && response.code() != 416) {
            response.close();
            throw new HttpError(response.code() == 404 ? NexErrorCode.ERROR_MEDIA_NOT_FOUND : NexErrorCode.ERROR_NETWORK_PROTOCOL);
        }
        return response;
    }

    private static NexErrorCode failure(IOException e, NexErrorCode timeout) {
        // A socket timeout maps to the caller's timeout code; any other I/O failure, a cancelled
        // call included, maps to ERROR_NETWORK_PROTOCOL.
        return e instanceof SocketTimeoutException ? timeout : NexErrorCode.ERROR_NETWORK_PROTOCOL;
    }

    /**
     * The last segment of the URL's path, without its query, made safe as a file name.
     */
    private static String fileName(String url) {
        String path = url.replaceAll("\\?.*", "");
        // For .../clip.mp4?t=1 the query is cut and clip.mp4 kept; a:b.mp4 would become a_b.mp4.
        return path.substring(path.lastIndexOf('/') + 1).replaceAll("[\\\\:*?=<>|]", "_");
    }

    private Thread run(Runnable runnable) {
        Thread thread = new Thread(runnable, "NexPlayer");
        thread.start();
        return thread;
    }

    /**
     * 1 closed, 2 stopped, 3 storing.
     */
    public int getState() {
        return mState;
    }

    /**
     * Ends the transfer, keeping what is stored; async command 8 follows.
     */
    public int stop() {
        if (mState != STATE_PLAY) {
            return NexErrorCode.INVALID_STATE.getIntegerCode();
        }
        endTransfer();
        mState = STATE_STOP;
        run(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAsyncCmdComplete(NexPlayer.this, ASYNC_CMD_STOP, 0, 0, 0);
                }
            }
        });
        return 0;
    }

    private void endTransfer() {
        mStopping = true;
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
        Thread worker = mWorker;
        // Waits up to 10 seconds for the transfer thread to finish, but not when called from that
        // thread, which would wait on itself.
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mWorker = null;
    }

    public int close() {
        if (mState == STATE_CLOSED) {
            return NexErrorCode.INVALID_STATE.getIntegerCode();
        }
        endTransfer();
        mState = STATE_CLOSED;
        mContentInfo = new NexContentInformation();
        return 0;
    }

    public void release() {
        if (mState != STATE_CLOSED) {
            close();
        }
        mInitialized = false;
    }

    public NexContentInformation getContentInfo() {
        return mContentInfo;
    }

    /**
     * A plain media file has only its one audio stream: choosing it (or keeping the current, -1)
     * succeeds, any other id is refused.
     */
    public int setMediaStream(int audioStreamId, int textStreamId, int videoStreamId, int attribute) {
        if (audioStreamId != -1 && audioStreamId != mContentInfo.mCurrAudioStreamID) {
            return NexErrorCode.INVALID_PARAMETER.getIntegerCode();
        }
        return 0;
    }
}
