/*
 * Drives MainActivity pages with notices and devices written straight into DBManager and a
 * FakeKettle that records what it receives. It checks what the screens list and what taps change
 * in the database. Helpers open rows as a list click would, answer the latest CommonDialog and let
 * timers run. The kettle is built lazily, so a test that never touches it has nothing to connect
 * to.
 */
package com.evmetra.sido

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.db.NoticeModel
import com.evmetra.sido.fragment.DeviceDetailManagerFragment
import com.evmetra.sido.fragment.DeviceManagerFragment
import com.evmetra.sido.fragment.DeviceRegisterFragment
import com.evmetra.sido.stubs.FakeKettle
import com.evmetra.sido.test.TestActivity
import com.evmetra.sido.view.CommonDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Notices, device manager and detail, terms, intro debug buttons, saved data. */
class DevicesNoticesTest : AppTest() {
    val K = "E8:A0:42:25:EC:62"
    val kettle by lazy { FakeKettle("BONKETTLE_EC62", K).install() }
    val db by lazy { DBManager.getInstance(app) }

    /**
     * Each saved device gets type 101 and clear time 0. time is the last-connect time, which
     * orders the device list newest first.
     */
    fun save(name: String, address: String, time: Long) = db.insertDevice(BleModel(address, name, "", 101, time, 0))
    /**
     * Idling first lets the manager's start finish before connect is called. The test then watches
     * two seconds of run instead of a callback.
     */
    fun connect() = CBluetoothManager.getInstance(app).let { Host.idle(); it.connect(kettle.device, null); run(2) }
    /** Texts of the popups shown so far, oldest first. */
    fun dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<CommonDialog>().map { it.findViewById<TextView>(R.id.content).text.toString() }
    fun answer(button: Int) = (ShadowDialog.getLatestDialog() as CommonDialog).findViewById<View>(button).performClick().also { Host.idle() }
    fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * Passes the list itself as the clicked view and the row as the adapter position. This fires
     * the item listener without touching a row view.
     */
    fun open(main: MainActivity, list: Int, row: Int) = main.findViewById<ListView>(list).let { it.performItemClick(it, row, 0) }.also { Host.idle() }
    /** A finger's tap on the middle of a list's row, which goes through the list's own touch rules. */
    fun tap(list: ListView, row: View) = SystemClock.uptimeMillis().let { down ->
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Both events carry the same time, so no long-press delay passes. row.left and row.top
            // are relative to the list, so the point is the row's centre in the list's
            // coordinates.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, action, row.left + row.width / 2f, row.top + row.height / 2f, 0))
        Host.idle(1)
    }

    @Test
    fun noticesListNewestFirstMarkReadAndClearingStampsTheKettle() {
        save("BONKETTLE_EC62", K, 0)
        db.insertNotice(NoticeModel("old", "", "NOTICE_TYPE_NOTICE_CLEAR", 0, 1000, K))
        db.insertNotice(NoticeModel("new", "", "NOTICE_TYPE_NOTICE_CLEAR", 1, 2000, "AA:BB:CC:DD:EE:01"))
        val main = main(30001)
        connect()
        val list = main.findViewById<ListView>(R.id.noticeListview)
        // Rows come newest first by date, 2000 before 1000, and end with the footer. The OS notice
        // text is filtered out because the list shows it too.
        assertEquals(listOf("new", "old", app.getString(R.string.notice_footer)), Host.texts(list).filter { it != app.getString(R.string.notice_os_content) })
        assertTrue(Host.texts(list).none { it.contains('%') })
        // Both states read 1, including the notice saved as 0, so showing the list marks notices
        // read.
        assertEquals(listOf(1, 1), db.selectNotices().map { it.state })

        // Row 1 is "old", the clear notice for the kettle. Confirming it stamps that device's
        // clear time, deletes the notice, leaves "new" plus the footer, and sends "S#UC".
        open(main, R.id.noticeListview, 1)
        answer(R.id.btnConfirm)
        run(1)
        assertTrue(db.selectDevices(K)[0].lastClearTime > 0)
        assertEquals(listOf("new"), db.selectNotices().map { it.title })
        assertEquals(2, list.adapter.count)
        assertTrue(kettle.received.contains("S#UC"))
    }

