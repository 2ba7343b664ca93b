/*
 * Holds the table and column names that the SQL in DBManager uses, grouped by table in companion
 * objects so callers read them as class constants.
 */
package com.evmetra.sido.db

import android.provider.BaseColumns

object DBContract {
    class BaseEntry : BaseColumns {
        companion object {
            /**
             * Reuses the framework's _ID column name from BaseColumns.
             */
            val COLUMN_ID = BaseColumns._ID
            val COLUMN_1 = "c1"
            val COLUMN_2 = "c2"
            val COLUMN_3 = "c3"
        }
    }

    class NoticeEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "notice_list"
            val COLUMN_TITLE = "title"
            val COLUMN_MESSAGE = "message"
            val COLUMN_NOTICE_TYPE = "notice_type"
            val COLUMN_STATE = "state"
            val COLUMN_DATE = "date"
            /**
             * Same column name as BleDeviceEntry.COLUMN_ADDRESS, but in a different table.
             */
            val COLUMN_BT_ADDRESS = "address"
        }
    }

    class BleDeviceEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "device_list"
            val COLUMN_ADDRESS = "address"
            val COLUMN_NAME = "name"
            val COLUMN_UUID = "uuid"
            val COLUMN_UR_TYPE = "urType"
            val COLUMN_LAST_CONNECT_TIME = "lastConnectTime"
            val COLUMN_LAST_CLEAR_TIME = "lastClearTime"
        }
    }
}
