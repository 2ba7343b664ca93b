/*
 * Scans for BLE devices, lists only the ones not yet saved, and saves and connects the one the
 * user taps. onViewCreated runs initView, which binds a ScanAdapter to deviceList and registers a
 * local broadcast receiver, and then starts scan_bt. Broadcasts deliver found devices and the end
 * of a scan; checkDeviceSave compares each found device with the database before listing it. A tap
 * builds connectingDevice and calls btManager.connect. If the callback reports true, moveMainPage
 * saves the record, clears the first-run flag and moves to the main page after one second; if it
 * reports false, the state is reset.
 */
package com.evmetra.sido.fragment

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView

import com.evmetra.sido.MainActivity
import com.evmetra.sido.R
import com.evmetra.sido.adapter.ScanAdapter
import com.evmetra.sido.bluetooth.BleDevice
import com.evmetra.sido.bluetooth.Callback
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const

class DeviceRegisterFragment : BaseFragment(), View.OnClickListener {

    lateinit var scanAdapter: ScanAdapter

    var isBackButton: Boolean = false
    /**
     * Holds the record from the tap until the connect result arrives; it is set to null on failure
     * so that moveMainPage saves nothing.
     */
    var connectingDevice: BleModel? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new view is inflated each time, so initView runs again and registers the receiver
        // again; onDestroyView unregisters it.
        return inflater?.inflate(R.layout.fragment_device_register, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()

        scan_bt()
    }

    fun initView() {
        scanAdapter = ScanAdapter(activity, deviceList)
        view.findViewById<ListView>(R.id.deviceRegScanListview).adapter = scanAdapter
        view.findViewById<ListView>(R.id.deviceRegScanListview).setOnItemClickListener(onItemClickLister)

        // The empty-state panel stays in place until the first unregistered device is found.
        setScanLayout(false)

        view.findViewById<Button>(R.id.deviceRegRescanButton).setOnClickListener(this)
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent within
        // this app reach it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, getFilter())
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Errors from unregistering are ignored, so teardown always finishes.
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver)
        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View?) {
        if (v!!.id == com.evmetra.sido.bonkettle.R.id.deviceRegRescanButton) {
            scan_bt()
        }
    }

    val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            val action = intent.action
            // Both actions are handled the same way: the panel returns only when no device was
            // found, and any listed devices stay visible.
            if ("scan finish" == action || "ACTION_STOP_SCAN" == action) {
                CLOG.debug("ACTION_SCAN_FINISH")

                if (deviceList.size == 0) {
                    setScanLayout(false)
                }
            } else if ("device found" == action) {
                var foundDevice = intent.getParcelableExtra<BluetoothDevice>("connected device")
                // The RSSI is -1 when the intent has no such extra.
                var rssi = intent.getIntExtra("connected device rssi", -1)

                checkDeviceSave(BleDevice(foundDevice, rssi))
            } else if ("com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED" == action) {
            } else if ("com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED" == action) {
            }
        }
    }

    val onItemClickLister = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            var device: BluetoothDevice = deviceList.get(position).device

            var uuidList: String = ""
            // getUuids returns null when no service UUIDs are cached; in that case an empty string
            // is stored, otherwise the UUIDs are joined with commas, for example "u1,u2".
            if (device.uuids != null) {
                uuidList = device.uuids.joinToString(",")
            }

            // The record is built before connecting, as the callback may run at once on another
            // thread; moveMainPage saves it once the connect callback reports success.
            val connectTime = System.currentTimeMillis();
            // The first and last connect times both start at the tap time; moveMainPage later
            // replaces the last connect time with the moment of success.
            connectingDevice = BleModel(device.address, device.name, uuidList, Const.DEVICE_TYPE_STOCKHOLM, connectTime, connectTime)
            btManager!!.connect(device, connectCallback)
        }
    }

    val connectCallback = object : Callback {
        override fun onCallback(type: Int, result: Any?) {
            CLOG.debug("connectCallback : " + result)
            // Only Boolean results are acted on; any other value, including null, leaves
            // connectingDevice and the layout unchanged.
            if (result == true) {
                moveMainPage()
            } else if (result == false) {
                setScanLayout(false)
                connectingDevice = null
            }
        }
    }

    fun setScanLayout(isFind: Boolean) {
        if (isFind) {
            view.findViewById<ListView>(R.id.deviceRegScanListview).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.deviceRegNoRegLayout).visibility = View.GONE
        } else {
            view.findViewById<ListView>(R.id.deviceRegScanListview).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.deviceRegNoRegLayout).visibility = View.VISIBLE
        }
    }

    // Lists a scanned device only if it is not already registered
    fun checkDeviceSave(bleDevice: BleDevice) {
        var isExist = false
        // The database is read again for each found device. A device counts as registered only
        // when both its name and its address match a saved record, so the same address with a
        // different name is still listed.
        for (item in dbManager!!.selectDevices()) {
            if (item.name.equals(bleDevice.device.name) && item.address.equals(bleDevice.device.address)) {
                isExist = true
                break
            }
        }

        if (!isExist) {
            scanAdapter.addItem(bleDevice)
            setScanLayout(true)
        }
    }

    private fun moveMainPage() {
        if (connectingDevice != null) {
            // The last connect time is set to the moment the connection succeeds, not the moment
            // of the tap.
            connectingDevice!!.lastConnectTime = System.currentTimeMillis()
            DBManager.getInstance(context).insertDevice(connectingDevice!!)

            // commit writes synchronously, so the first-run flag is already false when navigation
            // happens.
            var editor = pref!!.edit()
            editor.putBoolean("SP_IS_FIRST", false)
            editor.commit()
        }

        // The callback may arrive on another thread. Handler() binds to the looper of the thread
        // it is created on, so it is created inside runOnUiThread to run the delayed move on the
        // main thread.
        activity?.runOnUiThread{
            Handler().postDelayed({
                // After the one-second delay the fragment may have left its activity, or the
                // activity may be closing, so navigation is skipped then.
                if (activity != null && !activity.isFinishing) {
                    // Only a MainActivity host can switch pages; any other host stays where it is.
                    if (activity is MainActivity) {
                        (activity as MainActivity).moveFragment(Const.PAGE_MAIN)
                    }
                }
            }, 1000)
        }
    }
}
