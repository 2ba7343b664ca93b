/*
 * The intro screen decides which page of MainActivity to open at launch and then closes itself. If
 * coarse location is already granted, checkAppState runs after a 2-second delay; otherwise a
 * permission request is made and onRequestPermissionsResult calls it once every requested
 * permission is granted. checkAppState creates a notification channel once, then picks EXTRA_PAGE
 * from the first-run flag, Bluetooth state and stored devices. A local broadcast receiver, live
 * from onCreate to onDestroy, handles scan, GATT and device-found events, using the isConnectiong
 * and isScannig flags to choose between connecting to targetDevice and moving on to the main page.
 * Buttons in a test layout, hidden at start, open single pages directly.
 */
package com.evmetra.sido

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.db.NoticeModel
import com.evmetra.sido.test.TestActivity
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const
import java.util.Random

/**
 * Also acts as the click listener for the test buttons; onClick tells them apart by view identity.
 */
class IntroActivity : BaseActivity(), View.OnClickListener {

    /**
     * Used when asking for permission and checked in onRequestPermissionsResult, so results for
     * other request codes never trigger checkAppState.
     */
    val REQUEST_CODE_PERMISSION = 1000

    lateinit var db : DBManager

    /**
     * True from a matching device-found event until the connect call fails or a GATT event
     * arrives; while true, scan-finish events do not leave the screen.
     */
    var isConnectiong = false
    /**
     * Set only by scan_bt. A scan-finish event opens the main page only while this is true, and it
     * is cleared first so a second scan-finish event does nothing.
     */
    var isScannig = false
    /**
     * While null, device-found events are ignored; otherwise its address is compared with each
     * found device.
     */
    var targetDevice: BleModel? = null
    var btManager: CBluetoothManager? = null

