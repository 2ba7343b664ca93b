/*
 * Creates the app's SQLite database from the schema strings in UrTable and builds the device-list
 * and notice tables on first open; upgrade and downgrade only log, and a downgrade goes through
 * the upgrade path.
 */
package com.evmetra.sido.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, UrTable.DATABASE_NAME, null, UrTable.DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        Log.d("Ur hkl", "onCreate()")
        db.execSQL(UrTable.SQL_CREATE_DEVICE_LIST)
        db.execSQL(UrTable.SQL_CREATE_NOTICE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d("Ur hkl", "onUpgrade()")
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d("Ur hkl", "onDowngrade()")
        onUpgrade(db, oldVersion, newVersion)
    }
}
