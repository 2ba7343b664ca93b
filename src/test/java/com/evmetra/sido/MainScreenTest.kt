/*
 * Checks the main screen against a connected fake kettle. It covers target temperature, boil
 * option and on/off commands, confirmation dialogs while boiling, popups and notifications for
 * kettle events, the top bar, and screen recreation. The connected helper saves a registration row
 * for the fake and opens the main page, so each test starts from a live link. Touch, frame and
 * dialog helpers stand in for a user. Frame delivery is paused and advanced in 16 ms steps, so
 * boiling animations run without keeping the looper busy. Moving the process to a cached
 * importance makes kettle events post notifications rather than dialogs.
 */
package com.evmetra.sido

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.db.NoticeModel
import com.evmetra.sido.fragment.DeviceManagerFragment
import com.evmetra.sido.fragment.MainFragment
import com.evmetra.sido.fragment.NoticeFragment
import com.evmetra.sido.fragment.SettingFragment
import com.evmetra.sido.stubs.FakeKettle
import com.evmetra.sido.view.VerticalViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The main screen's controls and the kettle's events. */
class MainScreenTest : AppTest() {
    val kettle by lazy { FakeKettle("BONKETTLE_EC62", "E8:A0:42:25:EC:62").install() }
    /**
     * Re-read on each access, so it always reflects the notification manager's current state.
     */
    val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    // Frames come only as the clock moves, so the endless boiling bubbles let the looper go idle.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Saves a row for the fake's address before opening page 10001, the page the intro routes to
     * once a kettle is saved, then runs six steps so the first exchange with the kettle completes.
     */
    fun connected(): MainActivity {
        kettle
        DBManager.getInstance(app).insertDevice(BleModel(kettle.device.address, "BONKETTLE_EC62", "", 101, 0, System.currentTimeMillis()))
        return main(10001).also { run(6) }
    }