    @Test
    fun noticeTapsThatChangeNothing() {
        save("BONKETTLE_EC62", K, 0)
        db.insertNotice(NoticeModel("clear", "", "NOTICE_TYPE_NOTICE_CLEAR", 0, 1000, K))
        db.insertNotice(NoticeModel("text", "", "NOTICE_TYPE_TEXT", 0, 2000, K))
        val main = main(30001)
        // Row 0 is the newer text-type notice, which opens nothing; the footer, tapped by a real
        // touch, opens nothing either. Only the clear notice asks, and cancelling keeps both
        // notices and the zero clear time.
        open(main, R.id.noticeListview, 0)
        assertNull(ShadowDialog.getLatestDialog())
        val list = main.findViewById<ListView>(R.id.noticeListview)
        val footer = list.getChildAt(list.childCount - 1)
        assertEquals(listOf(app.getString(R.string.notice_footer)), Host.texts(footer))
        tap(list, footer)
        assertNull(ShadowDialog.getLatestDialog())
        open(main, R.id.noticeListview, 1)
        assertEquals(listOf(app.getString(R.string.popup_clear_stockholm)), dialogs())
        answer(R.id.btnCancel)
        assertEquals(2, db.selectNotices().size)
        assertEquals(0L, db.selectDevices(K)[0].lastClearTime)
    }

