/*
 * Runs a manual test screen for a Bluetooth LE device through a CBluetoothManager and a local
 * broadcast receiver. Button clicks start or stop scanning, connect, and send short text commands.
 * Scan results, GATT connect and disconnect events, and incoming data arrive as local broadcasts
 * and update the UI. Each found device is appended to deviceList and shown in a pick-list dialog
 * whose row positions line up with that list, so a tapped row indexes straight into it. Incoming
 * data becomes readable status lines through testMsg, and onCreate must run first because it
 * creates btManager and registers the receiver that onDestroy removes.
 */
package com.evmetra.sido.test

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.evmetra.sido.R
import com.evmetra.sido.bluetooth.BleDevice
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.bluetooth.Callback
import com.evmetra.sido.util.CLOG
import java.io.UnsupportedEncodingException

class TestActivity : Activity(), View.OnClickListener {
    /**
     * Created in onCreate; onResume dereferences it with !!, so it relies on onCreate having run
     * first.
     */
    var btManager: CBluetoothManager? = null
    /**
     * Holds the same LocalBroadcastManager singleton used to register the receiver in onCreate, so
     * onDestroy can unregister it through this field.
     */
    var broadcastManager : LocalBroadcastManager? = null

    /**
     * Kept so a later scan result can tell whether the list dialog is already on screen and add a
     * row instead of opening a second dialog.
     */
    public var listDialog: AlertDialog? = null
    /**
     * Backs the dialog's ListView; rows are added in the same order as deviceList, which keeps row
     * positions and list indices equal.
     */
    var adapter: ArrayAdapter<String>? = null
    /**
     * Devices found since the last scan start, in arrival order; an entry's index equals its row
     * position in the dialog. Duplicates are not filtered, so a device reported twice gets two
     * rows.
     */
    var deviceList: ArrayList<BleDevice> = ArrayList<BleDevice>()

    private val bt_permission_title = "This app needs location access"
    private val bt_permission_message = "Please grant location access so this app can detect peripherals."

    init {
        CLOG.debug("init")
    }

    /**
     * Dispatches on the action string; each action matched here must also be added to the filter
     * in onCreate, or it is never delivered.
     */
    val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val action = intent.action

