/*
 * Covers where the app starts and the first screens a new user sees. The intro's routing is
 * checked by first-run flag, saved kettle and Bluetooth state, along with the notification channel
 * and the location permission flow. routedPage builds the intro, waits for it to finish, and reads
 * the page extra it passed on. Tests then open the main activity on a given page to check the
 * tutorial and Bluetooth-off fragments and where their buttons lead.
 */
package com.evmetra.sido

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.view.View
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.fragment.BleOnOffFragment
import com.evmetra.sido.fragment.DeviceRegisterFragment
import com.evmetra.sido.fragment.TutorialFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Start and route, the first-run screen, turning Bluetooth on. */
class SetupTest : AppTest() {

    /**
     * Lets three steps pass so the intro can route and finish. A missing page extra reads as 0.
     */
    private fun routedPage(): Int {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        Host.idle(3)
        assertTrue(intro.isFinishing)
        return shadowOf(intro).nextStartedActivity.getIntExtra("EXTRA_PAGE", 0)
    }

    @Test
    fun introRoutesByFirstRunBluetoothAndSavedKettle() {
        // A fresh install routes to page 1 and also creates the "noti" channel, recording that it
        // did so.
        assertEquals(1, routedPage())
        assertEquals("noti", app.getSystemService(NotificationManager::class.java).getNotificationChannel("noti").id)
        assertTrue(prefs().getBoolean("SP_IS_CREATE_NOTI_CHANNEL", false))

        // Each later call builds a new intro over the state left before it. Clearing the first-run
        // flag gives page 3, and a saved kettle gives 10001.
        prefs().edit().putBoolean("SP_IS_FIRST", false).apply()
        assertEquals(3, routedPage())
        DBManager.getInstance(app).insertDevice(BleModel("AA:BB:CC:DD:EE:01", "BONKETTLE_1", "", 101, 0, 0))
        assertEquals(10001, routedPage())
        // Bluetooth off overrides the saved kettle and routes to page 2.
        bluetooth(false)
        assertEquals(2, routedPage())
    }

    @Test
    fun introAsksForLocationAndRoutesOnceGranted() {
        // With coarse location denied, the intro requests the permission and must not route while
        // waiting, even after three steps.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(intro).lastRequestedPermission.requestedPermissions[0])
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(intro).nextStartedActivity.action)
        Host.idle(3)
        assertNull(shadowOf(intro).nextStartedActivity)

        // Request code 1000 with a denied result (-1) still routes nowhere. A granted result (0)
        // routes to page 1.
        intro.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(-1))
        assertNull(shadowOf(intro).nextStartedActivity)
        intro.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(0))
        assertEquals(1, shadowOf(intro).nextStartedActivity.getIntExtra("EXTRA_PAGE", 0))
    }

    @Test
    fun tutorialHidesTopBarAndItsButtonOpensRegistration() {
        // Page 1 opens the tutorial fragment with the top bar hidden.
        val main = main(1)
        assertTrue(shown(main) is TutorialFragment)
        assertEquals(View.GONE, main.findViewById<View>(R.id.topbarLayout).visibility)
        click(main, R.id.tutorial_start_button)
        assertTrue(shown(main) is DeviceRegisterFragment)
    }

    @Test
    fun tutorialButtonWithBluetoothOffOpensBluetoothScreen() {
        val main = main(1)
        // Bluetooth is turned off after the screen opens, so the start button must check its state
        // at press time.
        bluetooth(false)
        click(main, R.id.tutorial_start_button)
        assertTrue(shown(main) is BleOnOffFragment)
    }

    @Test
    fun bluetoothScreenAsksToEnableThenOpensRegistration() {
        bluetooth(false)
        val main = main(2)
        assertTrue(shown(main) is BleOnOffFragment)
        click(main, R.id.ble_onoff_button)
        // The Bluetooth fragment's button starts the system enable request with request code 1009.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(1009, request.requestCode)

        // A cancelled result keeps the Bluetooth fragment. Once Bluetooth is on and the result is
        // OK, registration opens.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        Host.idle()
        assertTrue(shown(main) is BleOnOffFragment)
        bluetooth(true)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        Host.idle()
        assertTrue(shown(main) is DeviceRegisterFragment)
    }

    @Test
    fun bluetoothTurnedOffWhileResumedBringsBluetoothScreenBack() {
        val main = main(1)
        // Turning Bluetooth off while the screen is resumed must replace the tutorial with the
        // Bluetooth fragment.
        bluetoothOff(main)
        Host.idle()
        assertTrue(shown(main) is BleOnOffFragment)
    }
}
