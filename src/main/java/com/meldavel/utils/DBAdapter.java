package com.meldavel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite copy of the signed-in account: user name, password and user number. Callers clear it on
 * log out or a failed login and read the rows back in order, keeping the last one.
 * getAllUsers columns: 0 row id, 1 user name, 2 password, 3 user number.
 */
public class DBAdapter {

	private static final String DATABASE_NAME = "tracker_users";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_USERS = "users";
	private static final String KEY_ROWID = "_id";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_USERNUMBER = "usernumber";

	private final DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_USERS + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_USERNAME + " TEXT, " + KEY_PASSWORD + " TEXT, " + KEY_USERNUMBER + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the current login is kept, so an older table is simply rebuilt.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
			onCreate(db);
		}
	}

	public DBAdapter(Context ctx) {
		dbHelper = new DatabaseHelper(ctx);
	}

	public DBAdapter open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 when the insert failed.
	 */
	public long insertUser(String username, String password, String usernumber) {
		ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, username);
		values.put(KEY_PASSWORD, password);
		values.put(KEY_USERNUMBER, usernumber);
		return db.insert(TABLE_USERS, null, values);
	}

	/**
	 * Removes every stored login; true when there was one.
	 */
	public boolean deleteUser() {
		return db.delete(TABLE_USERS, null, null) > 0;
	}

	public Cursor getAllUsers() {
		return db.query(TABLE_USERS, new String[] {KEY_ROWID, KEY_USERNAME, KEY_PASSWORD, KEY_USERNUMBER},
				null, null, null, null, KEY_ROWID);
	}
}
