/*
 * Drives the app against a fake kettle through scanning and registration, the main screen, the
 * test console, the message receiver and the scan helper. Each test checks saved rows,
 * preferences, the shown fragment or the commands the kettle received. Most tests install the fake
 * kettle by touching the lazy kettle property, open a screen, and step forward with run or
 * Host.idle before asserting. The listen helper collects local broadcasts so a test can check
 * which parsed messages the app announces. A receiver registered after connecting sees only
 * broadcasts sent from then on, so where it is registered decides what a test counts.
 */
package com.evmetra.sido

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.bluetooth.MessageReceiver
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.fragment.BleOnOffFragment
import com.evmetra.sido.fragment.MainFragment
import com.evmetra.sido.stubs.FakeKettle
import com.evmetra.sido.test.BluetoothLeManager
import com.evmetra.sido.test.TestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The kettle link from scan to the screens. */
class KettleLinkTest : AppTest() {
    /**
     * Lazy, so a test that never reads kettle has no fake device installed, and merely naming it,
     * as some tests do, is what installs it.
     */
    val kettle by lazy { FakeKettle("BONKETTLE_EC62", "E8:A0:42:25:EC:62").install() }

    /**
     * Stores a registration row with the same address as the fake kettle, so the app finds a saved
     * device without going through the registration screen.
     */
    fun saveKettle() = DBManager.getInstance(app).insertDevice(
            BleModel("E8:A0:42:25:EC:62", "BONKETTLE_EC62", "", 101, 0, System.currentTimeMillis()))

