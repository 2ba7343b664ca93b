/*
 * Collects the app's shared constants in an interface's companion object. These cover a release
 * flag, device type codes, extra and page codes, shared-preference keys and values, notification
 * keys, notice types and notice read states. As const vals they are inlined at each use site.
 */
package com.evmetra.sido.util

interface Const {

    companion object {

        /*
         * BuildConfig
         */
        const val IS_RELEASE_MODE = true

        /*
         * DeviceType
         */
        const val DEVICE_TYPE = "DEVICE_TYPE"
        const val DEVICE_TYPE_STOCKHOLM = 101
        const val DEVICE_TYPE_JESU = 102

        /*
         * Extras
         */
        const val EXTRA_PAGE = "EXTRA_PAGE"
        const val EXTRA_DEVICE_REGISTER_ADD_BACK_PAGE = 333
        /**
         * These extra page codes, 333 and 99999, differ from every PAGE_ value below.
         */
        const val EXTRA_TEST_MAIN_PAGE = 99999

        /*
         * SP
         */
        const val SP_NAME = "Ur"
        const val SP_IS_FIRST = "SP_IS_FIRST"
        const val SP_IS_TUTORIAL = "SP_IS_TUTORIAL"
        const val SP_IS_CREATE_NOTI_CHANNEL = "SP_IS_CREATE_NOTI_CHANNEL"

        /*
         * SP Setting
         */
        const val SP_SETTING_TEMPERATURE = "SP_SETTING_TEMPERATURE"
        const val SP_SETTING_BOIL = "SP_SETTING_BOIL"
        const val SP_SETTING_NOTICE = "SP_SETTING_NOTICE"

        /**
         * Boil setting values are strings, while the default temperature below is an Int.
         */
        const val SP_VALUE_BOIL_0 = "0"
        const val SP_VALUE_BOIL_1 = "1"

        const val DEFAULT_SETTING_TEMPERATURE = 100

        /**
         * Thirty days in milliseconds: 30 × 24 × 60 × 60 = 2,592,000 as Int, then × 1000L gives
         * 2,592,000,000 as Long, beyond Int.MAX_VALUE.
         */
        const val DEFAULT_CLEAR_TIME = 30 * 24 * 60 * 60 * 1000L

        /*
         * Notification Channel
         */
        const val NOTIFICATION_CHANNEL_ID = "noti"

        /*
         * Notification Name
         */
        const val NOTIFICATION_FINISH_BOILING = "NOTIFICATION_FINISH_BOILING"
        const val NOTIFICATION_NOT_ENOUGH_WATER = "NOTIFICATION_NOT_ENOUGH_WATER"

        /*
         * SP Notice
         */
        const val NOTICE_TYPE_NOTICE_CLEAR = "NOTICE_TYPE_NOTICE_CLEAR"
        const val NOTICE_TYPE_LAST_NOTICE = "NOTICE_TYPE_LAST_NOTICE"
        const val NOTICE_TYPE_TEXT = "NOTICE_TYPE_TEXT"

        /*
         * Setting State
         */
        const val NOTICE_STATE_NO_READ = 0
        const val NOTICE_STATE_READ = 1
        const val NOTICE_STATE_CLEAR_READ_CLEAR = 2

        /*
         * Pages
         */
        const val PAGE_TUTORIAL = 1
        const val PAGE_BLE_ON_OFF = 2
        const val PAGE_DEVICE_REGISTER =  3
        /**
         * Page codes use separate ranges: 1–3 for onboarding, 10001 and up for app pages, and
         * 30001 for notices.
         */
        const val PAGE_MAIN = 10001
        const val PAGE_SETTING = 10101
        const val PAGE_DEVICE_MANAGER = 10201
        const val PAGE_DEVICE_DETAIL = 10202
        const val PAGE_TERMS_SERVICE = 10301
        const val PAGE_FIRMWARE_UPDATE = 10401
        const val PAGE_NOTICE = 30001

    }

}