    /**
     * Initializing this Activity.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState.  <b><i>Note: Otherwise it is null.</i></b> <br></br>
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_intro)
        super.onCreate(savedInstanceState)

        // Used by checkAppState to look up registered devices and by the test buttons to insert
        // sample rows.
        db = DBManager.getInstance(this)

        btManager = CBluetoothManager.getInstance(this)

        val introTestLayout = findViewById<RelativeLayout>(R.id.intro_test_layout)
        // The test buttons start hidden; onClick still handles them whenever they are visible and
        // wired up.
        introTestLayout.visibility = View.GONE

        // When this returns false a request is already in flight, and the flow continues from
        // onRequestPermissionsResult instead of the delayed call.
        if ( checkSelfPermission() ) {
            /*
             * PERMISSION ACCEPTED
             */
            Handler().postDelayed( Runnable {
                // Skipped when the intro was closed or recreated during the delay.
                if (!isFinishing && !isDestroyed) checkAppState()
            }, 2000)
        }

        // Registration does not depend on the permission result; the matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, getFilter())

    }
    /**
     * Receives only the local broadcasts listed in getFilter, and each when branch matches one of
     * those action strings.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                when(it.action) {

                    "scan finish", "ACTION_STOP_SCAN" -> {
                        CLOG.debug("ACTION_SCAN_FINISH   isScannig=${isScannig} / currentConnecteDevice=${btManager!!.currentConnectedDevice}")
                        /*
                         * SCAN END
                         */
                        if ( !isConnectiong && btManager != null && btManager!!.currentConnectedDevice == null ) {

                            if (isScannig == true) {
                                isScannig = false

                                val intent = Intent(this@IntroActivity, MainActivity::class.java)
                                intent.putExtra("EXTRA_PAGE", Const.PAGE_MAIN)
                                startActivity(intent)
                                finish()
                            }
                        }
                    }

                    // BT Connected
                    "com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED" -> {
                        isConnectiong = false
                        // The 2-second delay lets the screen stay up briefly after connecting
                        // before the main page opens and the intro finishes.
                        Handler().postDelayed(Runnable {
                            val intent = Intent(this@IntroActivity, MainActivity::class.java)
                            intent.putExtra("EXTRA_PAGE", Const.PAGE_MAIN)
                            startActivity(intent)
                            finish()
                        }, 2000)
                    }

                    // BT Connected failed
                    "com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED" -> {
                        /*
                         * RECONNECTION FAILED
                         */
                        isConnectiong = false
                    }

                    "device found" -> {

                        // The device and its RSSI come from the "connected device" extras; RSSI
                        // falls back to -1 when the extra is absent.
                        val connectedDevice = it.getParcelableExtra<BluetoothDevice>("connected device")
                        val rssi:Int = it.getIntExtra("connected device rssi", -1)
                        if ( targetDevice != null ) {
                            val device: BluetoothDevice = connectedDevice
                            // Connects only to the device whose address equals targetDevice's, and
                            // only while nothing is connected yet.
                            if (device.address == targetDevice?.address
                                && btManager!= null && btManager!!.currentConnectedDevice == null
                            ) {
                                // Set before the 1-second delay, so scan-finish events that arrive
                                // during the wait cannot navigate away.
                                isConnectiong = true
                                Handler().postDelayed( Runnable {
                                    // If connect returns false the flag clears, and a later
                                    // scan-finish event can then move to the main page; if it
                                    // returns true, the flag stays set until a GATT event clears
                                    // it.
                                    if ( btManager!!.connect(device, null) ) {
                                        isConnectiong = true
                                    } else
                                        isConnectiong = false
                                }, 1000)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // Undoes the registration made in onCreate.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        } catch ( e : Exception ) {

        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        CLOG.debug("onRequestPermissionsResult() requestCode=${requestCode}")

        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Counts granted entries. For example, one requested permission with result 0 gives
            // granted = 1, which equals permissions.size, so checkAppState runs.
            var index = 0
            var granted = 0
            for ( p in permissions ) {
                CLOG.debug("onRequestPermissionsResult() p=${p}(${grantResults[index]})")
                if ( grantResults[index] == PackageManager.PERMISSION_GRANTED )
                    granted++
                index++
            }

            // PERMISSION_GRANTED is 0, so every entry must be granted. If any is denied, or the
            // request was cancelled with empty result arrays, nothing runs and the intro screen
            // stays up.
            if ( permissions.isNotEmpty() && granted == permissions.size )
                checkAppState()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }
    /**
     * Returns true when coarse location is already granted. Otherwise it starts the asynchronous
     * system request and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private fun checkSelfPermission():Boolean {
        CLOG.debug("checkSelfPermission() ")
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf( Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_CODE_PERMISSION)
            return false
        }

        return true
    }

    /**
     * Routes the user and ends the intro. Page order: tutorial on first run, then the Bluetooth
     * on/off page if checkBT fails, then the main page if any device is stored, and otherwise
     * device registration.
     */
    private fun checkAppState() {

        val prefs = getSharedPreferences("Ur", Context.MODE_PRIVATE)
        // The stored flag makes channel creation happen once per install. Below API 26 the block
        // is skipped and the flag stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && prefs.getBoolean("SP_IS_CREATE_NOTI_CHANNEL", false) == false) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            val name = resources.getString( R.string.popup_title )
            val descriptionText = resources.getString( R.string.popup_description )
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel id is "noti", and the name and description come from the popup string
            // resources.
            val channel = NotificationChannel("noti", name,
                importance).apply {
                description = descriptionText
                lightColor = Color.RED
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)

            // Written only after createNotificationChannel returns, so a throw before this line
            // leaves the flag unset and creation is retried next time.
            prefs.edit().putBoolean("SP_IS_CREATE_NOTI_CHANNEL", true).apply()
        }



        // Defaults to true, so a fresh install always opens the tutorial page; this method never
        // sets it to false.
        val isFirst = prefs.getBoolean("SP_IS_FIRST", true)
        CLOG.debug("checkAppState() isFirst=${isFirst}")
        val intent = Intent(this@IntroActivity, MainActivity::class.java)
        if ( isFirst )
            intent.putExtra("EXTRA_PAGE", Const.PAGE_TUTORIAL)
        else {
            // BT ON check
            if (!btManager!!.checkBT(this@IntroActivity, false)) {
                intent.putExtra("EXTRA_PAGE", Const.PAGE_BLE_ON_OFF)
            } else {
                // registered device check
                val devices = db.selectDevices()
                CLOG.debug("devices.size=${devices.size}")
                // Any stored device is enough to open the main page; only the first one is logged.
                if (devices.size > 0) {
                    CLOG.debug("++ devices=${devices[0].name} / ${devices[0].address} / ${devices[0].urType} / ${devices[0].uuid}")
                    intent.putExtra("EXTRA_PAGE", Const.PAGE_MAIN)
                }
                else
                    intent.putExtra("EXTRA_PAGE", Const.PAGE_DEVICE_REGISTER)
            }
        }
        startActivity(intent)
        // Finishing removes the intro, so pressing back from MainActivity does not come back to
        // it.
        finish()
    }

    /**
     * The action strings must match the receiver's when branches exactly, or events are dropped
     * silently.
     */
    private fun getFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED")
        filter.addAction("com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED")
        filter.addAction("scan finish")
        filter.addAction("ACTION_STOP_SCAN")
        filter.addAction("device found")
        return filter
    }

    /**
     * isScannig is set before startScan so that the scan-finish event can trigger navigation to
     * the main page.
     */
    private fun scan_bt() {
        CLOG.debug("scan_bt() ")
        if (btManager != null) {
            isScannig = true
            btManager!!.startScan()
        }
    }

    /**
     * Each branch calls findViewById again and compares by reference. Only the main button and the
     * check button finish the intro; the others open MainActivity on top of it.
     */
    override fun onClick(v: View?) {

        if ( v == findViewById<Button>(R.id.intro_main_button) ) {
            /*
             * MAIN :: ALWAYS
             */
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", Const.PAGE_MAIN)
            startActivity(intent)
            finish()
        }

        else if ( v == findViewById<Button>(R.id.intro_ble_on_button) ) {
            /*
             * Bluetooth is disabled
             */
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", Const.PAGE_BLE_ON_OFF)
            startActivity(intent)
        }

        else if ( v == findViewById<Button>(R.id.intro_setting_button) ) {
            /*
             * SETTING
             */
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", Const.PAGE_SETTING)
            startActivity(intent)
        }

        else if ( v == findViewById<Button>(R.id.intro_device_reg_button) ) {
            /*
             * Device Registration
             */
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", Const.PAGE_DEVICE_REGISTER)
            startActivity(intent)
        }

        else if ( v == findViewById<Button>(R.id.intro_d_m_button) ) {
            /*
             * Device Main
             */
            val currentTimeMillis = System.currentTimeMillis()
            // Each click stores a sample Stockholm device with a random name suffix from 0 to 98,
            // using the same timestamp for both time fields.
            db.insertDevice(BleModel("E8:A0:42:25:EC:62", "Stockholm_EC62"+Random().nextInt(99), "", Const.DEVICE_TYPE_STOCKHOLM, currentTimeMillis, currentTimeMillis))
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", Const.PAGE_DEVICE_MANAGER)
            startActivity(intent)
        }

        else if ( v == findViewById<Button>(R.id.intro_tutorial_button) ) {
            /*
             * TUTORIAL
             */

            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", Const.PAGE_TUTORIAL)
            startActivity(intent)
        }

        else if ( v == findViewById<Button>(R.id.intro_notice_button) ) {
            /*
             * NOTICE
             */

            val msg = resources.getString(R.string.notice_os_content)
            // Stores an unread sample notice for the sample device before opening the notice page,
            // so the page has an entry to show.
            db.insertNotice(NoticeModel("Stockholm_EC62", msg , "NOTICE_TYPE_NOTICE_CLEAR", Const.NOTICE_STATE_NO_READ, System.currentTimeMillis(), "E8:A0:42:25:EC:62"))
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", Const.PAGE_NOTICE)
            startActivity(intent)
        }

        else if ( v == findViewById<Button>(R.id.intro_firmware_update_button) ) {
            /*
             * FIRMWARE UPDATE
             */

            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", Const.PAGE_FIRMWARE_UPDATE)
            startActivity(intent)
        }

        else if ( v == findViewById<Button>(R.id.intro_test_main_button) ) {

            val intent = Intent(this, MainActivity::class.java)
            // Passes Const.EXTRA_TEST_MAIN_PAGE as the page value, unlike the other buttons, which
            // use PAGE_ constants.
            intent.putExtra("EXTRA_PAGE", Const.EXTRA_TEST_MAIN_PAGE)
            startActivity(intent)
        }

        else if ( v == findViewById<Button>(R.id.intro_test_button) ) {
            /*
             * TEST CODE
             */
            startActivity(Intent(this, TestActivity::class.java))
        }

        else if ( v == findViewById<Button>(R.id.intro_check_button) ) {
            /*
             * CHECK APP STATE
             */
            checkAppState()
        }
    }
}