    /** Local broadcasts of the given actions, as (action, EXTRA_CMD, EXTRA_VALUE). */
    fun listen(vararg actions: String) = mutableListOf<Triple<String, String?, String?>>().also { got ->
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Records each broadcast as a triple, with null for an absent extra. The list is
                // returned to the caller and keeps filling for the rest of the test.
                got.add(Triple(i.action!!, i.getStringExtra("EXTRA_CMD"), i.getStringExtra("EXTRA_VALUE")))
            }
        }, IntentFilter().apply { actions.forEach { addAction(it) } })
    }

    @Test
    fun registeringAFoundKettleSavesItAndOpensMain() {
        // Reads the lazy property only to install the fake before the screen starts scanning.
        kettle
        val main = main(3)
        val list = main.findViewById<ListView>(R.id.deviceRegScanListview)
        // Before any scan step runs, the empty-list layout is showing. After one step the found
        // kettle replaces it.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.deviceRegNoRegLayout).visibility)
        run(1)
        assertEquals(1, list.adapter.count)
        assertEquals(View.GONE, main.findViewById<View>(R.id.deviceRegNoRegLayout).visibility)

        // Registers the first, and only, found kettle. After five steps its address is stored, the
        // first-run flag is cleared and the main fragment is showing.
        list.performItemClick(list, 0, 0)
        run(5)
        assertEquals("E8:A0:42:25:EC:62", DBManager.getInstance(app).selectDevices()[0].address)
        assertFalse(prefs().getBoolean("SP_IS_FIRST", true))
        assertTrue(shown(main) is MainFragment)
    }

    @Test
    fun leavingRegistrationRightAfterConnectingStaysLeft() {
        kettle
        val main = main(3)
        run(1)
        val list = main.findViewById<ListView>(R.id.deviceRegScanListview)
        list.performItemClick(list, 0, 0)
        // Polls for at most 100 rounds of 20 ms, about two seconds, until the registration row
        // exists. Bluetooth is then turned off before the connection finishes settling, and the
        // screen must still end on the Bluetooth-off fragment.
        for (i in 0 until 100) if (DBManager.getInstance(app).selectDevices().isEmpty()) Thread.sleep(20).also { Host.idle() }
        bluetoothOff(main)
        run(2)
        assertTrue(shown(main) is BleOnOffFragment)
    }

    @Test
    fun registrationListsNoKettleAlreadySaved() {
        // The fake kettle is never read here, so nothing is installed to advertise. After 11 steps
        // the list must be empty and the empty-list layout visible.
        saveKettle()
        val main = main(3)
        run(11)
        assertEquals(0, main.findViewById<ListView>(R.id.deviceRegScanListview).adapter.count)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.deviceRegNoRegLayout).visibility)
    }

    @Test
    fun mainScreenConnectsAndShowsTheKettle() {
        // The kettle's state is set before the screen connects, so the first status and
        // temperature replies carry 63 with the kettle off its cradle.
        kettle.temperature = 63
        kettle.cradle = false
        saveKettle()
        val main = main(10001)
        // Opening the main page first leads to the tutorial, which marks the tutorial as seen.
        // Closing it with its X button finishes that activity.
        val tutorial = Host.follow(main, TutorialActivity::class.java)
        assertFalse(prefs().getBoolean("SP_IS_TUTORIAL", true))
        tutorial.findViewById<View>(R.id.tutorial_x_button).performClick()
        assertTrue(tutorial.isFinishing)
        run(6)
        assertEquals("63", main.findViewById<TextView>(R.id.mainCurrentTempTextview).text.toString())
        // Requires these five commands among everything sent on connecting, in any order and
        // alongside any others.
        assertTrue(kettle.received.containsAll(listOf("S#C", "S#B", "C#T", "S#U", "C#V")))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainCradleDisconnectImageview).visibility)
        // Only the pushed status message makes the screen react: the cradle flag changes on the
        // fake, then S#C1 is pushed and the disconnect image must hide.
        kettle.cradle = true
        kettle.push("S#C1")
        Host.idle(1)
        assertEquals(View.GONE, main.findViewById<View>(R.id.mainCradleDisconnectImageview).visibility)
    }

    @Test
    fun testConsoleSendsCommandsAndLogsDecodedReplies() {
        kettle
        val console = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        Host.idle()
        console.findViewById<View>(R.id.btn_main_connect).performClick()
        run(1)
        // Pressing connect after one scan step opens a list dialog whose first entry is the fake
        // kettle's name.
        val list = console.listDialog!!.findViewById<ListView>(R.id.select_dialog_listview)
        assertEquals("BONKETTLE_EC62", list.adapter.getItem(0))
        list.performItemClick(list, 0, 0)
        run(2)
        // The connect callback and the GATT broadcast both set it, in either order.
        assertTrue(console.findViewById<Button>(R.id.btn_main_connect).text.endsWith("Disconnect"))

        // The three buttons are pressed in order, with one step after each. With 85 in the field,
        // the expected sends are C#B85, then C#B, then S#B, compared against the last three
        // commands received.
        console.findViewById<TextView>(R.id.edittext_main_temperature).text = "85"
        for (id in listOf(R.id.btn_main_c_b_s, R.id.btn_main_c_b, R.id.btn_main_s_b)) {
            console.findViewById<View>(id).performClick()
            run(1)
        }
        assertEquals(listOf("C#B85", "C#B", "S#B"), kettle.received.takeLast(3))
        assertTrue(console.findViewById<TextView>(R.id.textview_main_msg).text.endsWith("\nC#B85\n끓이지 않는 상태"))
    }

    @Test
    fun messageReceiverBroadcastsKnownCommandsOnly() {
        // Registered before parsing, so every broadcast from the fourteen messages below is
        // captured in the order sent.
        val got = listen("ACTION_STOCKHOLM_CONFIGURE", "ACTION_STOCKHOLM_STATUS", "ACTION_STOCKHOLM_UPDATE")
        val receiver = MessageReceiver(app)
        // Only four inputs may broadcast. C#T103 comes out as 100, C#T85 as 85, S#C1 as 1 and U#D1
        // as 1. The other ten, including C#T-10, C#T106, S#U29 and unknown commands, produce no
        // broadcast.
        listOf("C#T103", "C#T-10", "C#T106", "C#Tx", "C#T85", "C#X1", "S#C1", "S#U29", "S#U", "S#Ux", "S#X", "U#D1", "U#X", "X#T1")
                .forEach { receiver.parseMessage(it) }
        Host.idle()
        assertEquals(listOf(
                Triple("ACTION_STOCKHOLM_CONFIGURE", "C#T", "100"),
                Triple("ACTION_STOCKHOLM_CONFIGURE", "C#T", "85"),
                Triple("ACTION_STOCKHOLM_STATUS", "S#C", "1"),
                Triple("ACTION_STOCKHOLM_UPDATE", "U#D", "1")), got)
        // None of these messages may leave a stored notice.
        assertTrue(DBManager.getInstance(app).selectNotices().isEmpty())
    }

    @Test
    fun sendsBeforeTheServiceBindsNeitherCrashNorDoubleTheReplies() {
        val manager = CBluetoothManager.getInstance(app)
        // Both overloads are called before any connection exists. The test only requires that they
        // do not throw.
        manager.sendMessage("S#C")
        manager.sendMessage("S#C".toByteArray())
        Host.idle()
        manager.connect(kettle.device, null)
        run(3)
        // Registered after connecting, so it counts only the reply to the push below. Exactly one
        // broadcast means the reply is not delivered twice.
        val got = listen("ACTION_STOCKHOLM_STATUS")
        kettle.push("S#C1")
        Host.idle()
        assertEquals(1, got.size)
    }

    @Test
    fun testConsoleSurvivesDecliningBluetooth() {
        // With Bluetooth off, the console asks to enable it on start. Answering with a cancel
        // result must not close the console.
        bluetooth(false)
        val console = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val request = shadowOf(console).nextStartedActivityForResult
        shadowOf(console).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(console.isFinishing)
    }

    @Test
    fun leScanHelperReportsAFoundKettleAndSendsThroughTheService() {
        // Installs a second fake with its own name and address, so the helper's list and received
        // commands can be checked against it alone.
        val stockholm = FakeKettle("Stockholm_EC63", "E8:A0:42:25:EC:63").install()
        val got = mutableListOf<String>()
        // Counts device-found broadcasts by their signal-strength extra, rendered as text. The
        // fake is expected to report -50.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                got.add(i.getIntExtra("connected device rssi", 0).toString())
            }
        }, IntentFilter("device found"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val le = BluetoothLeManager(activity, activity)
        le.Initialize()
        le.connect()
        // connect and connect_address(0) both run before any scan has filled the list. The helper
        // must stay disconnected without throwing.
        le.connect_address(0)
        assertFalse(le.is_connected())
        Host.idle()
        le.startScanning()
        run(2)
        assertEquals(listOf("Stockholm_EC63"), le.device_list_name)
        assertEquals("-50", got[0])

        le.connect()
        run(2)
        assertTrue(le.is_connected())
        // After disconnecting, connect_address(0) reconnects by index into the list from the
        // earlier scan.
        le.disconnect()
        run(1)
        le.connect_address(0)
        run(2)
        assertTrue(le.is_connected())
        // The command sent through the helper must arrive at this fake kettle exactly as written.
        le.send_command("S#C")
        run(1)
        assertEquals(listOf("S#C"), stockholm.received)
    }
}
