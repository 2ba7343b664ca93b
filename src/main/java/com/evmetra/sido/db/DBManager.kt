/*
 * Stores BLE device records and notices in two tables of a local SQLite database, reached through
 * one shared DBManager per process. getInstance builds the manager and its DatabaseHelper once
 * under a lock, and every later call reuses that instance. Each method then asks the helper for a
 * database handle. Writers copy model fields into ContentValues keyed by the DBContract column
 * names. Readers walk a cursor row by row back into BleModel or NoticeModel lists and close the
 * cursor after the walk.
 */
package com.evmetra.sido.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import com.evmetra.sido.db.DBContract.BleDeviceEntry
import com.evmetra.sido.db.DBContract.NoticeEntry
import com.evmetra.sido.util.CLOG

class DBManager private constructor(context: Context) {
    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees the fully assigned instance that
         * another thread wrote.
         */
        @Volatile
        private var INSTANCE: DBManager? = null

        /**
         * Double-checked: the unlocked read serves the common case, and the second check inside
         * synchronized stops two threads that both saw null from building two managers. Only the
         * context from the first call reaches the helper; contexts passed on later calls are
         * ignored.
         */
        fun getInstance(context: Context): DBManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DBManager(context).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * The only path to the database; every method below asks it for a writable handle instead of
     * keeping one in a field.
     */
    private val dbHelper: DatabaseHelper

    init {
        dbHelper = DatabaseHelper(context)
        CLOG.debug("init()")
    }

    //-------BleDevice table Function-----------------
    @Throws(SQLiteConstraintException::class)
    fun insertDevice(model: BleModel): Boolean {
        // All six model fields are written, so the new row mirrors the BleModel. The row id from
        // insert, which is -1 when the insert fails, is only logged, and the method returns true
        // in both cases.
        val db = dbHelper.writableDatabase;
        val values = ContentValues()
        values.put(BleDeviceEntry.COLUMN_ADDRESS, model.address)
        values.put(BleDeviceEntry.COLUMN_NAME, model.name)
        values.put(BleDeviceEntry.COLUMN_UUID, model.uuid)
        values.put(BleDeviceEntry.COLUMN_UR_TYPE, model.urType)
        values.put(BleDeviceEntry.COLUMN_LAST_CONNECT_TIME, model.lastConnectTime)
        values.put(BleDeviceEntry.COLUMN_LAST_CLEAR_TIME, model.lastClearTime)
        val newRowId = db.insert(BleDeviceEntry.TABLE_NAME, null, values)
        CLOG.debug("insertDevice() newRowId=$newRowId")
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun updateDevice(model: BleModel): Boolean {
        val db = dbHelper.writableDatabase;
        val values = ContentValues()
        // Only the two timestamps are set; address, name, uuid and urType keep the values they
        // were inserted with.
        values.put(BleDeviceEntry.COLUMN_LAST_CONNECT_TIME, model.lastConnectTime)
        values.put(BleDeviceEntry.COLUMN_LAST_CLEAR_TIME, model.lastClearTime)

        // Which row to update, based on the address
        val selection = BleDeviceEntry.COLUMN_ADDRESS + "=?"
        // The address is bound as an argument, so a value such as AA:BB becomes WHERE address =
        // 'AA:BB' without any quoting in the SQL text, and every row with that address gets both
        // timestamps.
        val selectionArgs = arrayOf(model.address)
        // 0 means no row had this address.
        val updatedRows = db.update(
            BleDeviceEntry.TABLE_NAME,
            values,
            selection,
            selectionArgs
        )
        CLOG.debug("updateDevice() updatedRows=$updatedRows")
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun selectDevices(): ArrayList<BleModel> {
        val modelList: ArrayList<BleModel> = ArrayList()
        val db = dbHelper.writableDatabase;
        var cursor: Cursor
        try {
            // Newest connection first: stored times 5, 9 and 7 come back in the order 9, 7, 5.
            cursor =
                db.rawQuery(
                    "select * from ${BleDeviceEntry.TABLE_NAME}" +
                            " ORDER BY ${BleDeviceEntry.COLUMN_LAST_CONNECT_TIME} DESC",
                    null
                )
        } catch (e: SQLiteException) {
            // if table not yet present, return an empty list
            return ArrayList()
        }

        // Declared once outside the loop and reassigned for each row; each model gets the values
        // read for its own row.
        var address: String
        var name: String
        var uuid: String
        var urType: Int
        var lastConnectTime: Long
        var lastClearTime: Long

        // moveToFirst is false on an empty result, so the loop is skipped and an empty list is
        // returned; otherwise the cursor steps forward until it passes the last row.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // getColumnIndex looks each name up in the select * result, so the reads do not
                // depend on the order of columns in the table.
                address = cursor.getString(cursor.getColumnIndex(BleDeviceEntry.COLUMN_ADDRESS))
                name = cursor.getString(cursor.getColumnIndex(BleDeviceEntry.COLUMN_NAME))
                uuid = cursor.getString(cursor.getColumnIndex(BleDeviceEntry.COLUMN_UUID))
                urType = cursor.getInt(cursor.getColumnIndex(BleDeviceEntry.COLUMN_UR_TYPE))
                lastConnectTime =
                    cursor.getLong(cursor.getColumnIndex(BleDeviceEntry.COLUMN_LAST_CONNECT_TIME))
                lastClearTime =
                    cursor.getLong(cursor.getColumnIndex(BleDeviceEntry.COLUMN_LAST_CLEAR_TIME))

                val model = BleModel(
                    address,
                    name,
                    uuid,
                    urType,
                    lastConnectTime,
                    lastClearTime
                )
                modelList.add(model)
                cursor.moveToNext()
            }
        }
        // Closed only after the walk, because the getString, getInt and getLong calls above read
        // from the open cursor.
        cursor.close()

        return modelList
    }

