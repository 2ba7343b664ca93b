package com.evmetra.sido

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.TextView
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.db.DBManager
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Each test is a new start of the app, with the host's part done (see Host). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: Application
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun startProcess() {
        // A new process starts with the app's singletons empty.
        for ((type, field) in listOf(CBluetoothManager::class.java to "mCBluetoothManager", DBManager::class.java to "INSTANCE",
                LocalBroadcastManager::class.java to "mInstance"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        app = Host.prepare()
    }

    fun prefs() = app.getSharedPreferences("Ur", Context.MODE_PRIVATE)

    fun bluetooth(on: Boolean) = shadowOf(adapter).setEnabled(on)

    /** Turns Bluetooth off as the system does, telling the resumed [main] screen. */
    fun bluetoothOff(main: MainActivity) {
        bluetooth(false)
        main.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
    }

    /** Opens MainActivity on a page, after the Bluetooth manager's start that IntroActivity makes. */
    fun main(page: Int): MainActivity = screen(page).get()

    fun screen(page: Int) = CBluetoothManager.getInstance(app).let { Host.idle() }.let { Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("EXTRA_PAGE", page)).setup().also { Host.idle() } }

    fun shown(main: MainActivity): Fragment = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /** Lets the main looper and the app's timer threads (connect, resend) run for a while. */
    fun run(seconds: Long) {
        for (i in 0 until seconds) {
            Host.idle(1)
            Thread.sleep(200)
        }
    }

    /** The text of the popup showing, if any. */
    fun dialog(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.content)?.text?.toString()

    fun click(main: MainActivity, id: Int) {
        main.findViewById<View>(id).performClick()
        Host.idle()
    }
}
