/*
 * Opens the app's SQLite database file and, when the file has no schema yet, builds its single msg
 * table. The three constructors chain down to the SQLiteOpenHelper one, which calls onCreate on
 * first open.
 */
package com.solleno.ihotku.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	static String dbName = "ihotku.db";
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The name argument is not passed on: every constructor opens the file named by dbName.
		super(context, dbName, factory, version);
	}

	public DatabaseHelper(Context context, String name, int version) {
		this(context, dbName, null, version);
	}

	public DatabaseHelper(Context context) {
		this(context, dbName, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// msg_id is assigned by SQLite on insert; the two text columns are declared with lengths
		// that SQLite does not enforce.
		String sql = "create table msg (msg_id integer primary key autoincrement,"
				+ "msg_content varchar(200),"
				+ "msg_time varchar(20)," + "status integer);";
		db.execSQL(sql);
	}

	/**
	 * With an empty body, a higher version number leaves the msg table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
