/*
 * Keeps the database name, the version and the CREATE TABLE statements that DatabaseHelper runs,
 * built from the DBContract column names so that both tables share an id key and three generic
 * text columns.
 */
package com.evmetra.sido.db

import com.evmetra.sido.db.DBContract.BaseEntry
import com.evmetra.sido.db.DBContract.BleDeviceEntry
import com.evmetra.sido.db.DBContract.NoticeEntry

interface UrTable {
    companion object {
        /**
         * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
         * framework call onUpgrade on an existing database.
         */
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "Ur.db"

        /**
         * IF NOT EXISTS makes the statement a no-op when the table is already there; the id is a
         * TEXT primary key, so each row needs its own key string and a duplicate insert fails.
         */
        val SQL_CREATE_DEVICE_LIST = "CREATE TABLE IF NOT EXISTS ${BleDeviceEntry.TABLE_NAME} (" +
                "${BaseEntry.COLUMN_ID} TEXT PRIMARY KEY," +
                "${BleDeviceEntry.COLUMN_ADDRESS} TEXT," +
                "${BleDeviceEntry.COLUMN_NAME} TEXT," +
                "${BleDeviceEntry.COLUMN_UUID} TEXT," +
                "${BleDeviceEntry.COLUMN_UR_TYPE} INTEGER," +
                "${BleDeviceEntry.COLUMN_LAST_CONNECT_TIME} LONG DEFAULT 0," +
                "${BleDeviceEntry.COLUMN_LAST_CLEAR_TIME} LONG DEFAULT 0," +
                "${BaseEntry.COLUMN_1} TEXT," +
                "${BaseEntry.COLUMN_2} TEXT," +
                "${BaseEntry.COLUMN_3} TEXT)"

        val SQL_CREATE_NOTICE = "CREATE TABLE IF NOT EXISTS ${NoticeEntry.TABLE_NAME} (" +
                "${BaseEntry.COLUMN_ID} TEXT PRIMARY KEY," +
                "${NoticeEntry.COLUMN_TITLE} TEXT," +
                "${NoticeEntry.COLUMN_MESSAGE} TEXT," +
                "${NoticeEntry.COLUMN_NOTICE_TYPE} TEXT," +
                "${NoticeEntry.COLUMN_STATE} INTEGER," +
                "${NoticeEntry.COLUMN_DATE} LONG DEFAULT 0," +
                "${NoticeEntry.COLUMN_BT_ADDRESS} TEXT," +
                "${BaseEntry.COLUMN_1} TEXT," +
                "${BaseEntry.COLUMN_2} TEXT," +
                "${BaseEntry.COLUMN_3} TEXT)"

        private val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS ${BleDeviceEntry.TABLE_NAME}"
    }
}
