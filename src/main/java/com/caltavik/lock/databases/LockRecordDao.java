/*
 * SQLite store of the last unlock time for each app package, kept as one row per package in the
 * lock_record table, which is created on first open.
 */
package com.caltavik.lock.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LockRecordDao extends SQLiteOpenHelper {

    public LockRecordDao(Context context) {
        super(context, "lock_record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE lock_record (package_name TEXT PRIMARY KEY, unlock_time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void updateRecord(String packageName) {
        // INSERT OR REPLACE on the package_name primary key overwrites the earlier row, so only
        // the latest time, in epoch milliseconds, is kept for each package.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO lock_record VALUES (?, ?)",
                new Object[]{packageName, System.currentTimeMillis()});
    }
}
