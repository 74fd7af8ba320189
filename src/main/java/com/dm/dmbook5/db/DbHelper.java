/*
 * SQLite helper for one SESSION table with a unique login column and a token column. Callers open
 * a database and read the stored token with getSession. They can then empty the table with
 * cleanSession.
 */
package com.dm.dmbook5.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

public class DbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "DinectData";
	private static final int DATABASE_VERSION = 225;
	private static final String TABLE_SESSION = "SESSION";
	private static final String SESSION_LOGIN = "login";
	private static final String SESSION_TOKEN = "token";

	public DbHelper(@NonNull Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(@NonNull SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SESSION + "("
				+ SESSION_LOGIN + " TEXT UNIQUE,"
				+ SESSION_TOKEN + " TEXT" + ")");
	}

	/**
	 * Any upgrade just reruns the IF NOT EXISTS create, so an existing SESSION table and its rows
	 * stay as they are.
	 */
	@Override
	public void onUpgrade(@NonNull SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		onCreate(sqLiteDatabase);
	}

	public String getSession(@NonNull SQLiteDatabase db) {
		// The null projection returns all columns in table order, login then token, and the limit
		// "1" fetches at most one row.
		Cursor session = db.query(TABLE_SESSION, null, null,
				null, null, null, "1");
		String token = null;
		// An empty table leaves token as null. Otherwise column index 1 is the token of the first
		// row returned.
		if (session.moveToFirst()) {
			token = session.getString(1);
		}
		session.close();

		return token;
	}

	public void cleanSession(@NonNull SQLiteDatabase db) {
		db.delete(TABLE_SESSION, null, null);
	}
}
