/*
 * Shows one saved BLE device, reports whether it is the currently connected device, and lets the
 * user connect, disconnect or delete it. onViewCreated builds the pager and registers
 * mBroadcastReceiver, and onDestroyView unregisters it. setView picks the connected or
 * disconnected layout and copies bleModel into targetDevice, which the receiver then matches
 * against scan results. A connect runs as connectPopup, then scan_bt with a progress dialog, then
 * a "device found" broadcast, a delayed btManager.connect and a GATT-connected broadcast that
 * refreshes the view and saves the connect time.
 */
package com.evmetra.sido.fragment

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.evmetra.sido.MainActivity
import com.evmetra.sido.R
import com.evmetra.sido.adapter.DeviceDetailAdapter
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const
import com.evmetra.sido.view.CommonDialog
import com.evmetra.sido.view.indicator.CircleIndicator

class DeviceDetailManagerFragment : BaseFragment(), View.OnClickListener {
    /**
     * Page count handed to DeviceDetailAdapter; the CircleIndicator draws one dot per page.
     */
    val DEFAULT_PAGE = 3
    lateinit var mAdapter: DeviceDetailAdapter
    var position = 0
    /**
     * Device shown on this screen; while it is null, setView leaves every label and visibility as
     * initView set them.
     */
    var bleModel: BleModel? = null
    /**
     * One dialog slot shared by the connect, failure and delete popups; each popup returns early
     * while the previous dialog is still showing, so only one is on screen at a time.
     */
    var mDialog: CommonDialog? = null
    /**
     * Besides being display text, the status TextView holding msgConnect is how onClick decides
     * between disconnecting and offering to connect.
     */
    var msgConnect: String = ""
    var msgDisconnect: String = ""

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_device_detail, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // The receiver lives only as long as the view, because its handlers call setView, which
        // dereferences view!!.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(mBroadcastReceiver, getFilter())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Exceptions from unregistering are swallowed, including a null activity hitting
        // activity!!, so tearing down the view never throws here.
        try {
            LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(mBroadcastReceiver)
        }catch (e: Exception){
        }
    }

    fun initView(){
        // The pager is shown at first, but setView below hides it again when this device is not
        // the connected one.
        view!!.findViewById<ViewPager>(R.id.deviceDetatilViewPager).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.deviceDetailBgImagevice).visibility = View.GONE
        mAdapter = DeviceDetailAdapter(childFragmentManager, DEFAULT_PAGE)
        view!!.findViewById<ViewPager>(R.id.deviceDetatilViewPager).adapter = mAdapter
        view!!.findViewById<CircleIndicator>(R.id.deviceDetailIndicator).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.deviceDetatilViewPager))
        view!!.findViewById<Button>(R.id.deviceDetatilConnectButton).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.deviceDetatilDeleteButton).setOnClickListener(this)

        // These strings must be loaded before setView writes them and before any click compares
        // against msgConnect.
        msgConnect = resources.getString(R.string.device_detail_msg_connect)
        msgDisconnect = resources.getString(R.string.device_detail_msg_disconnect)

        setView()
    }

    fun setView(){

        if(bleModel != null) {
            val deviceName = bleModel!!.name
            view!!.findViewById<TextView>(R.id.deviceDetatilDeviceNameTextview).text = deviceName
            targetDevice = bleModel

            // Connected means the manager's current device has the same name as bleModel;
            // addresses are not compared here, so another device with an equal name also counts as
            // connected.
            if (btManager?.currentConnectedDevice != null && (btManager?.currentConnectedDevice!!.name == deviceName)){
                    view!!.findViewById<TextView>(R.id.deviceDetatilDeviceConnectTextview).text = msgConnect
                    view!!.findViewById<Button>(R.id.deviceDetatilConnectButton).text = resources.getString(R.string.device_detail_disconnect_button)
                    view!!.findViewById<ViewPager>(R.id.deviceDetatilViewPager).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.deviceDetailBgImagevice).visibility = View.GONE
                    view!!.findViewById<CircleIndicator>(R.id.deviceDetailIndicator).visibility = View.VISIBLE
            } else {
                    view!!.findViewById<TextView>(R.id.deviceDetatilDeviceConnectTextview).text = msgDisconnect
                    view!!.findViewById<Button>(R.id.deviceDetatilConnectButton).text = resources.getString(R.string.device_detail_connect_button)
                    view!!.findViewById<ViewPager>(R.id.deviceDetatilViewPager).visibility = View.GONE
                    view!!.findViewById<ImageView>(R.id.deviceDetailBgImagevice).visibility = View.VISIBLE
                    view!!.findViewById<CircleIndicator>(R.id.deviceDetailIndicator).visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View?) {
        if (v == view!!.findViewById<Button>(R.id.deviceDetatilConnectButton)){
            // The status text decides the branch: msgConnect means this device is connected, and
            // any other text opens the connect popup.
            if(view!!.findViewById<TextView>(R.id.deviceDetatilDeviceConnectTextview).text == msgConnect){
                // already connected: disconnect this device
                if(btManager?.currentConnectedDevice != null && bleModel != null){
                    // Disconnects only when the connected device's name matches; the screen is
                    // then updated by the GATT-disconnected broadcast, not here.
                    if(btManager!!.currentConnectedDevice!!.name == bleModel!!.name){
                        btManager!!.disconnect()
                    }
                }
            } else {
                connectPopup()
            }
        } else if (v == view!!.findViewById<Button>(R.id.deviceDetatilDeleteButton)){
            deletePopup()
        }
    }

    val mBroadcastReceiver : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent != null){
                val action = intent.action
                // Scan result: only a device whose address and name both equal targetDevice
                // triggers a connect.
                if ("device found" == action) {
                    val device = intent.getParcelableExtra<BluetoothDevice>("connected device")
                    intent.getIntExtra("connected device rssi", -1)
                    if(targetDevice != null && device.address == targetDevice!!.address && device.name == targetDevice!!.name) {
                        if (btManager != null) {
                            // Set before the 1000 ms delay so that a scan-finish broadcast
                            // arriving in that window does not show the failure popup.
                            isConnectiong = true
                            Handler().postDelayed({
                                // The connect result sets the flag; false lets the next
                                // scan-finish broadcast report failure.
                                if(btManager!!.connect(device, null)){
                                    isConnectiong = true
                                } else {
                                    isConnectiong = false
                                }
                            }, 1000)
                        }
                    }
                } else if("com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED" == action){
                    // On connection the flag is cleared, the buttons and pager switch to the
                    // connected layout, and the device's lastConnectTime is saved through
                    // dbManager.
                    isConnectiong = false
                    setView()
                    dismissProgressDialog()
                    if(targetDevice != null) {
                        targetDevice!!.lastConnectTime = System.currentTimeMillis()
                        dbManager!!.updateDevice(targetDevice!!)
                    }
                } else if ("com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED" == action) {
                    isConnectiong = false
                    setView()
                } else if ("ACTION_STOP_SCAN" == action
                        || "scan finish" == action) {
                    CLOG.debug("ACTION_SCAN_FINISH   isScannig="+isScannig+" / currentConnecteDevice="+btManager!!.currentConnectedDevice)
                    // The failure popup needs three things: no connect pending, no connected
                    // device, and isScannig still true; clearing isScannig makes it appear at most
                    // once per scan.
                    if (!isConnectiong && btManager != null) {
                        if (btManager!!.currentConnectedDevice == null) {
                            // connecting fail
                            if (isScannig) {
                                isScannig = false
                                failConnectPopup()
                            }
                        }
                    }
                    // The progress dialog is dismissed on every scan end, whether or not a popup
                    // was shown.
                    dismissProgressDialog()
                }
            }
        }
    }

    fun connectPopup(){
        CLOG.debug("connectPopup()")
        if(mDialog != null && mDialog!!.isShowing)
            return

        // Confirming starts a scan and shows progress; the outcome arrives later through
        // mBroadcastReceiver, not from this callback.
        mDialog = CommonDialog(this.activity!!)
        mDialog!!.setContent(R.string.popup_disconnect)
        mDialog!!.setConfirmButton(R.string.popup_connect, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                scan_bt()
                showProgressDialog()
            }
        })
        mDialog!!.show()
    }

    fun failConnectPopup(){
        CLOG.debug("failConnectPopup()")
        if(mDialog != null && mDialog!!.isShowing)
            return

        dismissProgressDialog()
        mDialog = CommonDialog(this.activity!!)
        mDialog!!.setContent(R.string.popup_fail_connect)
        mDialog!!.setConfirmButton(R.string.popup_confirm, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {

            }
        })
        // Not cancelable, so the user must press confirm to close it.
        mDialog!!.setCancelable(false)
        mDialog!!.show()
    }

    fun deletePopup(){
        CLOG.debug("deletePopup() mDialog="+mDialog)
        if(mDialog != null && mDialog!!.isShowing)
            return

        // Clears any progress dialog first so it does not stay over the delete prompt.
        dismissProgressDialog()
        mDialog = CommonDialog(this.activity!!)
        mDialog!!.setContent(R.string.popup_delete_device)
        mDialog!!.setCancelButton(R.string.popup_no, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {

            }
        })
        // Confirm disconnects this device if it is the connected one, deletes it, then navigates:
        // for example, deleting the only saved device leaves selectDevices() empty, so the
        // register page opens instead of going back.
        mDialog!!.setConfirmButton(R.string.popup_yes, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                // action disconnect
                if(btManager?.currentConnectedDevice != null && bleModel != null){
                    if(btManager!!.currentConnectedDevice!!.name == bleModel!!.name){
                        btManager!!.disconnect()
                    }
                }
                // delete

                if(bleModel != null){
                    dbManager!!.deleteDevice(bleModel!!)
                    if(dbManager!!.selectDevices().size > 0) {
                        if (activity is MainActivity){
                            (activity as MainActivity).onBackPressed()
                        }
                    }else {
                        if (activity is MainActivity){
                            (activity as MainActivity).moveFragment(Const.PAGE_DEVICE_REGISTER)
                        }
                    }
                }

            }
        })
        mDialog!!.setCancelable(false)
        mDialog!!.show()
    }
}
