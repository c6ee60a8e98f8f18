/*
 * Tracks live ad breaks reported by LiveAdBreakLib for one stream and turns them, measured against
 * the player's program date-time, into callbacks for u-shapes, midrolls, inserted midrolls, GIS
 * windows, cancels and seeks. getInstance returns one shared object, and init must bind a fragment
 * whose player is an NSPlayer before setUrlAndStart will start the library. Each new break list
 * from the library, and each backward seek passed to timeShift, starts a LiveAdThread. That thread
 * decodes SCTE-35 data through Scte35Decoder, compares breaks with the last announced dates, DFN
 * and part number kept in fields, and posts Messages. LiveAdHandler receives those Messages on its
 * looper thread and forwards them to the registered LiveAdCallback, so the worker, timeShift and
 * the handler all read and write the same fields.
 */
package com.cydara.android.livead;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cydara.android.livead.pojos.SpliceCommand;
import com.cydara.android.livead.pojos.SpliceInsert;
import com.cydara.liveadbreaklib.LiveAdBreakLib;
import com.cydara.media.fragment.BaseVideoPlayerFragment;
import com.cydara.media.player.nexstreaming.NSPlayer;
import com.cydara.media.view.controller.impl.TimeShiftPlayerUIController;

import java.util.Date;
import java.util.List;

/**
 * Holds one session's state at a time. setUrlAndStart and onLiveAdEnd reset the remembered
 * announcement values, and stop drops the fragment, callback and library, so a later session has
 * to call init again before setUrlAndStart does anything.
 */
public class LiveAdSingleton {

    private static final String TAG = LiveAdSingleton.class.getSimpleName();
    /**
     * Bundle keys shared by the worker, timeShift and LiveAdHandler. All three carry epoch
     * milliseconds of program date-time: the player position when the message was built, the
     * window start and the window end.
     */
    private static final String ARG_PLAYER_CURRENT_TIME = "ARG_PLAYER_CURRENT_TIME";
    private static final String ARG_AD_START_TIME = "ARG_AD_START_TIME";
    private static final String ARG_AD_END_TIME = "ARG_AD_END_TIME";

    /**
     * Values for Message.what. LiveAdHandler maps each one to a single LiveAdCallback method, and
     * a what value with no matching case there is silently dropped.
     */
    private static final int STATUS_CANCEL_LIVE_AD = 1;
    private static final int STATUS_NEW_U_SHAPE = 2;
    private static final int STATUS_NEW_MIDROLL = 3;
    private static final int STATUS_INSERT_MIDROLL = 4;
    private static final int STATUS_SEEK = 5;
    private static final int STATUS_GIS = 6;

    /**
     * Break list as delivered by the library. The index searches below treat it as ordered by
     * program date: the last ended break, the break after it, and the forward and backward GIS
     * walks all work by neighbouring indexes.
     */
    private List<LiveAdBreakLib.LiveAdBreak> mLiveAdBreakList;
    /**
     * Parallel to mLiveAdBreakList. Slot i holds the SpliceInsert the worker decoded from break
     * i's Scte35In, or null when that data did not decode to a SpliceInsert.
     */
    private SpliceInsert[] mSpliceInsertArray;
    private BaseVideoPlayerFragment mFragment;

    /**
     * Built by the no-argument Handler constructor while getInstance creates the singleton, so
     * messages are delivered on the looper of the thread that first calls getInstance.
     */
    private LiveAdHandler mHandler = new LiveAdHandler();
    private LiveAdBreakLib mLiveAdBreakLib;
    private String mUrl;
    private static LiveAdSingleton mInstance;
    /**
     * Static and separate from the library instance. startAdBreak sets it and stop clears it;
     * after that, each handler case finds it null and drops the message.
     */
    private static LiveAdCallback mCallback;
    /**
     * Date-range id of the last break announced as a u-shape. The worker compares it with the
     * current target to detect that the following break has started after that u-shape.
     */
    private String mPreviousTargetDateRangeId;
    /**
     * mDfn, mUShapeEndProgramDate and mPartNumber hold the values of the last u-shape
     * announcement. A new one is posted only when at least one of the three differs.
     */
    private Long mDfn;
    private Date mUShapeEndProgramDate;
    private Integer mPartNumber;
    /**
     * Id of the next break for which a cancel has already been posted, so the same break does not
     * trigger onCancelLiveAd a second time.
     */
    private String mNextDateRangeId;
    /**
     * Window of the last posted midroll or inserted midroll. The worker skips a midroll break
     * whose start and end both equal this window.
     */
    private Date mMidrollStartProgramDate;
    private Date mMidrollEndProgramDate;
    /**
     * Window of the last GIS message. mGisStartProgramDate equals the ended target's end date,
     * which blocks a repeat GIS for the same break.
     */
    private Date mGisStartProgramDate, mGisEndProgramDate;
    /**
     * While true, the worker posts no new-midroll message. Inserted midrolls, u-shapes, GIS and
     * cancels are still posted.
     */
    private boolean hasLock = false;
    private boolean mStopped = false;
    /**
     * Scte35Out of the break that closes a GIS run, set as a side effect of
     * getEndProgramDateForGis. The handler decodes it in place of the message's own break for
     * midroll callbacks, then clears it.
     */
    private String mProgramScte35OutAfterGis = null;

    /**
     * Keeps the fragment only when its player is an NSPlayer; otherwise mFragment keeps its
     * previous value. setUrlAndStart does nothing while mFragment is null.
     */
    public void init(BaseVideoPlayerFragment fragment) {
        if (fragment != null) {
            if (fragment.getPlayer() instanceof NSPlayer) {
                mFragment = fragment;
            }
        }
    }

