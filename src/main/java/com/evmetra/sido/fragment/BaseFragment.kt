/*
 * Gives app fragments shared Bluetooth, database and preference handles, a local-broadcast
 * receiver for boiling and water-level alerts, and single-instance progress and notice dialogs.
 * onViewCreated fills the handles and registers the receiver, and onDestroyView dismisses the
 * progress dialog and unregisters the receiver, so subclasses must call super in both. scan_bt
 * unpairs bonded devices whose name starts with a prefix, clears deviceList and starts a scan
 * through btManager. The dialog fields act as guards: while a dialog exists or shows, a second one
 * is not opened, and the dismiss listeners null the field again.
 */
package com.evmetra.sido.fragment

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.view.View

import com.evmetra.sido.R
import com.evmetra.sido.bluetooth.BleDevice
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.view.CommonDialog
import com.evmetra.sido.view.CommonProgressDialog

import java.lang.reflect.Method

open class BaseFragment : Fragment() {

    var rootView: View? = null
    var btManager: CBluetoothManager? = null
    var dbManager: DBManager? = null
    var isScannig = false
    var isConnectiong = false
    /**
     * Emptied at the start of each scan_bt call, before the new scan starts.
     */
    var deviceList = arrayListOf<BleDevice>()
    var pref: SharedPreferences? = null
    /**
     * Maps the two alert actions to confirmPopup messages and ignores any other action; it is
     * registered in onViewCreated and removed in onDestroyView.
     */
    val notiBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent!!.action) {
                "NOTIFICATION_FINISH_BOILING" -> { // 팝업 필요
                    confirmPopup(R.string.popup_finish_boiling)
                }
                "NOTIFICATION_NOT_ENOUGH_WATER" -> { // 팝업 필요
                    confirmPopup(R.string.popup_not_enough_water)
                }
            }
        }
    }

    var targetDevice: BleModel? = null
    var progressDialog: CommonProgressDialog? = null
    var notiDialog: CommonDialog? = null

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btManager = CBluetoothManager.getInstance(activity)
        dbManager = DBManager.getInstance(context)
        // Every fragment gets the same preference file, opened in private mode.
        pref = activity!!.getSharedPreferences("Ur", Context.MODE_PRIVATE)

        val filter = IntentFilter()
        filter.addAction("NOTIFICATION_FINISH_BOILING")
        filter.addAction("NOTIFICATION_NOT_ENOUGH_WATER")
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so these alerts
        // must be sent through it as well.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(notiBroadcastReceiver, filter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dismissProgressDialog()
        try {
            // Unregistering a receiver that was never registered throws, and so does a null
            // activity; the empty catch lets view teardown go on in either case.
            LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(notiBroadcastReceiver)
        } catch (e: Exception) {}
    }

    /**
     * Builds the action set for Bluetooth connection, scan and data broadcasts; this class only
     * returns it and registers no receiver with it.
     */
    fun getFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED")
        filter.addAction("com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED")
        filter.addAction("scan finish")
        filter.addAction("ACTION_STOP_SCAN")
        filter.addAction("device found")
        filter.addAction("com.dknp.sido.nrfUART.ACTION_DATA_AVAILABLE")
        filter.addAction("ACTION_STOCKHOLM_CONFIGURE")
        filter.addAction("ACTION_STOCKHOLM_STATUS")
        filter.addAction("ACTION_STOCKHOLM_UPDATE")
        return filter
    }

    fun scan_bt() {
        scan_bt("")
    }

    /**
     * Every string starts with the empty string, so the no-argument overload unpairs all bonded
     * devices and starts an unfiltered scan; a non-empty prefix, for example "Ur", unpairs only
     * names starting with "Ur" and is also passed to startScan as the filter.
     */
    fun scan_bt(findDeviceName: String) {
        CLOG.debug("scan_bt() findDeviceName = $findDeviceName")
        if (btManager == null) {
            return
        }
        btManager!!.isConntected
        val listBondedDevice = btManager!!.bondedDevices
        if (listBondedDevice.size > 0) {
            for (bondedDevice: BluetoothDevice in listBondedDevice) {
                val bondedDeviceName: String = bondedDevice.name
                if (!bondedDeviceName.startsWith(findDeviceName)) {
                    continue
                }
                // Unpair matching bonded devices before scanning
                val removeBondMethod: Method =
                        Class.forName(BluetoothDevice::class.java.canonicalName)
                                .getMethod("removeBond")
                CLOG.debug("removeBondMethod.invoke=" + bondedDevice.name)
                removeBondMethod.invoke(bondedDevice)
            }
        }
        isScannig = true
        deviceList?.clear()
        if (findDeviceName == "") {
            btManager?.startScan()
        } else {
            btManager?.startScan(findDeviceName)
        }
    }

    fun showProgressDialog() {
        // Only one progress dialog exists at a time, so a second call while one is open does
        // nothing.
        if (progressDialog != null) {
            return
        }
        // A dialog needs a live window, so nothing is shown when the fragment is detached or its
        // activity is finishing.
        if (activity == null || activity!!.isFinishing) {
            return
        }
        progressDialog = CommonProgressDialog(activity!!)
        // Clears the field however the dialog closes, so the next showProgressDialog builds a
        // fresh one.
        progressDialog?.setOnDismissListener {
            if (progressDialog != null) {
                progressDialog = null
            }
        }
        progressDialog?.show()
    }

    fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    fun confirmPopup(stringId: Int) {
        CLOG.debug("confirmPopup()")
        // An alert that arrives while a notice is showing is dropped, not queued.
        if (notiDialog != null && notiDialog!!.isShowing) {
            return
        }
        notiDialog = CommonDialog(activity!!)
        notiDialog!!.setContent(stringId)
        notiDialog!!.setConfirmButton(R.string.popup_confirm, object: CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                if (notiDialog != null) {
                    notiDialog = null
                }
            }
        })
        // Nulls the field on any dismissal, so the guard above lets the next alert through.
        notiDialog!!.setOnDismissListener {
            if (notiDialog != null) {
                notiDialog = null
            }
        }
        notiDialog!!.show()
    }
}