    @Test
    fun deviceManagerListsKettlesWithStatusOpensDetailAndRegistration() {
        // Times 1 and 2 put the device at K first. Connecting before the page opens gives its row
        // the connected text and the other row the disconnected one.
        save("BONKETTLE_0001", "AA:BB:CC:DD:EE:01", 1)
        save("BONKETTLE_EC62", K, 2)
        connect()
        val main = main(10201)
        assertEquals(listOf("BONKETTLE_EC62", app.getString(R.string.device_detail_msg_connect),
                "BONKETTLE_0001", app.getString(R.string.device_detail_msg_disconnect)), Host.texts(main.findViewById(R.id.deviceRegScanListview)))
        // The add button opens registration in its back-button mode. Back returns to the list,
        // whose row 1 opens the other device's detail.
        click(main, R.id.topbarAddDeviceBtn)
        assertTrue((shown(main) as DeviceRegisterFragment).isBackButton)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.topbarBackBtn).visibility)
        click(main, R.id.topbarBackBtn)
        open(main, R.id.deviceRegScanListview, 1)
        assertEquals("BONKETTLE_0001", (shown(main) as DeviceDetailManagerFragment).bleModel!!.name)
    }

    @Test
    fun deviceManagerWithoutKettlesRescans() {
        val main = main(10201)
        assertEquals(listOf(app.getString(R.string.device_manager_msg), app.getString(R.string.device_manager_button)),
                Host.texts(main.findViewById(R.id.deviceRegNoRegLayout)))
        click(main, R.id.deviceRegRescanButton)
        assertFalse(shadowOf(adapter).leScanCallbacks.isEmpty())
    }

    @Test
    fun deviceDetailConnectsDisconnectsAndDeletes() {
        // Touching kettle installs it before the screen opens, so the connect can succeed.
        kettle
        save("BONKETTLE_0001", "AA:BB:CC:DD:EE:01", 1)
        save("BONKETTLE_EC62", K, 2)
        val main = main(10201)
        open(main, R.id.deviceRegScanListview, 0)
        assertEquals("BONKETTLE_EC62", text(main, R.id.deviceDetatilDeviceNameTextview))
        // The pager stays hidden until connected. Connecting shows a progress dialog, which
        // becomes null once connected; then the pager and indicator show and the last-connect time
        // passes the saved 2.
        assertEquals(View.GONE, main.findViewById<View>(R.id.deviceDetatilViewPager).visibility)
        click(main, R.id.deviceDetatilConnectButton)
        answer(R.id.btnConfirm)
        assertTrue((shown(main) as DeviceDetailManagerFragment).progressDialog!!.isShowing)
        run(3)
        assertEquals(app.getString(R.string.device_detail_msg_connect), text(main, R.id.deviceDetatilDeviceConnectTextview))
        assertNull((shown(main) as DeviceDetailManagerFragment).progressDialog)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.deviceDetatilViewPager).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.deviceDetailIndicator).visibility)
        assertTrue(db.selectDevices(K)[0].lastConnectTime > 2)

        // A second press on the same button disconnects without a popup.
        click(main, R.id.deviceDetatilConnectButton)
        assertEquals(app.getString(R.string.device_detail_msg_disconnect), text(main, R.id.deviceDetatilDeviceConnectTextview))
        assertNull(CBluetoothManager.getInstance(app).currentConnectedDevice)

        click(main, R.id.deviceDetatilDeleteButton)
        answer(R.id.btnConfirm)
        assertTrue(shown(main) is DeviceManagerFragment)
        assertEquals(listOf("BONKETTLE_0001", app.getString(R.string.device_detail_msg_disconnect)), Host.texts(main.findViewById(R.id.deviceRegScanListview)))
    }

    @Test
    fun deletingTheLastKettleOpensRegistration() {
        save("BONKETTLE_EC62", K, 0)
        val main = main(10201)
        open(main, R.id.deviceRegScanListview, 0)
        click(main, R.id.deviceDetatilDeleteButton)
        answer(R.id.btnConfirm)
        assertTrue(shown(main) is DeviceRegisterFragment)
        assertEquals(0, db.selectDevices().size)
    }

    @Test
    fun detailConnectFailingShowsTheFailurePopupOnce() {
        // No kettle is installed, so the attempt fails. After twelve seconds exactly two popups
        // have shown, disconnect then failure, and the failure popup is still up.
        save("BONKETTLE_EC62", K, 0)
        val main = main(10201)
        open(main, R.id.deviceRegScanListview, 0)
        click(main, R.id.deviceDetatilConnectButton)
        answer(R.id.btnConfirm)
        run(12)
        assertEquals(listOf(R.string.popup_disconnect, R.string.popup_fail_connect).map { app.getString(it) }, dialogs())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun termsShowTheTextWithNonBreakingSpaces() {
        assertEquals(app.getString(R.string.terms_msg).replace(' ', '\u00A0'), text(main(10301), R.id.termsMsgTextview))
    }

    @Test
    fun introDebugButtonsOpenTheirPages() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // The debug panel starts hidden. Each button starts a page through EXTRA_PAGE, and two
        // different buttons both give page 1.
        assertEquals(View.GONE, intro.findViewById<View>(R.id.intro_test_layout).visibility)
        intro.findViewById<View>(R.id.intro_test_button).performClick()
        assertEquals(TestActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        for ((button, page) in listOf(R.id.intro_ble_on_button to 2, R.id.intro_setting_button to 10101, R.id.intro_device_reg_button to 3,
                R.id.intro_d_m_button to 10201, R.id.intro_tutorial_button to 1, R.id.intro_notice_button to 30001,
                R.id.intro_firmware_update_button to 10401, R.id.intro_test_main_button to 99999, R.id.intro_check_button to 1, R.id.intro_main_button to 10001)) {
            intro.findViewById<View>(button).performClick()
            assertEquals(page, shadowOf(intro).nextStartedActivity.getIntExtra("EXTRA_PAGE", 0))
        }
        // The intro also leaves K as the first saved device and a clear-type notice first in the
        // list.
        assertEquals(K, db.selectDevices()[0].address)
        assertEquals("NOTICE_TYPE_NOTICE_CLEAR", db.selectNotices()[0].noticeType)
    }

    @Test
    fun savedDataOrdersUpdatesAndDeletesAsDescribed() {
        // Times 1, 3 and 2 list as K2, K3, K1. Updating address A sets both A rows to 5 and 7 but
        // keeps their names and type 101. The delete matches name K3, not address B, so K2 stays,
        // and K1 (5) now precedes K2 (3).
        save("K1", "A", 1)
        save("K2", "B", 3)
        save("K3", "A", 2)
        assertEquals(listOf("K2", "K3", "K1"), db.selectDevices().map { it.name })
        db.updateDevice(BleModel("A", "x", "", 0, 5, 7))
        assertEquals(listOf("K1 5 7 101", "K3 5 7 101"), db.selectDevices("A").map { "${it.name} ${it.lastConnectTime} ${it.lastClearTime} ${it.urType}" }.sorted())
        db.deleteDevice(BleModel("B", "K3", "", 0, 0, 0))
        assertEquals(listOf("K1", "K2"), db.selectDevices().map { it.name })

        // Notices list newest first: t2 (30), t3 (20), t1 (10). The update marks both notices at A
        // read, and the delete removes the one dated 10 at A.
        for ((title, date, address) in listOf(Triple("t1", 10L, "A"), Triple("t2", 30L, "A"), Triple("t3", 20L, "B")))
            db.insertNotice(NoticeModel(title, "m", "T", 0, date, address))
        db.updateNotice(NoticeModel("", "", "", 1, 0, "A"))
        assertEquals(listOf("t2 1", "t3 0", "t1 1"), db.selectNotices().map { "${it.title} ${it.state}" })
        db.deleteNotice(NoticeModel("", "", "", 0, 10, "A"))
        assertEquals(listOf("t2", "t3"), db.selectNotices().map { it.title })
    }
}
