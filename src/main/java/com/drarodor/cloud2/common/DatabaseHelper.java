/*
 * SQLite helper for the app's message table, held as a singleton bound to the application context.
 * onCreate builds the table with an autoincrement _id and text columns. insert, delete and query
 * open the database on every call. query returns all rows as ContentValues ordered by _id
 * descending, which is what puts the newest message first.
 */
package com.drarodor.cloud2.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库，保存推送消息
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_MESSAGE = "message";
	private static final String DATABASE_NAME = "cloud2.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper instance;
	private final Context appContext;

	private DatabaseHelper(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		// Any Activity context maps to the same application context, so pages share one helper; a
		// new one is made only when that context differs.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. Every column except _id is TEXT, so
		// values such as beforeNum come back as strings.
		db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
				+ " orderId TEXT, info TEXT, content TEXT, operateTime TEXT, userContent TEXT,"
				+ " beforeNum TEXT, tstime TEXT, read TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	/**
	 * 删除各列等于对应值的行
	 */
	public int delete(String table, String[] columns, String[] values) {
		StringBuilder where = new StringBuilder();
		// Columns {type, orderId} build "type = ? AND orderId = ?", and values are bound in the
		// same order, so the two arrays must line up one to one.
		for (String column : columns) {
			where.append(where.length() == 0 ? "" : " AND ").append(column).append(" = ?");
		}
		// Returns the number of rows deleted.
		return getWritableDatabase().delete(table, where.toString(), values);
	}

	/**
	 * 查询表中所有行，最新的在前
	 */
	public List<ContentValues> query(String table) {
		List<ContentValues> rows = new ArrayList<>();
		Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, "_id DESC");
		while (cursor.moveToNext()) {
			ContentValues row = new ContentValues();
			// Copies each column of the current row into the values under its column name.
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			rows.add(row);
		}
		cursor.close();
		return rows;
	}
}