    @Throws(SQLiteConstraintException::class)
    fun selectDevices(address: String): ArrayList<BleModel> {
        val modelList: ArrayList<BleModel> = ArrayList()
        val db = dbHelper.writableDatabase;
        var cursor: Cursor
        try {
            // The address is bound through the argument array, so its characters are never read as
            // SQL.
            cursor =
                db.rawQuery("select * from ${BleDeviceEntry.TABLE_NAME} where ${BleDeviceEntry.COLUMN_ADDRESS} = ?", arrayOf(address))
        } catch (e: SQLiteException) {
            // if table not yet present, return an empty list
            return ArrayList()
        }

        // This local shadows the address parameter; once the query has run, each row's stored
        // address is read into it.
        var address: String
        var name: String
        var uuid: String
        var urType: Int
        var lastConnectTime: Long
        var lastClearTime: Long

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                address = cursor.getString(cursor.getColumnIndex(BleDeviceEntry.COLUMN_ADDRESS))
                name = cursor.getString(cursor.getColumnIndex(BleDeviceEntry.COLUMN_NAME))
                uuid = cursor.getString(cursor.getColumnIndex(BleDeviceEntry.COLUMN_UUID))
                urType = cursor.getInt(cursor.getColumnIndex(BleDeviceEntry.COLUMN_UR_TYPE))
                lastConnectTime =
                    cursor.getLong(cursor.getColumnIndex(BleDeviceEntry.COLUMN_LAST_CONNECT_TIME))
                lastClearTime =
                    cursor.getLong(cursor.getColumnIndex(BleDeviceEntry.COLUMN_LAST_CLEAR_TIME))

                val model = BleModel(
                    address,
                    name,
                    uuid,
                    urType,
                    lastConnectTime,
                    lastClearTime
                )
                modelList.add(model)
                cursor.moveToNext()
            }
        }
        cursor.close()

        return modelList
    }

    @Throws(SQLiteConstraintException::class)
    fun deleteDevice(model: BleModel): Boolean {
        val db = dbHelper.writableDatabase;
        // Rows are matched on the name column, so one call removes every stored device with the
        // model's name, whatever its address.
        val selection = BleDeviceEntry.COLUMN_NAME + "=?"
        val selectionArgs = arrayOf(model.name)
        val deletedRows = db.delete(
            BleDeviceEntry.TABLE_NAME, selection, selectionArgs
        )
        CLOG.debug("deleteDevice() RowCount=$deletedRows")
        return true
    }

    //-------Notice table Function-----------------
    @Throws(SQLiteConstraintException::class)
    fun insertNotice(model: NoticeModel): Boolean {
        val db = dbHelper.writableDatabase;
        val values = ContentValues()
        // The six NoticeModel fields map one to one onto the notice columns; btAddress is stored
        // under the column named address, the same name the device table uses.
        values.put(NoticeEntry.COLUMN_TITLE, model.title)
        values.put(NoticeEntry.COLUMN_MESSAGE, model.message)
        values.put(NoticeEntry.COLUMN_NOTICE_TYPE, model.noticeType)
        values.put(NoticeEntry.COLUMN_STATE, model.state)
        values.put(NoticeEntry.COLUMN_DATE, model.date)
        values.put(NoticeEntry.COLUMN_BT_ADDRESS, model.btAddress)
        val newRowId: Long = db.insert(NoticeEntry.TABLE_NAME, null, values)
        CLOG.debug("insertNotice() newRowId=$newRowId")
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun updateNotice(model: NoticeModel): Boolean {
        val db = dbHelper.writableDatabase;
        val values = ContentValues()
        // Only the state is written, and rows are matched on btAddress alone, so every notice
        // stored for that address takes the new state.
        values.put(NoticeEntry.COLUMN_STATE, model.state)

        // Which row to update, based on the address
        val selection = NoticeEntry.COLUMN_BT_ADDRESS + "=?"
        val selectionArgs = arrayOf(model.btAddress)
        val updatedRows = db.update(
            NoticeEntry.TABLE_NAME,
            values,
            selection,
            selectionArgs
        )
        CLOG.debug("updateNotice() updatedRows=$updatedRows")
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun selectNotices(): ArrayList<NoticeModel> {
        val modelList: ArrayList<NoticeModel> = ArrayList()
        val db = dbHelper.writableDatabase;
        var cursor: Cursor
        try {
            // Sorted by date descending, so a notice dated 42 is listed before one dated 17.
            cursor =
                db.rawQuery(
                    "select * from ${NoticeEntry.TABLE_NAME}" +
                            " ORDER BY ${NoticeEntry.COLUMN_DATE} DESC",
                    null
                )
        } catch (e: SQLiteException) {
            // if table not yet present, return an empty list
            return ArrayList()
        }

        var title: String
        var message: String
        var type: String
        var state: Int
        var date: Long
        var address: String
        // Handles an empty result like the device readers do: moveToFirst returns false and the
        // list stays empty.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                title = cursor.getString(cursor.getColumnIndex(NoticeEntry.COLUMN_TITLE))
                message = cursor.getString(cursor.getColumnIndex(NoticeEntry.COLUMN_MESSAGE))
                type = cursor.getString(cursor.getColumnIndex(NoticeEntry.COLUMN_NOTICE_TYPE))
                state = cursor.getInt(cursor.getColumnIndex(NoticeEntry.COLUMN_STATE))
                date = cursor.getLong(cursor.getColumnIndex(NoticeEntry.COLUMN_DATE))
                address = cursor.getString(cursor.getColumnIndex(NoticeEntry.COLUMN_BT_ADDRESS))

                // Values are passed by position in the order title, message, type, state, date,
                // address, so reordering the columns means reordering this call too.
                val model = NoticeModel(
                    title,
                    message,
                    type,
                    state,
                    date,
                    address
                )

                modelList.add(model)
                cursor.moveToNext()
            }
        }
        cursor.close()

        return modelList
    }

    @Throws(SQLiteConstraintException::class)
    fun deleteNotice(model: NoticeModel): Boolean {
        val db = dbHelper.writableDatabase;
        // A notice is matched on address and date together. The date is passed as its decimal
        // text, so btAddress X with date 42 binds as the arguments X and 42 for the two
        // placeholders.
        val selection = NoticeEntry.COLUMN_BT_ADDRESS + "=? and " + NoticeEntry.COLUMN_DATE + "=?"
        val selectionArgs = arrayOf(model.btAddress, "${model.date}")
        val deletedRows = db.delete(
            NoticeEntry.TABLE_NAME, selection, selectionArgs
        )
        CLOG.debug("deleteNotice() RowCount=$deletedRows")
        return true
    }
}