                // Both the scan-finish and stop-scan actions only show a toast; the device list
                // and the dialog are left as they are.
                if (action == "scan finish" || action == "ACTION_STOP_SCAN") {
                    CLOG.debug("ACTION_SCAN_FINISH")
                    Toast.makeText(baseContext, "스캔 정지", Toast.LENGTH_SHORT).show()
                } else if (action == "device found") {
                    val device: BluetoothDevice = intent.getParcelableExtra("connected device")
                    // -1 is the fallback when the intent carries no RSSI extra.
                    val rssi = intent.getIntExtra("connected device rssi", -1)
                    val scanRecord = intent.getByteArrayExtra("scanRecord")

                    CLOG.debug("ACTION_DEVICE_FOUND=${device.name}")
                    showListDialog(device, rssi)
                } else if (action == "com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED") {
                    // The connected device can be absent when the event arrives, so the button
                    // falls back to a label without a device name.
                    if (btManager != null && btManager!!.getCurrentConnectedDevice() != null) {
                        findViewById<Button>(R.id.btn_main_connect).text = btManager!!.getCurrentConnectedDevice().name + "\nDisconnect"
                    } else {
                        findViewById<Button>(R.id.btn_main_connect).text = "Disconnect"
                    }
                } else if (action == "com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED") {
                    // Resets the connect button label so that the next click starts a scan again.
                    findViewById<Button>(R.id.btn_main_connect).text = "스캔"
                } else if (action == "com.dknp.sido.nrfUART.ACTION_DATA_AVAILABLE") {
                    val data = intent.getByteArrayExtra("com.dknp.sido.nrfUART.EXTRA_DATA")

                    try {
                        // Decodes the payload as UTF-8; an empty result is dropped so that blank
                        // lines are not appended to the log.
                        val strData = String(data, Charsets.UTF_8)

                        if (strData != "") {
                            testMsg(strData)

                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                }


            }
        }
    }

    /**
     * Turns a received status string into a log line and appends it to the message TextView.
     * Prefixes are tested in order, so the four specific S#B0x codes must stay ahead of the plain
     * S#B0 test, which would otherwise catch them. For example, S#B02 gets its own text while
     * S#B07 falls through to the S#B0 text. Text matching no prefix is logged unchanged.
     */
    fun testMsg(text: String) {
        var strMsg : String = text
        var strTv = findViewById<TextView>(R.id.textview_main_msg).text.toString()

        // Clear the log once it grows past 15 lines
        if (strTv.lines().size > 15) {
            // For example, once the view holds 16 lines the history is dropped, and the new text
            // is a blank line followed by the message, two lines in all.
            strTv = ""
        }

        if (text.startsWith("S#C0")) {
            strMsg = "Cradle Disconnect"
        } else if (text.startsWith("S#C1")) {
            strMsg = "Cradle Connect"
        } else if (text.startsWith("S#B00")) {
            strMsg = "끓이기 멈춤 이유 : 설정 온도 도달에 의한 종료"
        } else if (text.startsWith("S#B01")) {
            strMsg = "끓이기 멈춤 이유 : 버튼에 의한 종료"
        } else if (text.startsWith("S#B02")) {
            strMsg = "끓이기 멈춤 이유 : Cradle 탈착에 의한 종료"
        } else if (text.startsWith("S#B03")) {
            strMsg = "끓이기 멈춤 이유 : 설정 온도가 현재 온도보다 높음으로 인한 종료"
        } else if (text.startsWith("S#B0")) {
            strMsg = "끓이지 않는 상태"
        } else if (text.startsWith("S#B1")) {
            strMsg = "끓이고 있는 상태"
        } else if (text.startsWith("C#O0")) {
            strMsg = "설정 - 현재 설정 온도까지 끓인 후 종료"
        } else if (text.startsWith("C#O1")) {
            strMsg = "설정 - 100도까지 끓인 후 현재 설정 온도까지 식힌 후 종료"
        } else if (text.startsWith("S#U")) {
            // Unlike the other cases, this keeps the received text and appends a label, so any
            // count sent after the prefix stays visible.
            strMsg += " - 사용 횟수"
        }

        findViewById<TextView>(R.id.textview_main_msg).text = strTv + "\n" + strMsg
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        CLOG.debug("onCreate()")

        // getInstance returns one manager per process, so this is the same instance used for
        // registration at the end of onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this)
        btManager = CBluetoothManager(this)

        // Must come after btManager is assigned, because checkBlePermission does nothing while
        // btManager is null.
        checkBlePermission()

        // All of these buttons share this activity as their listener; onClick tells them apart by
        // comparing views.
        findViewById<Button>(R.id.btn_main_connect).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_stop).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_c_b).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_c_b_s).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_c_t).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_s_b).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_s_u).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_s_uc).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_c_v).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_c_s).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_c_o0).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_c_o1).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_c_o).setOnClickListener(this)

        findViewById<Button>(R.id.btn_main).isSoundEffectsEnabled = true
        findViewById<Button>(R.id.btn_main).playSoundEffect(1)



        var mIntentFilter = IntentFilter()
        mIntentFilter.addAction("scan finish")
        mIntentFilter.addAction("ACTION_STOP_SCAN")
        mIntentFilter.addAction("device found")
        mIntentFilter.addAction("com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED")
        mIntentFilter.addAction("com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED")
        mIntentFilter.addAction("com.dknp.sido.nrfUART.ACTION_DATA_AVAILABLE")

        // Registered only with the in-process broadcast manager, so broadcasts sent through
        // Context.sendBroadcast do not reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mIntentFilter)

    }//end of onCreate()

    override fun onResume() {
        super.onResume()

        CLOG.debug("onResume()")

        // Runs on every resume, including the first one right after onCreate.
        btManager!!.checkBT(this, true)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters the receiver registered in onCreate; otherwise the singleton manager would
        // keep a reference to the destroyed activity.
        if (broadcastManager != null) {
            broadcastManager!!.unregisterReceiver(mBroadcastReceiver)
        }

    }//end of onDestroy()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the request to enable Bluetooth
        if (requestCode == CBluetoothManager.REQUEST_ENABLE_BT) {
            CLOG.debug("REQUEST_ENABLE_BT >> resultCode : " + resultCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>?,
                                            grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 is the one passed by checkBlePermission.
        if (requestCode == 1) {
            // A null or empty result array, as when the request is cancelled, is treated the same
            // as a denial.
            if (grantResults != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                println("coarse location permission granted")
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Functionality limited")
                builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.")
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setOnDismissListener { }
                builder.show()
            }
        }
    }

    fun checkBlePermission() {
        if (btManager != null) {
                // Only coarse location is checked; if it is already granted, no dialog is shown
                // and no request is made.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    var builder = AlertDialog.Builder(this)
                    builder.setTitle(bt_permission_title)
                    builder.setMessage(bt_permission_message)
                    builder.setPositiveButton(android.R.string.ok, null)
                    // The system request is sent on dismiss, so it fires whether the user taps OK
                    // or closes the dialog another way.
                    builder.setOnDismissListener {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
                    }
                    builder.show()
                }
        }
    }

    override fun onClick(v : View?) {
        // Each branch compares the clicked view with a fresh findViewById lookup; a view that
        // matches no branch is only logged.
        if (v == findViewById<Button>(R.id.btn_main)) {
            Toast.makeText(this, "click", Toast.LENGTH_SHORT).show()
        } else if (v == findViewById<Button>(R.id.btn_main_connect)) {
            scan_bt()
        } else if (v == findViewById<Button>(R.id.btn_main_stop)) {
            if (btManager != null) {
                btManager!!.stopScan()
            }
        } else if (v == findViewById<Button>(R.id.btn_main_c_t)) {
            if (btManager != null) {
                btManager!!.sendMessage("C#T")
            }
        } else if (v == findViewById<Button>(R.id.btn_main_c_b)) {
            if (btManager != null) {
                btManager!!.sendMessage("C#B")
            }
        } else if (v == findViewById<Button>(R.id.btn_main_c_b_s)) {
            // Appends the field's text to the command as typed, so entering 85 sends C#B85; an
            // empty field sends nothing.
            var edit = findViewById<EditText>(R.id.edittext_main_temperature)
            var msg = edit.text.toString()

            if (msg != "") {
                if (btManager != null) {
                    btManager!!.sendMessage("C#B${msg}")
                }
            }
        } else if (v == findViewById<Button>(R.id.btn_main_s_b)) {
            if (btManager != null) {
                btManager!!.sendMessage("S#B")
            }
        } else if (v == findViewById<Button>(R.id.btn_main_s_u)) {
            if (btManager != null) {
                btManager!!.sendMessage("S#U")
            }
        } else if (v == findViewById<Button>(R.id.btn_main_s_uc)) {
            if (btManager != null) {
                btManager!!.sendMessage("S#UC")
            }
        } else if (v == findViewById<Button>(R.id.btn_main_c_v)) {
            if (btManager != null) {
                btManager!!.sendMessage("C#V")
            }
        } else if (v == findViewById<Button>(R.id.btn_main_c_s)) {
            if (btManager != null) {
                btManager!!.sendMessage("C#S")
            }
        } else if (v == findViewById<Button>(R.id.btn_main_c_o0)) {
            if (btManager != null) {
                btManager!!.sendMessage("C#O0")
            }
        } else if (v == findViewById<Button>(R.id.btn_main_c_o1)) {
            if (btManager != null) {
                btManager!!.sendMessage("C#O1")
            }
        } else if (v == findViewById<Button>(R.id.btn_main_c_o)) {
            if (btManager != null) {
                btManager!!.sendMessage("C#O")
            }
        } else {
            CLOG.debug("onclick >> else")
        }
    }

    /**
     * Toggles the connection: when connected it disconnects, otherwise it starts a new scan.
     */
    fun scan_bt() {
        if (btManager != null) {
            if (btManager!!.isConntected()) {
                btManager!!.disconnect()
            } else {
                Toast.makeText(this, "스캔 시작", Toast.LENGTH_SHORT).show()
                // Cleared before scanning so that rows from the new scan start at index 0 and stay
                // aligned with deviceList.
                deviceList.clear()

                btManager!!.startScan()

            }
        }


    }

    /**
     * Records a scan result and shows it in the device pick-list. If the dialog is open, the name
     * is appended as a new row. Otherwise a fresh dialog is built from the whole deviceList, so
     * devices found while no dialog was open also appear. Either way, row N maps to deviceList[N].
     */
    fun showListDialog(device: BluetoothDevice, rssi: Int) {

        var bledevice = BleDevice(device, rssi)
        deviceList.add(bledevice)

        if (listDialog != null) {
            CLOG.debug("listDialog()" + listDialog!!.isShowing)
        }

        if (listDialog != null && listDialog!!.isShowing && adapter != null) {
            // An unnamed device gets an empty row, as in the list built below.
            adapter!!.add(bledevice.device.name ?: "")
            adapter!!.notifyDataSetChanged()
            CLOG.debug("notifyDataSetChanged()")

        } else {
            CLOG.debug("showListDialog()")

            var mContext = this
            val builder = AlertDialog.Builder(mContext)

            var deviceString = ArrayList<String>()
            for (mDevice in deviceList) {

                    if (mDevice.device.name != null) {
                        deviceString.add(mDevice.device.name)
                    } else {
                        deviceString.add("")
                    }

            }

            // Get the layout inflater
            val inflater = layoutInflater

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            val dialog_view = inflater.inflate(R.layout.dialog_list, null)
            builder.setView(dialog_view)
            builder.setTitle("Bluetooth")

            val listView = dialog_view.findViewById<ListView>(R.id.select_dialog_listview)

            listView.onItemClickListener = AdapterView.OnItemClickListener { parent, clickedView, position, rowId ->
                if (deviceList.size > 0 && deviceList.size > position) {
                    if (listDialog != null) {
                        // Dismissing fires the dismiss listener set below, which stops the scan.
                        listDialog!!.dismiss()
                    }
                    Toast.makeText(this@TestActivity, deviceList.get(position).device.name + " 접속 시도", Toast.LENGTH_SHORT).show()
                    connect_bt(deviceList.get(position))
                }

            }

            adapter = ArrayAdapter(mContext, android.R.layout.simple_list_item_1, deviceString)

            listView.adapter = adapter

            // Closing the dialog in any way stops scanning, so a dismissed list does not keep
            // collecting devices.
            builder.setOnDismissListener {
                if (btManager != null) {
                    btManager!!.stopScan()
                }
            }

            // Showing a dialog for a finishing activity can fail for lack of a valid window; in
            // that case listDialog keeps its previous value.
            if (!isFinishing) {
                listDialog = builder.show()
            }
        }

    }

    /**
     * Stops scanning before connecting, then reports the outcome through the callback.
     */
    fun connect_bt(mBleDevice: BleDevice) {
        if (btManager != null) {
            btManager!!.stopScan()
            btManager!!.connect(mBleDevice.device, object : Callback {
                override fun onCallback(code: Int, obj: Any?) {
                    // Only code 0 is handled; callbacks with any other code are ignored.
                    if (code == 0) {
                        // Switches to the UI thread because toasts and view updates must run
                        // there.
                        runOnUiThread {
                            // The comparison holds only for a Boolean true; null or any other
                            // object counts as a failed connection.
                            if (obj == true) {
                                Toast.makeText(this@TestActivity, "접속 성공", Toast.LENGTH_SHORT).show();
                                findViewById<Button>(R.id.btn_main_connect).text = "Disconnect"
                            } else {
                                Toast.makeText(this@TestActivity, "접속 실패", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            })
        }
    }
}