    /** Moves the clock one frame at a time, as a screen would, so no frame waits behind a longer step. */
    fun frames(ms: Int) = repeat(ms / 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    /**
     * Reads the text as a String so it can be compared with assertEquals.
     */
    fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * Presses a button on the most recent dialog and runs two steps so the resulting commands and
     * screen changes land.
     */
    fun answer(button: Int) = ShadowDialog.getLatestDialog().findViewById<View>(button).performClick().also { run(2) }
    /** Touches the bar where [progress] lies and lifts the finger there. */
    fun seek(main: MainActivity, progress: Int) = main.findViewById<SeekBar>(R.id.mainSeekbar).run {
        // The touch point is the left padding plus the padded track width scaled by progress over
        // max. For example, with a 200-pixel track, no padding and a max of 12, progress 5 is
        // touched at about x 83.
        val x = paddingLeft + (width - paddingLeft - paddingRight) * progress / max.toFloat()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1f, 0))
        run(1)
    }
    /**
     * Reports the drawable resource the view's background was built from, so tests can tell the
     * icon states apart.
     */
    fun resId(main: MainActivity, id: Int) = shadowOf(main.findViewById<View>(id).background).createdFromResId
    /**
     * Reports this app's only process at a cached importance, so the app takes itself to be in the
     * background and posts notifications where it would otherwise show popups.
     */
    fun background() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName)).apply { importance = RunningAppProcessInfo.IMPORTANCE_CACHED }))

    @Test
    fun targetTemperatureIsSentSavedAndGuided() {
        val main = connected()
        // The assertions tie progress 5 to 65 degrees. The pager follows the same index, and the
        // value is both sent to the kettle and saved.
        seek(main, 5)
        assertEquals("65", text(main, R.id.textSettingTemp))
        assertEquals(5, main.findViewById<VerticalViewPager>(R.id.mainViewPager).currentItem)
        assertEquals(65, kettle.setTemperature)
        assertEquals(65, prefs().getInt("SP_SETTING_TEMPERATURE", 0))
    }

    @Test
    fun boilOptionIsSentSavedAndShown() {
        val main = connected()
        click(main, R.id.mainBoilOption1Btn)
        run(1)
        assertEquals(1, kettle.option)
        assertEquals("1", prefs().getString("SP_SETTING_BOIL", ""))
        assertEquals(R.drawable.boil_button_100_temp_active_icon, resId(main, R.id.mainBoilImageview1))
    }

    @Test
    fun boilOnOffAsksSendsAndFollowsTheKettle() {
        // The fake starts at 90 degrees, so the smoothed boiling display must start from 90 once
        // boiling is confirmed.
        kettle.temperature = 90
        val main = connected()
        val f = shown(main) as MainFragment
        click(main, R.id.mainBoilOnoffBtn)
        assertEquals(app.getString(R.string.popup_boil_on), dialog())
        // Boiling starts only after the dialog is confirmed. The button, the status text and the
        // bubble layout must all follow.
        answer(R.id.btnConfirm)
        assertTrue(kettle.boiling)
        assertEquals("ON", text(main, R.id.mainBoilOnoffBtn))
        assertEquals(app.getString(R.string.main_cradle_boil), text(main, R.id.mainCurrentTempMsgTextview))
        assertTrue(main.findViewById<ViewGroup>(R.id.barBoilAniLayout).childCount > 0)
        // Advances about one second in frame-sized steps (62 steps of 16 ms) so the smoothing
        // logic picks up the boiling state.
        frames(1000)
        assertEquals(90, f.startCurrentTemp)
        assertEquals(f.HANDLER_MSG_SMOOTH_TEMP_BOILING, f.stateSmoothBoil)

        click(main, R.id.mainBoilOnoffBtn)
        assertEquals(app.getString(R.string.popup_boil_off), dialog())
        answer(R.id.btnConfirm)
        run(2)
        assertFalse(kettle.boiling)
        assertEquals("OFF", text(main, R.id.mainBoilOnoffBtn))
        assertEquals(f.HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL, f.stateSmoothBoil)
    }

    @Test
    fun firstPassPushesTheSavedSettingsOnce() {
        // Saves 80 degrees and option 1 before connecting. These must be pushed to the kettle as
        // C#B80 and C#O1.
        prefs().edit().putInt("SP_SETTING_TEMPERATURE", 80).putString("SP_SETTING_BOIL", "1").commit()
        val main = connected()
        click(main, R.id.topbarSettingBtn)
        // Going to settings and back re-enters the main screen. The saved settings must not be
        // sent again, while the status query S#C is sent twice, once per entry.
        main.onBackPressed()
        run(2)
        assertEquals(listOf("C#B80", "C#O1"), kettle.received.filter { it.startsWith("C#B") || it.startsWith("C#O") })
        assertEquals(2, kettle.received.count { it == "S#C" })
    }

    @Test
    fun whileBoilingEachChangeAsksFirst() {
        // The kettle is already boiling at 85 with option 1 when the screen connects, so the app
        // asks before applying its own settings.
        kettle.boiling = true
        kettle.setTemperature = 85
        kettle.option = 1
        val main = connected()
        assertEquals(app.getString(R.string.popup_chagne_option), dialog())
        answer(R.id.btnCancel) // keep the kettle's settings
        assertEquals(85, prefs().getInt("SP_SETTING_TEMPERATURE", 0))
        assertEquals("1", prefs().getString("SP_SETTING_BOIL", ""))
        // After the cancel, the kettle's 85 is saved and the bar shows progress 9. Together with
        // 65 at progress 5, this means five degrees per step.
        assertEquals(9, main.findViewById<SeekBar>(R.id.mainSeekbar).progress)

        // A change while boiling is only requested: cancelling keeps both the bar and the kettle
        // at 85. The option changes only once the dialog is confirmed.
        seek(main, 2)
        answer(R.id.btnCancel)
        assertEquals(9, main.findViewById<SeekBar>(R.id.mainSeekbar).progress)
        assertEquals(85, kettle.setTemperature)
        click(main, R.id.mainBoilOption0Btn)
        assertEquals(1, kettle.option)
        answer(R.id.btnConfirm)
        assertEquals(0, kettle.option)

        click(main, R.id.topbarSettingBtn) // leaving while the boiling loops run
        frames(4000)
        // After four seconds of frames the screen is still on settings, so the boiling loops do
        // not pull it back.
        assertTrue(shown(main) is SettingFragment)
    }

    @Test
    fun savedTemperatureMapsToWholeSteps() {
        // A saved 97 shows as progress 11 and 95 degrees, so the value is rounded down to a whole
        // step.
        prefs().edit().putInt("SP_SETTING_TEMPERATURE", 97).commit()
        val main = main(10001)
        run(1)
        assertEquals(11, main.findViewById<SeekBar>(R.id.mainSeekbar).progress)
        assertEquals("95", text(main, R.id.textSettingTemp))
    }

    @Test
    fun kettleEventsShowPopupsOrNotify() {
        val main = connected()
        // Pushed while in the foreground, each event raises its own popup, which is dismissed
        // before the next one.
        kettle.push("S#B20")
        run(1)
        assertEquals(app.getString(R.string.popup_finish_boiling), dialog())
        answer(R.id.btnConfirm)
        kettle.push("S#W1")
        run(1)
        assertEquals(app.getString(R.string.popup_not_enough_water), dialog())
        answer(R.id.btnConfirm)

        // The boil button is pressed and the kettle reports boiling itself. The popup expected is
        // the one for boiling started on the device.
        click(main, R.id.mainBoilOnoffBtn)
        kettle.boiling = true
        kettle.push("S#B1")
        run(1)
        assertEquals(app.getString(R.string.popup_device_boil_on), dialog())
        answer(R.id.btnConfirm)

        background()
        kettle.push("S#B20")
        run(1)
        // In the background, the finished-boiling event becomes notification id 2. The S#U40 that
        // follows stores one notice, posts notification id 1 and switches the bell icon.
        assertEquals(app.getString(R.string.popup_finish_boiling), notes.getNotification(2).extras.getString("android.text"))
        kettle.push("S#U40")
        run(1)
        assertEquals(1, DBManager.getInstance(app).selectNotices().size)
        assertTrue(notes.getNotification(1) != null)
        assertEquals(R.drawable.title_bell_icon_notice, resId(main, R.id.topbarNoticeBtn))

        // Removing the fake while connected must bring up the disconnect popup.
        kettle.uninstall()
        run(1)
        assertEquals(app.getString(R.string.popup_disconnect), dialog())
    }

    @Test
    fun failedConnectionOffersRetryOrTheDeviceManager() {
        // A row is saved, but the fake kettle is never installed. After 11 steps the connection
        // fails and the failure dialog shows, and cancelling it opens the device manager.
        DBManager.getInstance(app).insertDevice(BleModel("E8:A0:42:25:EC:62", "BONKETTLE_EC62", "", 101, 0, System.currentTimeMillis()))
        val main = main(10001)
        run(11)
        assertEquals(app.getString(R.string.popup_fail_connect), dialog())
        answer(R.id.btnCancel)
        assertTrue(shown(main) is DeviceManagerFragment)
    }

    @Test
    fun noticeSettingOffNotifiesNothingAndOneCleaningNoticePerKettle() {
        // With the notice setting off, nothing is posted in the background. Of S#U40 and S#U50,
        // still only one notice is stored for the kettle.
        prefs().edit().putBoolean("SP_SETTING_NOTICE", false).commit()
        connected()
        background()
        for (event in listOf("S#B20", "S#W1", "S#U40", "S#U50")) kettle.push(event)
        run(1)
        assertTrue(notes.allNotifications.isEmpty())
        assertEquals(1, DBManager.getInstance(app).selectNotices().size)
    }

    @Test
    fun topBarFollowsTheScreen() {
        // A stored notice makes the bell icon show its notice state on the main screen.
        DBManager.getInstance(app).insertNotice(NoticeModel("k", "clean", "NOTICE_TYPE_NOTICE_CLEAR", 0, 1, "E8:A0:42:25:EC:62"))
        val main = main(10001)
        assertEquals(app.getString(R.string.title_main), text(main, R.id.topbarTitleTextview))
        assertEquals(R.drawable.title_bell_icon_notice, resId(main, R.id.topbarNoticeBtn))
        click(main, R.id.topbarNoticeBtn)
        assertEquals(app.getString(R.string.title_notice), text(main, R.id.topbarTitleTextview))
        assertTrue(main.findViewById<View>(R.id.topbarBackBtn).isShown)
        assertFalse(main.findViewById<View>(R.id.topbarSettingBtn).isShown)
        click(main, R.id.topbarBackBtn)
        assertEquals(app.getString(R.string.title_main), text(main, R.id.topbarTitleTextview))
        // Returning from the notice screen resets the bell to its normal icon and shows the
        // settings button again.
        assertEquals(R.drawable.title_bell_icon_normal, resId(main, R.id.topbarNoticeBtn))
        assertTrue(main.findViewById<View>(R.id.topbarSettingBtn).isShown)
        // Back on the main screen finishes the activity rather than going to an earlier fragment.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun recreatedScreenKeepsItsPlace() {
        val screen = screen(10001)
        click(screen.get(), R.id.topbarNoticeBtn)
        // The state is saved before the activity is torn down, then passed to a new activity built
        // from the same intent. It must come back on the notice fragment with two back-stack
        // entries.
        val state = Bundle().also { screen.saveInstanceState(it).pause().stop().destroy() }
        val main = Robolectric.buildActivity(MainActivity::class.java, screen.intent).setup(state).get().also { Host.idle() }
        assertTrue(shown(main) is NoticeFragment)
        assertEquals(2, main.supportFragmentManager.backStackEntryCount)
        assertEquals(app.getString(R.string.title_notice), text(main, R.id.topbarTitleTextview))
    }

    @Test
    fun testPageTogglesBoilCradleDropsAndTemperature() {
        // Page 99999 opens the main fragment with its test controls. Here each button flips a
        // state without a kettle.
        val main = main(99999)
        val f = shown(main) as MainFragment
        click(main, R.id.main_test_cradle)
        assertEquals(View.GONE, main.findViewById<View>(R.id.mainCradleDisconnectImageview).visibility)
        click(main, R.id.main_test_boil)
        run(1)
        assertTrue(f.isBoil)
        assertEquals("ON", text(main, R.id.mainBoilOnoffBtn))
        // Starting from 80, one step up shows 81 and two steps down show 79, so each press moves
        // one degree.
        click(main, R.id.main_boil_up)
        assertEquals("81", text(main, R.id.mainCurrentTempTextview))
        click(main, R.id.main_boil_down)
        click(main, R.id.main_boil_down)
        assertEquals("79", text(main, R.id.mainCurrentTempTextview))
        click(main, R.id.main_test_water)
        run(2)
        assertTrue(main.findViewById<View>(R.id.mainAniWaterImageview).isShown)
        // A second press of the water button hides the image again.
        click(main, R.id.main_test_water)
        assertFalse(main.findViewById<View>(R.id.mainAniWaterImageview).isShown)
    }
}
