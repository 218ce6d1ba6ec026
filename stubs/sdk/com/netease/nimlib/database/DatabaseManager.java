package com.netease.nimlib.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.nimlib.NimCore;

/**
 * Stand-in for the NetEase IM SDK's database (the SDK can't be had here): SQLite holding the SDK's
 * team table (id, name, mute) and team member table (tid, account, nick), for NimCore's context.
 */
public final class DatabaseManager {

    private static DatabaseManager instance;

    private final Context context;
    private final Database database;

    private DatabaseManager(Context context) {
        this.context = context;
        this.database = new Database(new SQLiteOpenHelper(context, "nim.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE team (id TEXT PRIMARY KEY, name TEXT, mute INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE tuser (tid TEXT, account TEXT, nick TEXT, PRIMARY KEY (tid, account))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase());
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null || instance.context != NimCore.getContext()) {
            instance = new DatabaseManager(NimCore.getContext());
        }
        return instance;
    }

    public Database getDatabase() {
        return database;
    }

    /** The SDK's database. */
    public static final class Database {

        private final SQLiteDatabase db;

        Database(SQLiteDatabase db) {
            this.db = db;
        }

        public Cursor rawQuery(String sql) {
            return db.rawQuery(sql, null);
        }

        public Cursor rawQuery(String sql, String[] args) {
            return db.rawQuery(sql, args);
        }

        public void execSQL(String sql, Object[] args) {
            db.execSQL(sql, args);
        }
    }
}
