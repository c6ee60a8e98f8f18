/*
 * Stores offline playback entries in one SQLite table through DBOpenHelper, where each public
 * method is a synchronized static call that first refreshes the shared helper through open and
 * then runs its insert, update, delete or query. Rows are matched by the video_id column, which
 * has no uniqueness constraint, so repeated inserts can create several rows for one id, and
 * updates and deletes then touch all of them. Header maps are kept as Gson JSON text and decoded
 * back into maps when entries are listed. The two listing methods join the subtitle and programme
 * tables and rebuild NxbOfflinePlaybackInfo objects. After reading, they delete any entry whose
 * stored file is unusable.
 */
package com.cydara.nexdownload.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydara.nexdownload.info.NxbInfo;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class PlaybackHistory {

    private final static String LOG_TAG = "PlaybackHistory";

    /**
     * _id autoincrements, and both listing queries sort by it descending, so the most recently
     * inserted rows come first.
     */
    private static final String _ID = "_id";
    private static final String VIDEO_ID = "video_id";
    private static final String PROGRAMME_ID = "programme_id";
    private static final String URL = "url";
    private static final String TITLE = "title";
    private static final String TYPE = "type";
    private static final String IMAGEPATH = "imagepath";
    private static final String USERTOKEN = "usertoken";
    private static final String SYNOPSIS = "synopsis";
    private static final String EXTRA = "extra";
    private static final String WVKEYSERVER = "keyserver";
    private static final String HEADERS = "headers";
    private static final String WVKEY_HEADERS = "wvkey_headers";
    private static final String STORE_PATH = "store_path";
    private static final String IMAGE_DIC = "image_dic";
    private static final String IMAGE_STATUS = "image_status";
    private static final String CONTENT_ID = "content_id";
    private static final String SEGMENT_ID = "segment_id";
    private static final String STORE_BANDWIDTH = "store_bandwidth";
    private static final String STORE_PERCENT = "store_percent";
    private static final String STORE_LENGTH = "store_length";
    private static final String UPDATED_TIME = "updated_time";

    public static final String OFFLINE_ITEM_TABLE_NAME = "offline_playback_list_table";
    /**
     * IF NOT EXISTS lets this statement run again without failing once the table is there.
     * image_status is the only column with a default, 0. Every other column stays NULL until
     * written, including updated_time, which addHistory never sets.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + OFFLINE_ITEM_TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + VIDEO_ID + " TEXT ,"
            + PROGRAMME_ID + " TEXT ,"
            + URL + " TEXT ,"
            + TITLE + " TEXT ,"
            + TYPE + " TEXT ,"
            + IMAGEPATH + " TEXT ,"
            + USERTOKEN + " TEXT ,"
            + SYNOPSIS + " TEXT ,"
            + EXTRA + " TEXT ,"
            + STORE_PATH + " TEXT ,"
            + IMAGE_DIC + " TEXT ,"
            + IMAGE_STATUS + " INTEGER NOT NULL DEFAULT 0 ,"
            + CONTENT_ID + " TEXT ,"
            + SEGMENT_ID + " TEXT ,"
            + STORE_BANDWIDTH + " INTEGER ,"
            + STORE_PERCENT + " INTEGER ,"
            + STORE_LENGTH + " REAL ,"
            + UPDATED_TIME + " TEXT ,"
            + WVKEYSERVER + " TEXT ,"
            + HEADERS + " TEXT ,"
            + WVKEY_HEADERS + " TEXT"
            + ");";

    /**
     * Shared by every method and reassigned on each call. Because all public methods are static
     * synchronized, they hold the class lock and run one at a time, so no two calls use this field
     * at once.
     */
    private static DBOpenHelper mDBHelper;

    /**
     * If getInstance yields null, every method skips its work and returns its default: nothing, 0,
     * false, -1, null, or an empty list or map.
     */
    private static void open(Context context) {
        mDBHelper = DBOpenHelper.getInstance(context);
    }

    private static void close() {
    }

    /**
     * insert playback data
     */
    public synchronized static void addHistory(Context context, NxbInfo info) {
        // Always inserts a new row, even when a row with this video id already exists; isExist can
        // tell whether one does. Duplicate rows are later updated and deleted together, because
        // every statement here matches on video_id alone.
        open(context);
        if (mDBHelper != null) {
            ContentValues values = new ContentValues();
            values.put(VIDEO_ID, info.getVideoId());
            values.put(PROGRAMME_ID, info.getProgrammeId());
            values.put(URL, info.getUrl());
            values.put(TITLE, info.getTitle());
            values.put(TYPE, info.getType());
            values.put(IMAGEPATH, info.getEpisodeImageUrl());
            values.put(USERTOKEN, info.getUserToken());
            values.put(SYNOPSIS, info.getSynopsis());
            values.put(EXTRA, info.getExtra());
            values.put(WVKEYSERVER, info.getWVKeyServer());
            // A null header map is written by Gson as the JSON text null, which the listing
            // methods read back as a null map rather than an empty one.
            Gson gson = new Gson();
            values.put(HEADERS, gson.toJson(info.getHeaders()));
            values.put(WVKEY_HEADERS, gson.toJson(info.getWidevineKeyHeaders()));
            // Download fields are written only for NxbOfflinePlaybackInfo. A plain NxbInfo leaves
            // them NULL, so its row has no store_path, and the next listing call will delete it.
            if (info instanceof NxbOfflinePlaybackInfo) {
                NxbOfflinePlaybackInfo newinfo = (NxbOfflinePlaybackInfo) info;
                values.put(STORE_PATH, newinfo.getStorePath());
                values.put(IMAGE_DIC, newinfo.getEpisodeImageDic());
                // Starts at the column default, 0. Only updateImageHistory sets another value.
                values.put(IMAGE_STATUS, 0);
                values.put(CONTENT_ID, newinfo.getContentId());
                values.put(SEGMENT_ID, newinfo.getSegmentId());
                values.put(STORE_BANDWIDTH, newinfo.getStoreBandWidth());
                values.put(STORE_PERCENT, newinfo.getStorePercent());
                values.put(STORE_LENGTH, newinfo.getStoreLength());
            }
            mDBHelper.openDb().insert(OFFLINE_ITEM_TABLE_NAME,
                    null, values);
            close();
        }
    }

    /**
     * init a download task
     */
    public synchronized static void initHistory(Context context, NxbInfo info) {
        open(context);
        if (mDBHelper != null) {
            // Matches every row with this video id, so all duplicates are reset together.
            String where = VIDEO_ID + " = ?";
            String[] whereArgs = new String[]{String.valueOf(info.getVideoId())};
            ContentValues values = new ContentValues();
            if (info instanceof NxbOfflinePlaybackInfo) {
                NxbOfflinePlaybackInfo newinfo = (NxbOfflinePlaybackInfo) info;
                // Only progress and length are rewritten, taken from the caller's info. Path, ids,
                // image state and time keep their stored values.
                values.put(STORE_PERCENT, newinfo.getStorePercent());
                values.put(STORE_LENGTH, newinfo.getStoreLength());
            }
            // A plain NxbInfo has nothing to reset here, and an update without values throws.
            if (values.size() > 0) {
                mDBHelper.openDb().update(OFFLINE_ITEM_TABLE_NAME,
                        values, where, whereArgs);
            }
            close();
        }
    }

    /**
     * update download task info when update download percentage
     */
    public synchronized static void updateDateTimeAndPercent(Context context, NxbInfo info) {
        Log.d(LOG_TAG, "updateDateTimeAndPercent");
        open(context);
        if (mDBHelper != null) {
            String where = VIDEO_ID + " = ?";
            String[] whereArgs = new String[]{String.valueOf(info.getVideoId())};
            ContentValues values = new ContentValues();
            // The timestamp is always set, so values is never empty and the update cannot throw. A
            // plain NxbInfo just gets a new time.
            values.put(UPDATED_TIME, getDateTime());
            if (info instanceof NxbOfflinePlaybackInfo) {
                NxbOfflinePlaybackInfo newinfo = (NxbOfflinePlaybackInfo) info;
                values.put(STORE_PERCENT, newinfo.getStorePercent());
            }
            mDBHelper.openDb().update(OFFLINE_ITEM_TABLE_NAME,
                    values, where, whereArgs);
            close();
        }
    }

    /**
     * update the download task info
     */
    public synchronized static int updateHistory(Context context, NxbInfo info) {
        Log.d(LOG_TAG, "updateHistory");
        // Stays 0 when no row matches, when no helper is found, or when anything throws, because
        // the catch below only prints the stack trace.
        int rows = 0;
        try {
            open(context);
            if (mDBHelper != null) {
                String where = VIDEO_ID + " = ?";
                String[] whereArgs = new String[]{String.valueOf(info.getVideoId())};
                // video_id, programme_id and updated_time are left out, so the matched rows keep
                // their identity and their last stamped time.
                ContentValues values = new ContentValues();
                values.put(URL, info.getUrl());
                values.put(TITLE, info.getTitle());
                values.put(TYPE, info.getType());
                values.put(IMAGEPATH, info.getEpisodeImageUrl());
                values.put(USERTOKEN, info.getUserToken());
                values.put(SYNOPSIS, info.getSynopsis());
                values.put(EXTRA, info.getExtra());
                values.put(WVKEYSERVER, info.getWVKeyServer());
                Gson gson = new Gson();
                values.put(HEADERS, gson.toJson(info.getHeaders()));
                values.put(WVKEY_HEADERS, gson.toJson(info.getWidevineKeyHeaders()));
                if (info instanceof NxbOfflinePlaybackInfo) {
                    NxbOfflinePlaybackInfo newinfo = (NxbOfflinePlaybackInfo) info;
                    values.put(STORE_PATH, newinfo.getStorePath());
                    values.put(IMAGE_DIC, newinfo.getEpisodeImageDic());
                    // Puts image status back to 0 and discards any status that updateImageHistory
                    // had stored.
                    values.put(IMAGE_STATUS, 0);
                    values.put(CONTENT_ID, newinfo.getContentId());
                    values.put(SEGMENT_ID, newinfo.getSegmentId());
                    values.put(STORE_BANDWIDTH, newinfo.getStoreBandWidth());
                    values.put(STORE_PERCENT, newinfo.getStorePercent());
                    values.put(STORE_LENGTH, newinfo.getStoreLength());
                }
                rows = mDBHelper.openDb().update(OFFLINE_ITEM_TABLE_NAME,
                        values, where, whereArgs);
                close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    public synchronized static void updateUrl(Context context, NxbInfo info) {
        Log.d(LOG_TAG, "updateUrl");
        open(context);
        if (mDBHelper != null) {
            String where = VIDEO_ID + " = ?";
            String[] whereArgs = new String[]{String.valueOf(info.getVideoId())};
            ContentValues values = new ContentValues();
            // The time is always refreshed. The url changes only for NxbOfflinePlaybackInfo, so
            // for a plain NxbInfo this call only stamps the time.
            values.put(UPDATED_TIME, getDateTime());
            if (info instanceof NxbOfflinePlaybackInfo) {
                NxbOfflinePlaybackInfo newinfo = (NxbOfflinePlaybackInfo) info;
                values.put(URL, newinfo.getUrl());
            }
            mDBHelper.openDb().update(OFFLINE_ITEM_TABLE_NAME,
                    values, where, whereArgs);
            close();
        }
    }

    /**
     * update the image info of download task, include image dic
     */
    public synchronized static void updateImageHistory(Context context, String video_id, String image_dic, int image_status) {
        open(context);
        if (mDBHelper != null) {
            String where = VIDEO_ID + " = ?";
            // String.valueOf turns a null id into the text null. That matches only a row storing
            // that literal text, never a row whose video_id is NULL.
            String[] whereArgs = new String[]{String.valueOf(video_id)};
            ContentValues values = new ContentValues();
            values.put(IMAGE_DIC, image_dic);
            values.put(IMAGE_STATUS, image_status);
            mDBHelper.openDb().update(OFFLINE_ITEM_TABLE_NAME,
                    values, where, whereArgs);
            close();
        }
    }

    /**
     * update the download task content id and segment id
     */
    public synchronized static void updateLicenseHistory(Context context, String video_id, String content_id, String segment_id) {
        open(context);
        if (mDBHelper != null) {
            String where = VIDEO_ID + " = ?";
            // Same matching as updateImageHistory. Every row with this id gets both license ids,
            // and a null id matches no NULL row.
            String[] whereArgs = new String[]{String.valueOf(video_id)};
            ContentValues values = new ContentValues();
            values.put(CONTENT_ID, content_id);
            values.put(SEGMENT_ID, segment_id);
            mDBHelper.openDb().update(OFFLINE_ITEM_TABLE_NAME,
                    values, where, whereArgs);
            close();
        }
    }

    /**
     * Not synchronized, so it builds a new SimpleDateFormat on each call instead of sharing one,
     * because that class is not thread-safe. The result uses local time in the default time zone
     * and locale, with year first and a 24-hour clock.
     */
    public static String getDateTime() {
        String date = "";
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        date += dtFormat.format(cal.getTime());

        return date;
    }

    /**
     * whether the task has init before
     */
    public synchronized static boolean isExist(Context context, NxbInfo info) {
        open(context);
        int count = 0;
        if (mDBHelper != null) {
            String where = VIDEO_ID + " = ?";
            // SELECT * loads full rows only to count them. Any count above zero, duplicates
            // included, gives true.
            String sql = "SELECT * FROM " + OFFLINE_ITEM_TABLE_NAME + " WHERE " + where;
            Log.d(LOG_TAG, "isExist info : " + info.toString());
            Log.d(LOG_TAG, "isExist where : " + where);
            Cursor c = mDBHelper.openDb().rawQuery(sql, new String[]{String.valueOf(info.getVideoId())});
            count = c.getCount();
            if (!c.isClosed()) {
                c.close();
            }
            close();
        }
        return count > 0;
    }

    /**
     * whether the show has download before
     */
    public synchronized static boolean isExistProgrammeId(Context context, String progamme_id) {
        open(context);
        int count = 0;
        if (mDBHelper != null) {
            // Matches on programme_id, so any stored video of that programme counts. A null
            // argument becomes the text null and never matches a NULL programme_id.
            String where = PROGRAMME_ID + " = ?";
            String sql = "SELECT * FROM " + OFFLINE_ITEM_TABLE_NAME + " WHERE " + where;
            Log.d(LOG_TAG, "isExist where : " + where);
            Cursor c = mDBHelper.openDb().rawQuery(sql, new String[]{String.valueOf(progamme_id)});
            count = c.getCount();
            if (!c.isClosed()) {
                c.close();
            }
            close();
        }
        return count > 0;
    }

    /**
     * delete download task from db
     */
    public synchronized static void deleteHistory(Context context, NxbInfo info) {
        // The video id takes priority, and the url is used only when the id is null. If both are
        // null, only rows whose video id and url are both NULL are removed.
        open(context);
        if (mDBHelper != null) {
            String selection = "";
            String[] selectionArgs = null;
            if (info.getVideoId() != null) {
                selection = VIDEO_ID + " = ?";
                selectionArgs = new String[]{String.valueOf(info.getVideoId())};
            } else if (info.getUrl() != null) {
                selection = URL + " = ?";
                selectionArgs = new String[]{String.valueOf(info.getUrl())};
            } else {
                selection = VIDEO_ID + " IS NULL AND " + URL + " IS NULL";
            }
            // Removes every row the selection matches, so all duplicates of one video id go
            // together. The IS NULL branch passes null args because it has no placeholders.
            mDBHelper.openDb().delete(OFFLINE_ITEM_TABLE_NAME,
                    selection, selectionArgs);
            close();
        }
    }

    /**
     * delete from table all
     */
    public synchronized static void deleteHistoryAll(Context context, String table_name) {
        open(context);
        if (mDBHelper != null) {
            // The given name goes straight into the statement, so this empties whatever table is
            // named, not only the offline one. The null where clause deletes every row.
            mDBHelper.openDb().delete(table_name,
                    null, null);
            close();
        }
    }

    /**
     * get list of download tasks; entries without a usable stored file are deleted
     */
    public synchronized static ArrayList<NxbOfflinePlaybackInfo> getOfflinePlaybackList(Context context) {
        ArrayList<NxbOfflinePlaybackInfo> list = new ArrayList<NxbOfflinePlaybackInfo>();
        ArrayList<NxbInfo> remove_list = new ArrayList<NxbInfo>();
        open(context);
        if (mDBHelper != null) {
            // The subtitle and programme data come through LEFT JOINs, so an offline row without a
            // match still appears, with those columns NULL. The joined id columns are renamed to
            // playback_video_id and playback_programme_id, leaving one column each named video_id
            // and programme_id, so getColumnIndex finds the offline table's columns. A video with
            // several subtitle rows comes back once per subtitle row.
            String sql_left_join = "SELECT offline_playback_list_table.*, subtitle_list_table.video_id as playback_video_id, subtitle_list_table.subtitle, programme_list_table.programme_id as playback_programme_id, programme_list_table.programme_image_path, programme_list_table.programme_image_dic FROM offline_playback_list_table LEFT JOIN subtitle_list_table on offline_playback_list_table.video_id=playback_video_id LEFT JOIN programme_list_table on offline_playback_list_table.programme_id=playback_programme_id ORDER BY offline_playback_list_table._id DESC";
            Cursor c = mDBHelper.openDb().rawQuery(sql_left_join, null);
            // On an empty result moveToFirst is false, the loop never runs, and an empty list is
            // returned.
            if (c.moveToFirst()) {
                do {
                    String video_id = c.getString(c.getColumnIndex(VIDEO_ID));
                    String programme_id = c.getString(c.getColumnIndex(PROGRAMME_ID));
                    String url = c.getString(c.getColumnIndex(URL));
                    String title = c.getString(c.getColumnIndex(TITLE));
                    String type = c.getString(c.getColumnIndex(TYPE));
                    String imagePath = c.getString(c.getColumnIndex(IMAGEPATH));
                    // NULL when no programme row matches the entry's programme_id, and likewise
                    // for programme_image_dic below.
                    String programmeImagePath = c.getString(c.getColumnIndex("programme_image_path"));
                    String userToken = c.getString(c.getColumnIndex(USERTOKEN));
                    String synopsis = c.getString(c.getColumnIndex(SYNOPSIS));
                    String extra = c.getString(c.getColumnIndex(EXTRA));
                    String store_path = c.getString(c.getColumnIndex(STORE_PATH));
                    int store_bandwidth = c.getInt(c.getColumnIndex(STORE_BANDWIDTH));
                    int store_percent = c.getInt(c.getColumnIndex(STORE_PERCENT));
                    double store_length = c.getDouble(c.getColumnIndex(STORE_LENGTH));
                    String updatedTime = c.getString(c.getColumnIndex(UPDATED_TIME));
                    String imageDic = c.getString(c.getColumnIndex(IMAGE_DIC));
                    String programmeImageDic = c.getString(c.getColumnIndex("programme_image_dic"));
                    String contentId = c.getString(c.getColumnIndex(CONTENT_ID));
                    String segmentId = c.getString(c.getColumnIndex(SEGMENT_ID));
                    String subtitle_str = c.getString(c.getColumnIndex("subtitle"));
                    String keyserver = c.getString(c.getColumnIndex(WVKEYSERVER));
                    HashMap<String,String> headers = new HashMap<>();
                    HashMap<String,String> wvkey_headers = new HashMap<>();
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps HashMap<String, String> visible at
                    // runtime, which Gson needs to build a typed map from the JSON text.
                    Type typeOfHashMap = new TypeToken<HashMap<String, String>>() { }.getType();
                    // The empty maps survive only if fromJson throws. A NULL column, or the stored
                    // text null, makes fromJson return null, and that null replaces the default
                    // map.
                    try {
                        headers = gson.fromJson(c.getString(c.getColumnIndex(HEADERS)), typeOfHashMap);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        wvkey_headers = gson.fromJson(c.getString(c.getColumnIndex(WVKEY_HEADERS)),typeOfHashMap);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    NxbOfflinePlaybackInfo info = new NxbOfflinePlaybackInfo(video_id, programme_id, url, title, type, imagePath, programmeImagePath, userToken, synopsis, extra, store_bandwidth, store_percent, store_length, store_path, imageDic, programmeImageDic, contentId, segmentId, updatedTime);
                    info.setWVKeyServer(keyserver);
                    info.setHeaders(headers);
                    info.setWidevineKeyHeaders(wvkey_headers);
                    // Subtitles are attached only when the joined subtitle text is non-empty.
                    // Otherwise the info keeps whatever its constructor set.
                    if (!TextUtils.isEmpty(subtitle_str)) {
                        info.setSubtitle(SubtitleHistory.getSubtitleString2List(subtitle_str));
                    }
                    Log.d(LOG_TAG, "info.toString : " + info.toString());
                    // An entry is dropped when it has no store path at all, or when progress is
                    // nonzero but the file is gone. For example, a path whose file is missing is
                    // removed at 40 percent but kept at 0 percent, since nothing has been written
                    // yet.
                    if (TextUtils.isEmpty(store_path)
                            || (info.getStorePercent() != 0
                            && !new File(store_path).exists())) {
                        remove_list.add(info);
                    } else {
                        list.add(info);
                    }
                } while (c.moveToNext());
            }
            if (!c.isClosed()) {
                c.close();
            }
            close();
        }
        // Deletion runs only after the cursor is closed. deleteHistory takes the same class lock,
        // which Java allows to be re-entered. A removed row with a null video id is deleted by
        // url, and with both null, only the rows with neither are deleted.
        for (NxbInfo remove_info : remove_list) {
            deleteHistory(context, remove_info);
        }
        return list;
    }

    /**
     * get map of download tasks by video id; entries without a usable stored file are deleted
     */
    public synchronized static HashMap<String, NxbOfflinePlaybackInfo> getOfflinePlaybackMap(Context context) {
        // Same query, decoding and removal rule as getOfflinePlaybackList. Only the result
        // container differs.
        HashMap<String, NxbOfflinePlaybackInfo> map = new HashMap<String, NxbOfflinePlaybackInfo>();
        ArrayList<NxbInfo> remove_list = new ArrayList<NxbInfo>();
        open(context);
        if (mDBHelper != null) {
            String sql_left_join = "SELECT offline_playback_list_table.*, subtitle_list_table.video_id as playback_video_id, subtitle_list_table.subtitle, programme_list_table.programme_id as playback_programme_id, programme_list_table.programme_image_path, programme_list_table.programme_image_dic FROM offline_playback_list_table LEFT JOIN subtitle_list_table on offline_playback_list_table.video_id=playback_video_id LEFT JOIN programme_list_table on offline_playback_list_table.programme_id=playback_programme_id ORDER BY offline_playback_list_table._id DESC";
            Cursor c = mDBHelper.openDb().rawQuery(sql_left_join, null);
            if (c.moveToFirst()) {
                do {
                    String video_id = c.getString(c.getColumnIndex(VIDEO_ID));
                    String programme_id = c.getString(c.getColumnIndex(PROGRAMME_ID));
                    String url = c.getString(c.getColumnIndex(URL));
                    String title = c.getString(c.getColumnIndex(TITLE));
                    String type = c.getString(c.getColumnIndex(TYPE));
                    String imagePath = c.getString(c.getColumnIndex(IMAGEPATH));
                    String programmeImagePath = c.getString(c.getColumnIndex("programme_image_path"));
                    String userToken = c.getString(c.getColumnIndex(USERTOKEN));
                    String synopsis = c.getString(c.getColumnIndex(SYNOPSIS));
                    String extra = c.getString(c.getColumnIndex(EXTRA));
                    String store_path = c.getString(c.getColumnIndex(STORE_PATH));
                    int store_bandwidth = c.getInt(c.getColumnIndex(STORE_BANDWIDTH));
                    int store_percent = c.getInt(c.getColumnIndex(STORE_PERCENT));
                    double store_length = c.getDouble(c.getColumnIndex(STORE_LENGTH));
                    String updatedTime = c.getString(c.getColumnIndex(UPDATED_TIME));
                    String imageDic = c.getString(c.getColumnIndex(IMAGE_DIC));
                    String programmeImageDic = c.getString(c.getColumnIndex("programme_image_dic"));
                    String contentId = c.getString(c.getColumnIndex(CONTENT_ID));
                    String segmentId = c.getString(c.getColumnIndex(SEGMENT_ID));
                    String subtitle_str = c.getString(c.getColumnIndex("subtitle"));
                    String keyserver = c.getString(c.getColumnIndex(WVKEYSERVER));
                    HashMap<String,String> headers = new HashMap<>();
                    HashMap<String,String> wvkey_headers = new HashMap<>();
                    Gson gson = new Gson();
                    Type typeOfHashMap = new TypeToken<HashMap<String, String>>() { }.getType();
                    try {
                        headers = gson.fromJson(c.getString(c.getColumnIndex(HEADERS)), typeOfHashMap);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        wvkey_headers = gson.fromJson(c.getString(c.getColumnIndex(WVKEY_HEADERS)),typeOfHashMap);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    NxbOfflinePlaybackInfo info = new NxbOfflinePlaybackInfo(video_id, programme_id, url, title, type, imagePath, programmeImagePath, userToken, synopsis, extra, store_bandwidth, store_percent, store_length, store_path, imageDic, programmeImageDic, contentId, segmentId, updatedTime);
                    info.setWVKeyServer(keyserver);
                    info.setHeaders(headers);
                    info.setWidevineKeyHeaders(wvkey_headers);
                    if (!TextUtils.isEmpty(subtitle_str)) {
                        info.setSubtitle(SubtitleHistory.getSubtitleString2List(subtitle_str));
                    }
                    Log.d(LOG_TAG, "info.toString : " + info.toString());
                    if (TextUtils.isEmpty(store_path)
                            || (info.getStorePercent() != 0
                            && !new File(store_path).exists())) {
                        remove_list.add(info);
                    } else {
                        // Keyed by video id. Rows arrive newest first, so when several rows share
                        // an id the older one is put later and wins. For example, rows with _id 7
                        // and 3 for one id leave the _id 3 entry in the map. A NULL video id
                        // becomes a null key.
                        map.put(video_id,info);
                    }
                } while (c.moveToNext());
            }
            if (!c.isClosed()) {
                c.close();
            }
            close();
        }
        // As in the list method, deletion waits until the cursor is closed and re-enters the class
        // lock through deleteHistory.
        for (NxbInfo remove_info : remove_list) {
            deleteHistory(context, remove_info);
        }
        return map;
    }

    /**
     * get the stored path of the video whose parent directory is parentPath
     */
    public synchronized static String getStorePath(Context context, String video_id, String parentPath) {
        Log.d(LOG_TAG, "getStorePath video_id : " + video_id + " parentPath : " + parentPath);
        String path = null;
        open(context);
        if (mDBHelper != null) {
            // A null id returns null without running a query.
            if (video_id != null) {
                Cursor cursor = mDBHelper.openDb().query(OFFLINE_ITEM_TABLE_NAME, null, VIDEO_ID + "=?", new String[]{video_id}, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        // Rows are checked in query order until one sits directly in parentPath.
                        // Inside this do-while, continue still evaluates moveToNext in the
                        // condition, so a row with a null path skips to the next row.
                        String store_path = cursor.getString(cursor.getColumnIndex(STORE_PATH));
                        // A row added from a plain NxbInfo has no store_path.
                        if (store_path == null) continue;
                        File file = new File(store_path);
                        // For example, "/a/b/v.mp4" has parent "/a/b", giving "/a/b/". So
                        // parentPath must end in a slash to match, and it must be non-null,
                        // because equals is called on it.
                        String check_parent = file.getParent() + "/";
                        if (parentPath.equals(check_parent)) {
                            path = store_path;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                close();
            }
        }
        Log.d(LOG_TAG, "getStorePath path : " + path);
        return path;
    }

    public synchronized static String getVideoPath(Context context, String video_id) {
        Log.d(LOG_TAG, "getVideoPath video_id : " + video_id);
        String path = null;
        open(context);
        if (mDBHelper != null) {
            if (video_id != null) {
                Cursor cursor = mDBHelper.openDb().query(OFFLINE_ITEM_TABLE_NAME, null, VIDEO_ID + "=?", new String[]{video_id}, null, null, null);
                if (cursor.moveToFirst()) {
                    // Without ORDER BY, the row read is whichever the query returns first. An
                    // empty url is reported as null, the same as no row.
                    String url = cursor.getString(cursor.getColumnIndex(URL));
                    if (!TextUtils.isEmpty(url)) {
                        path = url;
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                close();
            }
        }
        Log.d(LOG_TAG, "getStorePath path : " + path);
        return path;
    }

    /**
     * get the download task latest update time
     */
    public synchronized static String getStoredTime(Context context, String video_id) {
        Log.d(LOG_TAG, "getVideoPath video_id : " + video_id);
        String time = null;
        open(context);
        if (mDBHelper != null) {
            if (video_id != null) {
                Cursor cursor = mDBHelper.openDb().query(OFFLINE_ITEM_TABLE_NAME, null, VIDEO_ID + "=?", new String[]{video_id}, null, null, null);
                if (cursor.moveToFirst()) {
                    // NULL until updateDateTimeAndPercent or updateUrl stamps the row, because
                    // neither addHistory nor updateHistory writes updated_time.
                    time = cursor.getString(cursor.getColumnIndex(UPDATED_TIME));
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                close();
            }
        }
        Log.d(LOG_TAG, "getStoredTime : " + time);
        return time;
    }

    /**
     * get download task progress percentage, -1 if not found
     */
    public synchronized static int getPercent(Context context, NxbInfo info) {
        Log.d(LOG_TAG, "getPercent video_id : " + info.getVideoId());
        open(context);
        // -1 means no row matched or no helper was found. A matching row that stores 0 returns 0,
        // so the two cases stay distinct.
        int percent = -1;
        if (mDBHelper != null) {
            String where = VIDEO_ID + " = ?";
            String sql = "SELECT * FROM " + OFFLINE_ITEM_TABLE_NAME + " WHERE " + where;
            Log.d(LOG_TAG, "isExist where : " + where);
            Cursor c = mDBHelper.openDb().rawQuery(sql, new String[]{String.valueOf(info.getVideoId())});
            if (c.moveToFirst()) {
                // Only the first matching row is read. If duplicates disagree, which value comes
                // back depends on query order.
                percent = c.getInt(c.getColumnIndex(STORE_PERCENT));
            }
            if (!c.isClosed()) {
                c.close();
            }
            close();
        }
        Log.d(LOG_TAG, "getPercent percent : " + percent);
        return percent;
    }
}