    /**
     * Creates the shared instance on first use. It is synchronized so that two threads calling it
     * at the same time cannot build two instances with two handlers.
     */
    public static synchronized LiveAdSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new LiveAdSingleton();
        }
        return mInstance;
    }

    /**
     * Returns without effect when url or callback is null, or when init has not bound a fragment.
     */
    public void setUrlAndStart(String url, LiveAdCallback callback) {
        if (url == null || callback == null || mFragment == null) return;
        mUrl = url;
        // -1 marks that no u-shape has been announced yet in this session, so the first decoded
        // DFN and part number compare as different.
        mDfn = -1L;
        mPartNumber = -1;
        hasLock = false;
        mStopped = false;
        startAdBreak(callback);
    }

    /**
     * Replaces any running library with a new one for mUrl, which setUrlAndStart must already have
     * set. The library's break-list callback stores the list and starts a worker pass at the live
     * position (isTimeShift false, seek -1).
     */
    public void startAdBreak(LiveAdCallback callback) {
        // Stops the previous library first so it no longer reports breaks into the shared fields.
        if (mLiveAdBreakLib != null && mLiveAdBreakLib.isStarted()) {
            mLiveAdBreakLib.stop();
        }
        mCallback = callback;
        mLiveAdBreakLib = new LiveAdBreakLib();
        mLiveAdBreakLib.start(mUrl, null, new LiveAdBreakLib.Callback() {
            @Override
            public void onInitReady(boolean b, long l) {
            }

            @Override
            public void onLiveAdBreaks(List<LiveAdBreakLib.LiveAdBreak> list) {
                mLiveAdBreakList = list;
                // Allocated before the worker starts, because the worker writes slot i for each
                // break and timeShift later reads slot index - 1. Each delivery of a list starts a
                // fresh pass.
                mSpliceInsertArray = new SpliceInsert[mLiveAdBreakList.size()];
                new LiveAdThread(false, -1).start();
            }

            @Override
            public void onError(LiveAdBreakLib.ERROR error, String s) {
                Log.e(TAG, "mLiveAdBreakLib.start onError: " + error + " " + s);
            }

            @Override
            public void onWarning(LiveAdBreakLib.WARNING warning, String s) {
                Log.w(TAG, "mLiveAdBreakLib.start onWarning: " + warning + " " + s);
            }
        });
    }

    public void onLiveAdStart() {
    }

    /**
     * Clears every remembered announcement so the next worker pass treats the current breaks as
     * new. For example, with mUShapeEndProgramDate null, the end-date comparison differs for any
     * target break, so a non-GIS target is announced again.
     */
    public void onLiveAdEnd() {
        mPreviousTargetDateRangeId = "";
        mDfn = 0L;
        mUShapeEndProgramDate = null;
        mPartNumber = 0;
        mMidrollStartProgramDate = null;
        mMidrollEndProgramDate = null;
        mGisStartProgramDate = null;
        mGisEndProgramDate = null;
        mProgramScte35OutAfterGis = null;
        mNextDateRangeId = "";
    }

    /**
     * Stops and drops the library, empties the break list and removes pending handler messages, so
     * nothing queued before stop reaches a callback. The session flags and the callback are
     * cleared as well.
     */
    public void stop() {
        if (mLiveAdBreakLib != null && mLiveAdBreakLib.isStarted()) {
            mLiveAdBreakLib.stop();
            mLiveAdBreakLib = null;
        }
        if (mLiveAdBreakList != null) {
            mLiveAdBreakList.clear();
        }
        mStopped = true;
        mUrl = null;
        mFragment = null;
        mCallback = null;
        hasLock = false;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Suppresses new-midroll announcements until unlock, setUrlAndStart, stop or timeShift resets
     * the flag.
     */
    public void lock() {
        hasLock = true;
    }

    public void unlock() {
        hasLock = false;
    }

    /**
     * Handles a seek to seekTime, an epoch-millisecond program date. A backward seek reruns the
     * worker at seekTime. A forward seek is resolved here by scanning the breaks between the
     * current position and seekTime. Nothing happens while there is no fragment or the player
     * reports a date-time of 0.
     */
    public void timeShift(long seekTime) {
        if (mFragment != null && mFragment.getPlayer().getCurrentDateTime() != 0) {
            // Clears the remembered midroll and GIS windows and the lock, so the posts below, or
            // the worker, treat breaks around the seek target as new.
            mMidrollStartProgramDate = null;
            mMidrollEndProgramDate = null;
            mGisStartProgramDate = null;
            mGisEndProgramDate = null;
            mProgramScte35OutAfterGis = null;
            hasLock = false;
            if (mLiveAdBreakList != null && mLiveAdBreakList.size() != 0) {

                // Backward seek: the worker recomputes u-shape and midroll state with currentTime
                // set to seekTime, and posts STATUS_SEEK itself when it inserts no midroll.
                if (mFragment.getPlayer().getCurrentDateTime() > seekTime) {
                    new LiveAdThread(true, seekTime).start();
                } else {
                    // Forward seek: crossedAdBreak ends up as the last break whose start lies
                    // strictly between the current position and seekTime. inAdBreak means seekTime
                    // falls strictly inside a break; that case wins and stops the scan.
                    LiveAdBreakLib.LiveAdBreak crossedAdBreak = null;
                    boolean outOfAdBreak = false;
                    boolean inAdBreak = false;
                    int targetIndex = 0;
                    int index = 0;
                    Date currentDate = new Date(mFragment.getPlayer().getCurrentDateTime());
                    Date seekDate = new Date(seekTime);
                    for (LiveAdBreakLib.LiveAdBreak adBreak : mLiveAdBreakList) {
                        if (adBreak.getStartProgramDate().after(currentDate)
                                && adBreak.getStartProgramDate().before(seekDate)) {
                            crossedAdBreak = adBreak;
                            outOfAdBreak = true;
                            targetIndex = index;
                        }
                        // Decodes Scte35Out, not the Scte35In the worker uses, to learn whether
                        // this break is GIS.
                        SpliceCommand spliceCommand = Scte35Decoder.decode(adBreak.getScte35Out());

                        Scte35Decoder.LiveAdDecodeResult result = null;
                        if (spliceCommand != null && spliceCommand instanceof SpliceInsert) {
                            result = Scte35Decoder.getDfnAndPartNumber((SpliceInsert) spliceCommand);
                        }
                        // Strict before and after checks: a seek exactly on a break's start or end
                        // date counts as outside that break.
                        if (seekDate.after(adBreak.getStartProgramDate())
                                && seekDate.before(adBreak.getEndProgramDate())) {

                            LogUtils.log(TAG, "onInsertMidroll: "
                                    + adBreak.getStartProgramDate()
                                    + adBreak.getEndProgramDate());

                            mMidrollStartProgramDate = adBreak.getStartProgramDate();
                            mMidrollEndProgramDate = adBreak.getEndProgramDate();
                            if (result != null) {
                                // GIS break: the window is widened to the whole GIS run. It ends
                                // at the break after the run, or 3 hours (10,800,000 ms) after
                                // this break's start when it is the last break, and starts at the
                                // earliest consecutive GIS break.
                                if (result.getRevertProgram() == 1) {
                                    LogUtils.log(TAG, "onGis Forward seeking inAdBreak insert ad is gis");
                                    if (mLiveAdBreakList.size() > (index + 1)) {
                                        Date gisEndDate = getEndProgramDateForGis(index);
                                        if (gisEndDate != null) {
                                            mMidrollEndProgramDate = gisEndDate;
                                        }
                                    } else {
                                        mMidrollEndProgramDate = new Date(mMidrollStartProgramDate.getTime() + 3 * 60 * 60 * 1000);
                                    }
                                    Date gisStartDate = getStartProgramDateForGis(index);
                                    if (gisStartDate != null) {
                                        mMidrollStartProgramDate = gisStartDate;
                                    }
                                } else {
                                    LogUtils.log(TAG, "onGis Forward seeking inAdBreak insert ad is not gis");
                                    // Non-GIS break right after a GIS break: its start moves back
                                    // to that GIS run's start. The check reads mSpliceInsertArray,
                                    // which the last worker pass filled from Scte35In.
                                    if (mSpliceInsertArray != null && mSpliceInsertArray.length > 0) {
                                        int targeIndex = index - 1;
                                        if (targeIndex >= 0) {
                                            Scte35Decoder.LiveAdDecodeResult previousResult = Scte35Decoder.getDfnAndPartNumber(mSpliceInsertArray[targeIndex]);
                                            if (previousResult != null && previousResult.getRevertProgram() == 1) {
                                                LogUtils.log(TAG, "onGis Forward seeking inAdBreak insert ad previous is gis");
                                                Date gisStartDate = getStartProgramDateForGis(index);
                                                if (gisStartDate != null) {
                                                    mMidrollStartProgramDate = gisStartDate;
                                                }
                                            } else {
                                                LogUtils.log(TAG, "onGis Forward seeking inAdBreak insert ad previous is not gis");
                                            }
                                        }
                                    }
                                }
                            }
                            // Posts the inserted midroll with the possibly widened window.
                            // getEndProgramDateForGis may have set mProgramScte35OutAfterGis,
                            // which the handler then decodes for DFN and part.
                            inAdBreak = true;
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putLong(ARG_AD_START_TIME, mMidrollStartProgramDate.getTime());
                            bundle.putLong(ARG_AD_END_TIME, mMidrollEndProgramDate.getTime());
                            bundle.putLong(ARG_PLAYER_CURRENT_TIME, mFragment.getPlayer().getCurrentDateTime());
                            msg.what = STATUS_INSERT_MIDROLL;
                            msg.obj = adBreak;
                            msg.setData(bundle);
                            if (mHandler != null) {
                                mHandler.sendMessage(msg);
                            }
                            // Leaves the scan so that breaks after the matched one are not checked
                            // for crossing.
                            break;
                        }
                        index++;
                    }

                    // The seek jumped over a break without landing in one. The window defaults to
                    // an empty one at seekTime, for example start 5000 and end 5000 for seekTime
                    // 5000, or becomes the GIS run's window when the crossed break is GIS.
                    if (outOfAdBreak && !inAdBreak) {
                        LogUtils.log(TAG, "onInsertMidroll: " + new Date(seekTime) + " " + new Date(seekTime));
                        Scte35Decoder.LiveAdDecodeResult result = null;
                        if (mLiveAdBreakList != null && mLiveAdBreakList.size() > targetIndex
                                && mLiveAdBreakList.get(targetIndex) != null) {
                            SpliceCommand spliceCommand = Scte35Decoder.decode(mLiveAdBreakList.get(targetIndex).getScte35Out());
                            if (spliceCommand != null && spliceCommand instanceof SpliceInsert) {
                                result = Scte35Decoder.getDfnAndPartNumber((SpliceInsert) spliceCommand);
                            }
                        }

                        long startProgramTime = seekTime;
                        long endProgramTime = seekTime;
                        if (result != null) {
                            if (result.getRevertProgram() == 1) {
                                LogUtils.log(TAG, "onGis Forward seeking crossedAdBreak insert ad is gis");
                                Date gisStartDate = getStartProgramDateForGis(targetIndex);
                                if (gisStartDate != null) {
                                    startProgramTime = gisStartDate.getTime();
                                }
                                Date gisEndDate = getEndProgramDateForGis(targetIndex);
                                if (gisEndDate != null) {
                                    endProgramTime = gisEndDate.getTime();
                                }
                            }
                        }
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putLong(ARG_AD_START_TIME, startProgramTime);
                        bundle.putLong(ARG_AD_END_TIME, endProgramTime);
                        bundle.putLong(ARG_PLAYER_CURRENT_TIME, mFragment.getPlayer().getCurrentDateTime());
                        msg.what = STATUS_INSERT_MIDROLL;
                        msg.obj = crossedAdBreak;
                        msg.setData(bundle);
                        if (mHandler != null) {
                            mHandler.sendMessage(msg);
                        }
                    }
                    // No break was crossed or entered, so a plain seek is reported.
                    if (!outOfAdBreak && !inAdBreak) {
                        LogUtils.log(TAG, "onSeek: " + new Date(seekTime));
                        Message msg = new Message();
                        msg.what = STATUS_SEEK;
                        msg.obj = seekTime;
                        if (mHandler != null) {
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            } else {
                // No break list yet, so the seek is passed straight through.
                LogUtils.log(TAG, "onSeek: " + new Date(seekTime));
                Message msg = new Message();
                msg.what = STATUS_SEEK;
                msg.obj = seekTime;
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Finds where a GIS run containing break index ends by walking forward. A non-GIS break, or
     * one whose SpliceInsert gives no result, ends the walk with its own end date. A GIS break
     * followed by more breaks records its end and the walk continues. A GIS last break gives its
     * start plus 3 hours. Example: 5(GIS) 6(GIS) 7(other) with index 5 returns break 7's end.
     * Breaks whose Scte35Out does not decode are passed over. The result is null when there is no
     * list or none decodes.
     */
    private Date getEndProgramDateForGis(int index) {
        Date endProgramDate = null;
        if (mLiveAdBreakList == null) {
            return null;
        }
        LiveAdBreakLib.LiveAdBreak currentAdBreak;
        for (int i = index; i < mLiveAdBreakList.size(); i++) {
            currentAdBreak = mLiveAdBreakList.get(i);
            SpliceCommand spliceCommand = Scte35Decoder.decode(currentAdBreak.getScte35Out());

            if (spliceCommand != null && spliceCommand instanceof SpliceInsert) {
                Scte35Decoder.LiveAdDecodeResult result = Scte35Decoder.getDfnAndPartNumber((SpliceInsert) spliceCommand);
                try {
                    if (currentAdBreak != null)
                        LogUtils.log(TAG, "getEndProgramDateForGis Start Program Date: " + currentAdBreak.getStartProgramDate()
                                + ", End Program Date: " + currentAdBreak.getEndProgramDate()
                                + ", DFN:" + (result != null ? result.getDfn() : "") + ", Part:" + (result != null ? result.getPartNumber() : "")
                                + ", RevertProgram:" + (result != null ? result.getRevertProgram() : ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result == null || result.getRevertProgram() != 1) {
                    endProgramDate = currentAdBreak.getEndProgramDate();
                    // Side effect: the next midroll callback reports DFN and part from this
                    // closing break instead of from the break in the message.
                    mProgramScte35OutAfterGis = currentAdBreak.getScte35Out();
                    break;
                } else {
                    if (mLiveAdBreakList.size() > (i + 1)) {
                        endProgramDate = currentAdBreak.getEndProgramDate();
                        mProgramScte35OutAfterGis = currentAdBreak.getScte35Out();
                    } else {
                        // A GIS last break has no following break, so the run is capped 3 hours
                        // after its start. mProgramScte35OutAfterGis keeps whatever an earlier
                        // step of the walk set.
                        endProgramDate = new Date(currentAdBreak.getStartProgramDate().getTime() + 3 * 60 * 60 * 1000);
                        break;
                    }
                }
            }
        }

        LogUtils.log(TAG, "getEndProgramDateForGis "
                + " endProgramDate: " + endProgramDate);
        return endProgramDate;
    }


    /**
     * Returns the start date of the nearest GIS run at or before index, or null when there is no
     * list or no GIS break is found. Midroll windows use it to reach back to where the GIS run
     * began.
     */
    private Date getStartProgramDateForGis(int index) {
        Date startProgramDate = null;
        if (mLiveAdBreakList == null) {
            return null;
        }
        LiveAdBreakLib.LiveAdBreak currentAdBreak;
        boolean foundRevertProgram = false;
        // Walks backward from index down to 0. Each consecutive break with revertProgram 1 moves
        // the start earlier, and the first other break after such a run stops the walk. Example:
        // 1(other) 2(GIS) 3(GIS) 4(other) with index 4 gives the start of break 2. Breaks that do
        // not decode are passed over.
        for (int i = index; i >= 0; i--) {
            currentAdBreak = mLiveAdBreakList.get(i);
            SpliceCommand spliceCommand = Scte35Decoder.decode(currentAdBreak.getScte35Out());

            if (spliceCommand != null && spliceCommand instanceof SpliceInsert) {
                Scte35Decoder.LiveAdDecodeResult result = Scte35Decoder.getDfnAndPartNumber((SpliceInsert) spliceCommand);
                try {
                    if (currentAdBreak != null)
                        LogUtils.log(TAG, "getStartProgramDateForGis Start Program Date: " + currentAdBreak.getStartProgramDate()
                                + ", End Program Date: " + currentAdBreak.getEndProgramDate()
                                + ", DFN:" + (result != null ? result.getDfn() : "") + ", Part:" + (result != null ? result.getPartNumber() : "")
                                + ", RevertProgram:" + (result != null ? result.getRevertProgram() : ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result != null && result.getRevertProgram() == 1) {
                    // Reaching break 0 inside a GIS run ends the walk with that break's start.
                    if (i <= 0) {
                        startProgramDate = currentAdBreak.getStartProgramDate();
                        break;
                    } else {
                        startProgramDate = currentAdBreak.getStartProgramDate();
                        foundRevertProgram = true;
                    }
                } else {
                    if (foundRevertProgram) {
                        break;
                    }
                }
            }
        }
        LogUtils.log(TAG, "getStartProgramDateForGis "
                + " startProgramDate: " + startProgramDate);
        return startProgramDate;
    }

    /**
     * Worker that makes one pass over the break list, either at the player position or at
     * seekEndTime for a backward seek, and posts its findings as messages. A new instance is
     * started for each pass, and passes from onLiveAdBreaks and timeShift can run at the same
     * time.
     */
    private class LiveAdThread extends Thread {
        boolean isTimeShift = false;
        /**
         * Set when this pass posts an inserted midroll, which suppresses the pass's closing
         * STATUS_SEEK.
         */
        boolean isInsertMidroll = false;
        /**
         * Target date of a backward seek in epoch milliseconds, or -1 for a pass at the live
         * position.
         */
        long seekEndTime;

        LiveAdThread(boolean isTimeShift, long seekEndTime) {
            this.isTimeShift = isTimeShift;
            this.seekEndTime = seekEndTime;
        }

        @Override
        public void run() {
            super.run();
            // With no fragment or no player date-time yet, nothing can be placed in time, so the
            // pass ends here.
            if (mFragment == null || mFragment.getPlayer().getCurrentDateTime() == 0) return;
            if (mLiveAdBreakList != null && mLiveAdBreakList.size() != 0) {
                LiveAdBreakLib.LiveAdBreak currentAdBreak;
                String scte35IN = "";
                // A backward-seek pass measures everything from the seek target instead of from
                // the player position.
                Date currentTime = isTimeShift ?
                        new Date(seekEndTime) : new Date(mFragment.getPlayer().getCurrentDateTime());
                LogUtils.log(TAG, "Current time: " + currentTime);
                // Refreshes mSpliceInsertArray from each break's Scte35In. The u-shape check and
                // the previous-break GIS checks below read these slots.
                for (int i = 0; i < mLiveAdBreakList.size(); i++) {
                    Scte35Decoder.LiveAdDecodeResult result = null;
                    currentAdBreak = mLiveAdBreakList.get(i);
                    scte35IN = TextUtils.isEmpty(currentAdBreak.getScte35In()) ?
                            ", SCTE35IN: null" :
                            ", SCTE35IN: " + currentAdBreak.getScte35In();
                    SpliceCommand spliceCommand = Scte35Decoder.decode(currentAdBreak.getScte35In());
                    if (spliceCommand != null && spliceCommand instanceof SpliceInsert) {
                        result = Scte35Decoder.getDfnAndPartNumber((SpliceInsert) spliceCommand);
                        mSpliceInsertArray[i] = (SpliceInsert) spliceCommand;
                    } else {
                        mSpliceInsertArray[i] = null;
                    }
                    try {
                        if (currentAdBreak != null)
                            LogUtils.log(TAG, "Start Program Date: " + currentAdBreak.getStartProgramDate()
                                    + ", End Program Date: " + currentAdBreak.getEndProgramDate()
                                    + ", DFN:" + (result != null ? result.getDfn() : "") + ", Part:" + (result != null ? result.getPartNumber() : "")
                                    + ", RevertProgram:" + (result != null ? result.getRevertProgram() : "")
                                    + scte35IN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //check u shape
                boolean isGisAfterAdEnd = false;
                // Cleared so that a value left by an earlier pass cannot leak into this pass's
                // midroll callbacks.
                mProgramScte35OutAfterGis = null;
                int nearestIndex = -1;
                // Stops at the first break whose end is after currentTime. nearestIndex stays -1
                // when no break has ended yet.
                for (int i = 0; i < mLiveAdBreakList.size(); i++) {
                    if (mLiveAdBreakList.get(i).getEndProgramDate().after(currentTime)) {
                        break;
                    } else {
                        nearestIndex = i;
                    }
                }

                // the last ad break already ended is the u-shape target, the one after it is the midroll target
                int targetIndex = nearestIndex;
                int midrollIndex = -1;
                // Example: breaks ending at minutes 10 and 20 with currentTime at minute 15 give
                // targetIndex 0 and midrollIndex 1. When no break has ended, targetIndex is -1 and
                // midrollIndex is 0. When every break has ended, midrollIndex stays -1.
                nearestIndex++;
                if (nearestIndex < mLiveAdBreakList.size()) {
                    midrollIndex = nearestIndex;
                }
                LogUtils.log(TAG, "uShapeTargetIndex = " + targetIndex);
                LogUtils.log(TAG, "midRollTargetIndex = " + midrollIndex);

                LiveAdBreakLib.LiveAdBreak uShapeTargetAdBreak = null;
                Scte35Decoder.LiveAdDecodeResult targetAdBreakDecodeResult = null;
                if (targetIndex != -1) {
                    uShapeTargetAdBreak = mLiveAdBreakList.get(targetIndex);
                    targetAdBreakDecodeResult = Scte35Decoder.getDfnAndPartNumber(mSpliceInsertArray[targetIndex]);

                    boolean nearToNextStartTime = false;
                    if ((targetIndex + 1) < mLiveAdBreakList.size()) {
                        LiveAdBreakLib.LiveAdBreak nextTargetAdBreak = mLiveAdBreakList.get(targetIndex + 1);
                        // Cancel: the target is the break last announced as a u-shape, currentTime
                        // is past the next break's start, and no cancel has been posted for that
                        // next break yet.
                        if ((uShapeTargetAdBreak.getDateRangeId().equals(mPreviousTargetDateRangeId))
                                && currentTime.after(nextTargetAdBreak.getStartProgramDate())
                                && !nextTargetAdBreak.getDateRangeId().equals(mNextDateRangeId)) {
                            mNextDateRangeId = nextTargetAdBreak.getDateRangeId();
                            LogUtils.log(TAG, "onCancelLiveAd: " + uShapeTargetAdBreak.toString());
                            Message msg = new Message();
                            msg.what = STATUS_CANCEL_LIVE_AD;
                            if (mHandler != null) {
                                mHandler.sendMessage(msg);
                            }
                        }

                        // While currentTime lies strictly inside the next break, u-shape and GIS
                        // announcements for the target are held back.
                        if (currentTime.after(nextTargetAdBreak.getStartProgramDate())
                                && currentTime.before(nextTargetAdBreak.getEndProgramDate())) {
                            nearToNextStartTime = true;
                        }
                    }
                    // A target whose Scte35In does not decode to a SpliceInsert announces neither.
                    if (!nearToNextStartTime && targetAdBreakDecodeResult != null) {
                        // A change of end date, part number or DFN from the last announcement
                        // counts as a new u-shape. Part and DFN are compared with equals against
                        // the remembered values.
                        if ((!uShapeTargetAdBreak.getEndProgramDate().equals(mUShapeEndProgramDate))
                                || (!targetAdBreakDecodeResult.getPartNumber().equals(mPartNumber))
                                || (!targetAdBreakDecodeResult.getDfn().equals(mDfn))) {
                            // GIS targets are not announced as u-shapes and leave the remembered
                            // u-shape values unchanged.
                            if (targetAdBreakDecodeResult.getRevertProgram() != 1) {
                                mUShapeEndProgramDate = uShapeTargetAdBreak.getEndProgramDate();
                                // Stores the end date in the result so the handler can pass it on
                                // as endTime.
                                targetAdBreakDecodeResult.setEndProgramDate(mUShapeEndProgramDate);
                                mPartNumber = targetAdBreakDecodeResult.getPartNumber();
                                mDfn = targetAdBreakDecodeResult.getDfn();
                                mPreviousTargetDateRangeId = uShapeTargetAdBreak.getDateRangeId();
                                LogUtils.log(TAG, "onNewUShape: " + targetAdBreakDecodeResult.toString());
                                Message msg = new Message();
                                msg.what = STATUS_NEW_U_SHAPE;
                                msg.obj = targetAdBreakDecodeResult;
                                if (mHandler != null) {
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                        // GIS after an ended break is posted once per target end date, because
                        // mGisStartProgramDate is set to that date here. The window runs from the
                        // target's end to the next break's end, or to 3 hours (10,800,000 ms)
                        // later when no break follows.
                        if ((!uShapeTargetAdBreak.getEndProgramDate().equals(mGisStartProgramDate))) {
                            if (targetAdBreakDecodeResult.getRevertProgram() == 1) {
                                // Also steers the midroll logic below toward the GIS window.
                                isGisAfterAdEnd = true;
                                LogUtils.log(TAG, "onGis 111111" + uShapeTargetAdBreak.toString());
                                mGisStartProgramDate = uShapeTargetAdBreak.getEndProgramDate();
                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putLong(ARG_AD_START_TIME, uShapeTargetAdBreak.getEndProgramDate().getTime());
                                if (midrollIndex != -1 && mLiveAdBreakList.size() > midrollIndex) {
                                    LiveAdBreakLib.LiveAdBreak midrollRangeAdBreak = mLiveAdBreakList.get(midrollIndex);
                                    LogUtils.log(TAG, "onGis next ad" + midrollRangeAdBreak.toString());
                                    mGisEndProgramDate = midrollRangeAdBreak.getEndProgramDate();
                                    bundle.putLong(ARG_AD_END_TIME, mGisEndProgramDate.getTime());
                                } else {
                                    mGisEndProgramDate = new Date(mGisStartProgramDate.getTime() + 3 * 60 * 60 * 1000);
                                    LogUtils.log(TAG, "onGis not next ad" + mGisEndProgramDate);
                                    bundle.putLong(ARG_AD_END_TIME, mGisEndProgramDate.getTime());
                                }
                                LogUtils.log(TAG, "onGis mGisStartProgramDate" + mGisStartProgramDate);
                                LogUtils.log(TAG, "onGis mGisEndProgramDate" + mGisEndProgramDate);
                                bundle.putLong(ARG_PLAYER_CURRENT_TIME, mFragment.getPlayer().getCurrentDateTime());
                                msg.what = STATUS_GIS;
                                msg.obj = uShapeTargetAdBreak;
                                msg.setData(bundle);
                                if (mHandler != null) {
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                }

                // A midroll target exists. It is posted only when its start or end differs from
                // the last posted midroll window.
                if (midrollIndex != -1) {
                    LiveAdBreakLib.LiveAdBreak midrollRangeAdBreak = mLiveAdBreakList.get(midrollIndex);
                    if (!(midrollRangeAdBreak.getStartProgramDate().equals(mMidrollStartProgramDate))
                            || !(midrollRangeAdBreak.getEndProgramDate().equals(mMidrollEndProgramDate))) {

                        LiveAdBreakLib.LiveAdBreak newRangeAdBreak = mLiveAdBreakList.get(midrollIndex);
                        String scte35InCurrent = "";
                        if (!TextUtils.isEmpty(newRangeAdBreak.getScte35In())) {
                            scte35InCurrent = newRangeAdBreak.getScte35In();
                        }

                        // The midroll break's GIS status comes from its Scte35Out, while the
                        // previous-break check reads the Scte35In slots.
                        SpliceCommand spliceCommand = Scte35Decoder.decode(newRangeAdBreak.getScte35Out());

                        Scte35Decoder.LiveAdDecodeResult midrollDecodeResult = null;
                        if (spliceCommand != null && spliceCommand instanceof SpliceInsert) {
                            midrollDecodeResult = Scte35Decoder.getDfnAndPartNumber((SpliceInsert) spliceCommand);
                        }
                        // Insert path: a backward-seek pass whose target lies strictly inside this
                        // break, or any backward-seek pass that has just found a GIS after the
                        // ended target.
                        if (isTimeShift && seekEndTime != -1L
                                && ((new Date(seekEndTime).after(newRangeAdBreak.getStartProgramDate())
                                && new Date(seekEndTime).before(newRangeAdBreak.getEndProgramDate()))
                                || isGisAfterAdEnd)) {
                            LogUtils.log(TAG, "onInsertMidroll: "
                                    + newRangeAdBreak.getStartProgramDate()
                                    + " " + newRangeAdBreak.getEndProgramDate());

                            // The window starts as the break's own dates and is widened for GIS
                            // runs in the same way as timeShift's forward path.
                            mMidrollStartProgramDate = midrollRangeAdBreak.getStartProgramDate();
                            mMidrollEndProgramDate = midrollRangeAdBreak.getEndProgramDate();

                            if (midrollDecodeResult != null) {
                                if (midrollDecodeResult.getRevertProgram() == 1) {
                                    LogUtils.log(TAG, "onGis insert ad is gis");
                                    // GIS midroll with a following break: the window ends where
                                    // the GIS run ends. As the last break, it ends 3 hours after
                                    // its start.
                                    if (mLiveAdBreakList.size() > (midrollIndex + 1)) {
                                        Date gisEndDate = getEndProgramDateForGis(midrollIndex);
                                        if (gisEndDate != null) {
                                            mMidrollEndProgramDate = gisEndDate;
                                        }
                                    } else {
                                        mMidrollEndProgramDate = new Date(mMidrollStartProgramDate.getTime() + 3 * 60 * 60 * 1000);
                                    }
                                    Date gisStartDate = getStartProgramDateForGis(midrollIndex);
                                    if (gisStartDate != null) {
                                        mMidrollStartProgramDate = gisStartDate;
                                    }
                                } else {
                                    LogUtils.log(TAG, "onGis insert ad is not gis");
                                    if (mSpliceInsertArray != null && mSpliceInsertArray.length > 0) {
                                        // Non-GIS midroll right after a break whose Scte35In slot
                                        // is GIS: the start moves back to that GIS run's start so
                                        // the window covers the run.
                                        int targeIndex = midrollIndex - 1;
                                        if (targeIndex >= 0) {
                                            Scte35Decoder.LiveAdDecodeResult previousResult = Scte35Decoder.getDfnAndPartNumber(mSpliceInsertArray[targeIndex]);
                                            if (previousResult != null && previousResult.getRevertProgram() == 1) {
                                                LogUtils.log(TAG, "onGis insert ad previous is gis");
                                                Date gisStartDate = getStartProgramDateForGis(midrollIndex);
                                                if (gisStartDate != null) {
                                                    mMidrollStartProgramDate = gisStartDate;
                                                }
                                            } else {
                                                LogUtils.log(TAG, "onGis insert ad previous is not gis");
                                            }
                                        }
                                    }
                                }
                            }

                            // Marks this pass as having inserted a midroll, so no STATUS_SEEK
                            // follows.
                            isInsertMidroll = true;
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putLong(ARG_AD_START_TIME, mMidrollStartProgramDate.getTime());
                            bundle.putLong(ARG_AD_END_TIME, mMidrollEndProgramDate.getTime());
                            bundle.putLong(ARG_PLAYER_CURRENT_TIME, mFragment.getPlayer().getCurrentDateTime());
                            msg.what = STATUS_INSERT_MIDROLL;
                            msg.obj = newRangeAdBreak;
                            msg.setData(bundle);
                            if (mHandler != null) {
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            // Live or non-insert path: a new midroll is announced unless lock() is
                            // in effect. Its window is widened for GIS runs in the same way as the
                            // insert path.
                            if (!hasLock) {
                                LogUtils.log(TAG, "onNewMidroll: " + midrollRangeAdBreak.toString());
                                Date newAdStartProgramDate = midrollRangeAdBreak.getStartProgramDate();
                                Date newAdEndProgramDate = midrollRangeAdBreak.getEndProgramDate();

                                if (midrollDecodeResult != null) {
                                    if (midrollDecodeResult.getRevertProgram() == 1) {
                                        LogUtils.log(TAG, "onGis new ad is gis");
                                        Date gisEndDate = getEndProgramDateForGis(midrollIndex);
                                        if (gisEndDate != null) {
                                            newAdEndProgramDate = gisEndDate;
                                        }
                                        Date gisStartDate = getStartProgramDateForGis(midrollIndex);
                                        if (gisStartDate != null) {
                                            newAdStartProgramDate = gisStartDate;
                                        }
                                    } else {
                                        LogUtils.log(TAG, "onGis new ad is not gis");
                                        if (mSpliceInsertArray != null && mSpliceInsertArray.length > 0) {
                                            int targeIndex = midrollIndex - 1;
                                            if (targeIndex >= 0) {
                                                Scte35Decoder.LiveAdDecodeResult previousResult = Scte35Decoder.getDfnAndPartNumber(mSpliceInsertArray[targeIndex]);
                                                if (previousResult != null && previousResult.getRevertProgram() == 1) {
                                                    LogUtils.log(TAG, "onGis new ad previous is gis");
                                                    Date gisStartDate = getStartProgramDateForGis(midrollIndex);
                                                    if (gisStartDate != null) {
                                                        newAdStartProgramDate = gisStartDate;
                                                    }
                                                } else {
                                                    LogUtils.log(TAG, "onGis new ad previous is not gis");
                                                }
                                            }
                                        }
                                    }
                                }

                                // Near live means the TimeShiftPlayerUIController offset is below
                                // 60000. Near live after a GIS, the computed window is replaced by
                                // the GIS window posted above.
                                boolean nearLiveFlow = false;
                                if (mFragment != null && mFragment.getController() != null
                                        && mFragment.getController() instanceof TimeShiftPlayerUIController) {
                                    nearLiveFlow = ((TimeShiftPlayerUIController) mFragment.getController()).getOffset() < 60000;
                                    if (isGisAfterAdEnd && nearLiveFlow) {
                                        newAdStartProgramDate = mGisStartProgramDate;
                                        newAdEndProgramDate = mGisEndProgramDate;
                                    }
                                }

                                // Posts only when the computed window differs from the last posted
                                // one, and stores the new window as that last one.
                                if (!newAdStartProgramDate.equals(mMidrollStartProgramDate)
                                        || !newAdEndProgramDate.equals(mMidrollEndProgramDate)) {
                                    // Near live with a GIS midroll break that did not follow a GIS
                                    // target: the window starts at the break's end and runs to the
                                    // end of its GIS run, or 3 hours later when that end is not
                                    // found.
                                    if (nearLiveFlow && midrollDecodeResult != null) {
                                        if (midrollDecodeResult.getRevertProgram() == 1) {
                                            LogUtils.log(TAG, "in Gis AdBreak for the channel is Live");
                                            if (isGisAfterAdEnd) {
                                                mMidrollStartProgramDate = newAdStartProgramDate;
                                                mMidrollEndProgramDate = newAdEndProgramDate;
                                            } else {
                                                mMidrollStartProgramDate = midrollRangeAdBreak.getEndProgramDate();
                                                Date gisEndDate = getEndProgramDateForGis(midrollIndex);
                                                if (gisEndDate != null) {
                                                    mMidrollEndProgramDate = gisEndDate;
                                                } else {
                                                    mMidrollEndProgramDate = new Date(mMidrollStartProgramDate.getTime() + 3 * 60 * 60 * 1000);
                                                }
                                            }
                                        } else {
                                            mMidrollStartProgramDate = newAdStartProgramDate;
                                            mMidrollEndProgramDate = newAdEndProgramDate;
                                        }
                                    } else {
                                        mMidrollStartProgramDate = newAdStartProgramDate;
                                        mMidrollEndProgramDate = newAdEndProgramDate;
                                    }

                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putLong(ARG_AD_START_TIME, mMidrollStartProgramDate.getTime());
                                    bundle.putLong(ARG_AD_END_TIME, mMidrollEndProgramDate.getTime());
                                    bundle.putLong(ARG_PLAYER_CURRENT_TIME, mFragment.getPlayer().getCurrentDateTime());
                                    msg.what = STATUS_NEW_MIDROLL;
                                    msg.obj = midrollRangeAdBreak;
                                    msg.setData(bundle);
                                    if (mHandler != null) {
                                        mHandler.sendMessage(msg);
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // No upcoming break: near live after a GIS, the GIS window is posted as a new
                    // midroll carrying the ended target break, which the handler decodes for DFN
                    // and part.
                    if (isGisAfterAdEnd && mFragment != null
                            && mFragment.getController() != null
                            && mFragment.getController() instanceof TimeShiftPlayerUIController
                            && ((TimeShiftPlayerUIController) mFragment.getController()).getOffset() < 60000) {

                        mMidrollStartProgramDate = mGisStartProgramDate;
                        mMidrollEndProgramDate = mGisEndProgramDate;

                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putLong(ARG_AD_START_TIME, mMidrollStartProgramDate.getTime());
                        bundle.putLong(ARG_AD_END_TIME, mMidrollEndProgramDate.getTime());
                        bundle.putLong(ARG_PLAYER_CURRENT_TIME, mFragment.getPlayer().getCurrentDateTime());
                        LiveAdBreakLib.LiveAdBreak endedTargetAdBreak = null;
                        if (targetIndex != -1 && mLiveAdBreakList != null && mLiveAdBreakList.size() > targetIndex) {
                            endedTargetAdBreak = mLiveAdBreakList.get(targetIndex);
                        }
                        msg.what = STATUS_NEW_MIDROLL;
                        msg.obj = endedTargetAdBreak;
                        msg.setData(bundle);
                        if (mHandler != null) {
                            mHandler.sendMessage(msg);
                        }
                    }
                }

                // A backward seek that inserted no midroll still reports the seek.
                if (isTimeShift && !isInsertMidroll && seekEndTime != -1L) {
                    LogUtils.log(TAG, "onSeek: " + new Date(seekEndTime));
                    Message msg = new Message();
                    msg.what = STATUS_SEEK;
                    msg.obj = seekEndTime;
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class LiveAdHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATUS_CANCEL_LIVE_AD:
                    if (mCallback != null) mCallback.onCancelLiveAd();
                    break;

                case STATUS_NEW_U_SHAPE:
                    if (mCallback != null) {
                        try {
                            // Any exception here, such as a failed cast or a null field, is
                            // printed and onNewUShape is skipped for that message.
                            Scte35Decoder.LiveAdDecodeResult result = (Scte35Decoder.LiveAdDecodeResult) msg.obj;
                            mCallback.onNewUShape(result.getPartNumber(), result.getDfn(), result.getEndProgramDate().getTime());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case STATUS_NEW_MIDROLL:
                    if (mCallback != null) {
                        LiveAdBreakLib.LiveAdBreak currentAdBreak = (LiveAdBreakLib.LiveAdBreak) msg.obj;
                        Scte35Decoder.LiveAdDecodeResult result = null;

                        // Defaults passed on when there is no break or it does not decode: -1 for
                        // DFN, part and event id, and 0 for revertProgram.
                        long dfn = -1;
                        int partNumber = -1;
                        int revertProgram = 0;
                        int spliceEventId = -1;
                        if (currentAdBreak != null) {
                            // Prefers the Scte35Out of the break that closed a GIS run, as left by
                            // getEndProgramDateForGis, so the callback gets that break's DFN and
                            // part.
                            SpliceCommand spliceCommand = Scte35Decoder.decode(TextUtils.isEmpty(mProgramScte35OutAfterGis) ? currentAdBreak.getScte35Out() : mProgramScte35OutAfterGis);

                            if (spliceCommand != null && spliceCommand instanceof SpliceInsert) {
                                SpliceInsert spliceInsert = (SpliceInsert) spliceCommand;
                                result = Scte35Decoder.getDfnAndPartNumber(spliceInsert);
                                if (result != null) {
                                    dfn = result.getDfn();
                                    partNumber = result.getPartNumber();
                                    revertProgram = result.getRevertProgram();
                                }
                                spliceEventId = spliceInsert.getSpliceEventID();
                            }
                        }


                        // Cleared once used so it cannot apply to a later message.
                        mProgramScte35OutAfterGis = null;
                        mCallback.onNewMidroll(msg.getData().getLong(ARG_PLAYER_CURRENT_TIME),
                                msg.getData().getLong(ARG_AD_START_TIME),
                                msg.getData().getLong(ARG_AD_END_TIME), dfn, partNumber, revertProgram, spliceEventId);
                    }
                    break;

                case STATUS_INSERT_MIDROLL:
                    if (mCallback != null) {
                        LiveAdBreakLib.LiveAdBreak currentAdBreak = (LiveAdBreakLib.LiveAdBreak) msg.obj;
                        Scte35Decoder.LiveAdDecodeResult result = null;

                        long dfn = -1;
                        int partNumber = -1;
                        int revertProgram = 0;
                        int spliceEventId = -1;
                        if (currentAdBreak != null) {
                            // Same source choice and defaults as the new-midroll case.
                            SpliceCommand spliceCommand = Scte35Decoder.decode(TextUtils.isEmpty(mProgramScte35OutAfterGis) ? currentAdBreak.getScte35Out() : mProgramScte35OutAfterGis);

                            if (spliceCommand != null && spliceCommand instanceof SpliceInsert) {
                                SpliceInsert spliceInsert = (SpliceInsert) spliceCommand;
                                result = Scte35Decoder.getDfnAndPartNumber(spliceInsert);
                                if (result != null) {
                                    dfn = result.getDfn();
                                    partNumber = result.getPartNumber();
                                    revertProgram = result.getRevertProgram();
                                }
                                spliceEventId = spliceInsert.getSpliceEventID();
                            }
                        }

                        mProgramScte35OutAfterGis = null;
                        mCallback.onInsertMidroll(msg.getData().getLong(ARG_PLAYER_CURRENT_TIME),
                                msg.getData().getLong(ARG_AD_START_TIME),
                                msg.getData().getLong(ARG_AD_END_TIME), dfn, partNumber, revertProgram, spliceEventId);
                    }
                    break;
                case STATUS_SEEK:
                    // obj holds the boxed Long seek time set by timeShift or by the worker.
                    if (mCallback != null) mCallback.onSeek((Long) msg.obj);
                    break;

                case STATUS_GIS:
                    if (mCallback != null) {
                        LiveAdBreakLib.LiveAdBreak currentAdBreak = (LiveAdBreakLib.LiveAdBreak) msg.obj;
                        Scte35Decoder.LiveAdDecodeResult result = null;

                        // GIS reports the ended target break's own Scte35Out and passes no
                        // revertProgram value.
                        long dfn = -1;
                        int partNumber = -1;
                        int spliceEventId = -1;
                        if (currentAdBreak != null) {
                            SpliceCommand spliceCommand = Scte35Decoder.decode(currentAdBreak.getScte35Out());

                            if (spliceCommand != null && spliceCommand instanceof SpliceInsert) {
                                SpliceInsert spliceInsert = (SpliceInsert) spliceCommand;
                                result = Scte35Decoder.getDfnAndPartNumber(spliceInsert);
                                if (result != null) {
                                    dfn = result.getDfn();
                                    partNumber = result.getPartNumber();
                                }
                                spliceEventId = spliceInsert.getSpliceEventID();
                            }
                        }


                        mCallback.onGis(msg.getData().getLong(ARG_PLAYER_CURRENT_TIME),
                                msg.getData().getLong(ARG_AD_START_TIME),
                                msg.getData().getLong(ARG_AD_END_TIME), dfn, partNumber, spliceEventId);
                    }
                    break;
            }
        }
    }

    /**
     * Receiver for events posted through LiveAdHandler. Times are epoch milliseconds of program
     * date-time, and offsetTimeMillis carries the player's current date-time at the moment the
     * message was built.
     */
    public interface LiveAdCallback {
        /**
         * Called for a non-GIS ended break whose end date, part or DFN changed. endTime is that
         * break's end.
         */
        void onNewUShape(int partNumber, long dfn, long endTime);

        /**
         * Called for an upcoming break whose window changed while not locked. The window may be
         * widened to cover a GIS run.
         */
        void onNewMidroll(long offsetTimeMillis, long startProgramTime, long endProgramTime, long dfn, int partNumber, int revertProgram, int spliceEventId);

        /**
         * Called after seeks that land in or cross a break. The window is empty (start equals end)
         * when a non-GIS break was only crossed.
         */
        void onInsertMidroll(long offsetTimeMillis, long startProgramTime, long endProgramTime, long dfn, int partNumber, int revertProgram, int spliceEventId);

        /**
         * Called when the next break has started after the last announced u-shape, at most once
         * for each next-break id.
         */
        void onCancelLiveAd();

        void onSeek(long seekTime);

        /**
         * Called once for each ended GIS break's end date, with a window running from that end to
         * the next break's end or 3 hours later.
         */
        void onGis(long offsetTimeMillis, long startProgramTime, long endProgramTime, long dfn, int partNumber, int spliceEventId);
    }
}
