/*
 * Every database method is synchronized on the class, so calls from several download threads run
 * one after another. A row is created by addHistory with status 0. Later, updateHistory rewrites
 * the whole JSON list and the status together. isExist reports whether a row is already there, and
 * the list goes to and from text through the two Gson helpers at the end.
 */
package com.cydara.nexdownload.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydara.nexdownload.info.NxbInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access layer over subtitle_list_table: one row per video, its subtitle list as Gson JSON
 * (with the local paths once fetched) and a status, 1 when every subtitle is stored.
 */
public class SubtitleHistory {

    private static final String TABLE_NAME = "subtitle_list_table";
    private static final String VIDEO_ID = "video_id";
    private static final String SUBTITLE = "subtitle";
    private static final String SUBTITLE_STATUS = "subtitle_status";

    public synchronized static boolean isExist(Context context, String videoId) {
        // A row counts here whatever its status, unlike getStatus, which reads the value.
        Cursor c = DBOpenHelper.getInstance(context).openDb().query(TABLE_NAME, null, VIDEO_ID + " = ?",
                new String[]{String.valueOf(videoId)}, null, null, null);
        boolean exist = c.getCount() > 0;
        c.close();
        return exist;
    }

    public synchronized static void addHistory(Context context, String videoId, List<NxbInfo.SubtitleInfo> subtitles) {
        ContentValues values = new ContentValues();
        values.put(VIDEO_ID, videoId);
        values.put(SUBTITLE, getSubtitleList2String(subtitles));
        values.put(SUBTITLE_STATUS, 0);
        DBOpenHelper.getInstance(context).openDb().insert(TABLE_NAME, null, values);
    }

    /**
     * The stored status, 0 when the video has no row.
     */
    public synchronized static int getStatus(Context context, String videoId) {
        Cursor c = DBOpenHelper.getInstance(context).openDb().query(TABLE_NAME, new String[]{SUBTITLE_STATUS},
                VIDEO_ID + " = ?", new String[]{String.valueOf(videoId)}, null, null, null);
        // When there is no row, moveToFirst is false and the answer is 0. With several rows, the
        // first one wins.
        int status = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return status;
    }

    public synchronized static void updateHistory(Context context, String videoId, List<NxbInfo.SubtitleInfo> subtitles, int status) {
        ContentValues values = new ContentValues();
        values.put(SUBTITLE, getSubtitleList2String(subtitles));
        values.put(SUBTITLE_STATUS, status);
        // The match is by video id only, so a video without a row stays without one, since update
        // inserts nothing.
        DBOpenHelper.getInstance(context).openDb().update(TABLE_NAME, values, VIDEO_ID + " = ?",
                new String[]{String.valueOf(videoId)});
    }

    public synchronized static void deleteHistory(Context context, String videoId) {
        DBOpenHelper.getInstance(context).openDb().delete(TABLE_NAME, VIDEO_ID + " = ?",
                new String[]{String.valueOf(videoId)});
    }

    public static String getSubtitleList2String(List<NxbInfo.SubtitleInfo> subtitles) {
        // Gson writes a null list as the text null, which getSubtitleString2List reads back as an
        // empty list.
        return new Gson().toJson(subtitles);
    }

    /**
     * The inverse of getSubtitleList2String; an unreadable text gives an empty list.
     */
    public static List<NxbInfo.SubtitleInfo> getSubtitleString2List(String subtitles) {
        try {
            // The anonymous TypeToken keeps the element type that erasure would lose. Gson returns
            // null for null or empty text, hence the check below.
            List<NxbInfo.SubtitleInfo> list = new Gson().fromJson(subtitles,
                    new TypeToken<ArrayList<NxbInfo.SubtitleInfo>>() { }.getType());
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
            // Malformed JSON makes Gson throw, and the method falls through to an empty list.
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
