package com.cydara.nexdownload.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 *
 *	Database helper class, contains getWritableDatabase() in order to access local 
 *  database in SQLite. Also contain openDB()
 */

public class DBOpenHelper extends SQLiteOpenHelper{
	
	public static DBOpenHelper mDBHelperInstance;
	private static Context mContext;
	private static SQLiteDatabase mDB;
	private static boolean mainTmpDirSet = false;
	
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME ="playback.db";
	
	/**
	 * 
	 * @param context
	 * 	
	 * 	return mDBHelperInstance object
	 */
	public static synchronized DBOpenHelper getInstance(Context context){
	    
		// The context is only used on the first call. Later callers get the existing instance
		// whatever context they pass.
		if (mDBHelperInstance == null) {
			// The application context is kept instead of the caller's, so the static field does
			// not hold an Activity alive.
			mContext= context.getApplicationContext();
			mDBHelperInstance = new DBOpenHelper(mContext);
		}
 		return mDBHelperInstance;
	}	

	/**
	 * 	Check current mDB object and return back the mDB object or get new mDB object
	 * @return
	 *  	If mDB == null, will get mDB object through getWritableDatabase().
	 *      and return mDB object.
	 */
	
	public SQLiteDatabase openDb() {
		// One writable database is cached in a static field and reused for every later call. This
		// method is not synchronized, unlike getInstance().
		if (mDB == null) {
			mDB = this.getWritableDatabase();
		}
		return mDB;
	}
	
	/**
	 * @see android.database.sqlite.SQLiteOpenHelper#getReadableDatabase()
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}
	
	public DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 * Create sqlite table
	 */
	public void onCreate(SQLiteDatabase db) {
	    // The image and subtitle status columns default to 0 when an insert leaves them out.
	    db.execSQL("CREATE TABLE IF NOT EXISTS offline_playback_list_table "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
				+ ",video_id TEXT "
				+ ",programme_id TEXT "
				+ ",url TEXT "
				+ ",title TEXT "
				+ ",type TEXT "
				+ ",imagepath TEXT "
				+ ",usertoken TEXT "
				+ ",synopsis TEXT "
				+ ",extra TEXT "
				+ ",store_path TEXT "
				+ ",image_dic TEXT "
				+ ",image_status INTEGER NOT NULL DEFAULT 0 "
				+ ",content_id TEXT "
				+ ",segment_id TEXT "
				+ ",store_bandwidth INTEGER "
				+ ",store_percent INTEGER "
				+ ",store_length REAL "
				+ ",updated_time TEXT "
				+ ",keyserver TEXT "
				+ ",headers TEXT "
		        + ",wvkey_headers TEXT);");
	    db.execSQL("CREATE TABLE IF NOT EXISTS subtitle_list_table " 
	    		+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT " 
				+ ",video_id TEXT " 
				+ ",subtitle TEXT "
				+ ",subtitle_status INTEGER NOT NULL DEFAULT 0);");
	    db.execSQL("CREATE TABLE IF NOT EXISTS programme_list_table " 
	    		+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT "
				+ ",programme_id TEXT "
				+ ",programme_image_path TEXT "
				+ ",programme_image_dic TEXT "
				+ ",programme_image_status INTEGER NOT NULL DEFAULT 0);");
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	    //Drop sqlite table
	    db.execSQL("DROP TABLE IF EXISTS offline_playback_list_table");
	    // Any rise in DATABASE_VERSION drops all three tables and recreates them empty, losing
	    // every stored download record.
	    db.execSQL("DROP TABLE IF EXISTS subtitle_list_table");
	    db.execSQL("DROP TABLE IF EXISTS programme_list_table");

		onCreate(db);
	}
	
	
	
}
