package com.cydara.nexdownload.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Static access layer over programme_list_table: one row per programme with its image URL, the
 * local image path and a status, 1 when the image is stored. Downloads of one programme share it.
 */
public class ProgrammeHistory {

    private static final String TABLE_NAME = "programme_list_table";
    private static final String PROGRAMME_ID = "programme_id";
    private static final String PROGRAMME_IMAGE_PATH = "programme_image_path";
    private static final String PROGRAMME_IMAGE_DIC = "programme_image_dic";
    private static final String PROGRAMME_IMAGE_STATUS = "programme_image_status";

    /**
     * True when the programme's image is already stored (status 1).
     */
    public synchronized static boolean isDownloaded(Context context, String programmeId) {
        Cursor c = DBOpenHelper.getInstance(context).openDb().query(TABLE_NAME, null,
                PROGRAMME_ID + " = ? AND " + PROGRAMME_IMAGE_STATUS + " = 1",
                new String[]{String.valueOf(programmeId)}, null, null, null);
        boolean downloaded = c.getCount() > 0;
        c.close();
        return downloaded;
    }

    /**
     * Adds the programme's row, or sets the image URL of the row it already has.
     */
    public synchronized static void addHistory(Context context, String programmeId, String imageUrl) {
        ContentValues values = new ContentValues();
        values.put(PROGRAMME_IMAGE_PATH, imageUrl);
        String[] whereArgs = new String[]{String.valueOf(programmeId)};
        if (DBOpenHelper.getInstance(context).openDb().update(TABLE_NAME, values, PROGRAMME_ID + " = ?", whereArgs) == 0) {
            values.put(PROGRAMME_ID, programmeId);
            DBOpenHelper.getInstance(context).openDb().insert(TABLE_NAME, null, values);
        }
    }

    public synchronized static void updateHistory(Context context, String programmeId, String imageDic, int status) {
        ContentValues values = new ContentValues();
        values.put(PROGRAMME_IMAGE_DIC, imageDic);
        values.put(PROGRAMME_IMAGE_STATUS, status);
        DBOpenHelper.getInstance(context).openDb().update(TABLE_NAME, values, PROGRAMME_ID + " = ?",
                new String[]{String.valueOf(programmeId)});
    }

    public synchronized static String getProgrammeImageDic(Context context, String programmeId) {
        Cursor c = DBOpenHelper.getInstance(context).openDb().query(TABLE_NAME, new String[]{PROGRAMME_IMAGE_DIC},
                PROGRAMME_ID + " = ?", new String[]{String.valueOf(programmeId)}, null, null, null);
        String dic = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return dic;
    }

    public synchronized static void deleteHistory(Context context, String programmeId) {
        DBOpenHelper.getInstance(context).openDb().delete(TABLE_NAME, PROGRAMME_ID + " = ?",
                new String[]{String.valueOf(programmeId)});
    }
}
