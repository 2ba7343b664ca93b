/*
 * Runs a firmware update of the connected device as a chain of numbered steps posted to one
 * Handler, whose messages setUpdateHandler dispatches on the main thread. It first looks for a
 * cached stockholm_<version>.zip in the app files directory and downloads it when missing. It then
 * sends the "U#D" command, waits for a broadcast reply, disconnects, and starts a Nordic DFU
 * upload to an address derived from the one captured at view creation. The download callback, the
 * broadcast receiver and the DFU progress listener each advance the chain by posting the next
 * step. A delayed check-error message acts as a watchdog for the command reply and the DFU
 * connection, and every failure opens one retry dialog.
 */
package com.evmetra.sido.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.evmetra.sido.MainActivity
import com.evmetra.sido.R
import com.evmetra.sido.dfu.DfuService
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const
import com.evmetra.sido.util.DownloadFileAsync
import com.evmetra.sido.view.CommonDialog

import java.io.File

import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class FirmwareUpdateFragment : BaseFragment() {

    /**
     * The one dialog on screen; every popup method returns early while it is showing, so a second
     * failure never stacks another dialog.
     */
    var mDialog: CommonDialog? = null
    /**
     * Step codes used as Message.what; steps normally run in ascending order, each one posting the
     * next, either directly with a delay or through a callback.
     */
    val HANDLER_STEP_1_DOWNLOADING = 10010
    val HANDLER_STEP_2_SET_UPDATE_MODE = 10020
    val HANDLER_STEP_2_1_SET_UPDATE_MODE_SUCCESS = 10021
    val HANDLER_STEP_3_DISCONNECT = 10030
    val HANDLER_STEP_4_RECONNECT = 10040
    val HANDLER_STEP_5_FILE_UPLOAD = 10050
    val HANDLER_STEP_6_FILE_UPLOAD_SUCCESS = 10060
    val HANDLER_STEP_7_SUCCESS_DIALOG = 10070
    /**
     * Watchdog code: posted 5 s ahead in step 2 and 10 s ahead in step 4, removed in steps 2_1 and
     * 5 and by every error popup, and when delivered it opens the connection error popup.
     */
    val HANDLER_STEP_CHECK_ERROR = 11111

    val FIND_DEVICE_NAME = "DFU_BONK"

    /**
     * Assigned in initView; every step, callback and popup posts to it or clears it, so nothing
     * may use it before the view has been created.
     */
    lateinit var handler : Handler

    /**
     * Captured from the connected device in onViewCreated; stays empty when no device is
     * connected, which makes step 3 fail, and must be at least 17 characters for dfuUpdateFile.
     */
    var address : String = ""
    var deviceName : String = FIND_DEVICE_NAME

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (inflater != null)
            return inflater.inflate(R.layout.fragment_firmware_update, container, false)

        return null
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered here and removed in onDestroyView, so the command reply and DFU progress
        // reach this fragment only while its view exists.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, getFilter())
        DfuServiceListenerHelper.registerProgressListener(activity, mDfuProgressListener)

        initView()

        // Read once here, before step 3 disconnects the device, so the address is still known when
        // the DFU target is derived.
        if (btManager?.currentConnectedDevice != null)
            address = btManager?.currentConnectedDevice!!.address
    }

    fun initView() {
        // The no-argument Handler binds to the looper of the creating thread, here the main
        // thread, so every step may touch views directly.
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Steps still pending when the view is gone are dropped, because they touch it.
                if (view != null) setUpdateHandler(msg.what)
            }
        }

        // Must follow the handler assignment, because checkDownload posts the first step to it.
        checkDownload()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver)
        } catch (e: Exception) {}
        DfuServiceListenerHelper.unregisterProgressListener(activity, mDfuProgressListener)
    }

    /**
     * Resets the message and bar, then decides between downloading and reusing a cached zip; the
     * retry buttons of two popups call it to restart from the beginning.
     */
    fun checkDownload() {
        val tv = view!!.findViewById<TextView>(R.id.firmwareUpdateMsgTextview)
        tv.text = resources.getString(R.string.firmware_update_step_1)
        val progressBar = view!!.findViewById<ProgressBar>(R.id.firmwareUpdateProgressbar)
        progressBar.progress = 0

        var mFilePath: String = activity.filesDir.toString()
        CLOG.debug("mFilePath = $mFilePath")

        var isExist = false

        var files: Array<File> = File(mFilePath).listFiles()

        for (file in files) {
            CLOG.debug("name = ${file.name}")
            if (file.name.startsWith("stockholm_")) {
                // For example stockholm_1.2.3.zip gives 1.2.3, which must equal newFirmwareVersion
                // exactly; any other file leaves isExist false.
                val version = file.name.replace("stockholm_", "").replace(".zip", "")
                CLOG.debug("version = $version / newVer=${SettingFragment.newFirmwareVersion}")
                if (SettingFragment.newFirmwareVersion == version) {
                    isExist = true
                    break
                }
            }
        }

        // A missing file starts the download, whose callback fills the bar up to 20; a cached one
        // jumps the bar to 10 and goes straight to update mode.
        if (!isExist)
            handler.sendEmptyMessageDelayed(HANDLER_STEP_1_DOWNLOADING, 1000)
        else {
            setProgress(10)
            handler.sendEmptyMessageDelayed(HANDLER_STEP_2_SET_UPDATE_MODE, 1000)
        }
    }

    /**
     * Runs one step per message: 1 downloads, 2 sends the update-mode command, 2_1 accepts its
     * reply, 3 disconnects, 4 starts DFU, 5 and 6 react to DFU connection and completion, 7 shows
     * the success dialog; codes not listed are ignored.
     */
    fun setUpdateHandler(msgWhat: Int) {
        if (msgWhat == HANDLER_STEP_1_DOWNLOADING) {
            CLOG.debug("HANDLER_STEP_1_DOWNLOADING")
            val downloadFileAsync = DownloadFileAsync(activity, true)
            downloadFileAsync.setDownloadFileCallback(downloadCallback)
            downloadFileAsync.execute()
        } else if (msgWhat == HANDLER_STEP_2_SET_UPDATE_MODE) {
            CLOG.debug("HANDLER_STEP_2_SET_UPDATE_MODE")
            // The watchdog is armed before the command goes out, so a reply must arrive within 5 s
            // or the connection error popup opens.
            handler.sendEmptyMessageDelayed(HANDLER_STEP_CHECK_ERROR, 5000)
            setProgress(20)
            sendUpdateMode()
        } else if (msgWhat == HANDLER_STEP_2_1_SET_UPDATE_MODE_SUCCESS) {
            CLOG.debug("HANDLER_STEP_2_1_SET_UPDATE_MODE_SUCCESS")
            // The reply came in time, so the 5 s watchdog is cancelled before it can fire.
            handler.removeMessages(HANDLER_STEP_CHECK_ERROR)
            setProgress(21)
            handler.sendEmptyMessageDelayed(HANDLER_STEP_3_DISCONNECT, 1000)
        } else if (msgWhat == HANDLER_STEP_3_DISCONNECT) {
            CLOG.debug("HANDLER_STEP_3_DISCONNECT")
            setProgress(22)
            // The link is dropped only if one exists; the address captured earlier still drives
            // the next step.
            if (btManager?.currentConnectedDevice != null) {
                btManager?.disconnect()

            }

            // Waits 6 s before starting DFU; without a captured address there is nothing to
            // target, so the error popup opens instead.
            if (address != "") {
                handler.sendEmptyMessageDelayed(HANDLER_STEP_4_RECONNECT,6000)
            }else{
                errorConnectionPopup()
            }


        } else if (msgWhat == HANDLER_STEP_4_RECONNECT) {
            CLOG.debug("HANDLER_STEP_4_RECONNECT")
            // A 10 s watchdog, cancelled in step 5 once the DFU listener reports a connection.
            handler.sendEmptyMessageDelayed(HANDLER_STEP_CHECK_ERROR, 10000)
            setProgress(23)
            dfuUpdateFile()
        } else if (msgWhat == HANDLER_STEP_5_FILE_UPLOAD) {
            CLOG.debug("HANDLER_STEP_5_FILE_UPLOAD")
            handler.removeMessages(HANDLER_STEP_CHECK_ERROR)
            val tv = view!!.findViewById<TextView>(R.id.firmwareUpdateMsgTextview)
            tv.text = resources.getString(R.string.firmware_update_step_3)
        } else if (msgWhat == HANDLER_STEP_6_FILE_UPLOAD_SUCCESS) {
            CLOG.debug("HANDLER_STEP_6_FILE_UPLOAD_SUCCESS")
            // Upload done: the bar is forced to 100 and the success dialog follows 1 s later.
            setProgress(100)
            val tv = view!!.findViewById<TextView>(R.id.firmwareUpdateMsgTextview)
            tv.text = resources.getString(R.string.firmware_update_step_4)
            handler.sendEmptyMessageDelayed(HANDLER_STEP_7_SUCCESS_DIALOG,1000)
        } else if (msgWhat == HANDLER_STEP_7_SUCCESS_DIALOG) {
            completedPopup()
        } else if (msgWhat == HANDLER_STEP_CHECK_ERROR) {
            errorConnectionPopup()
        }

    }

    /**
     * Sets an absolute value; callers pick fixed points per step (10, 20 to 30, 100) and the
     * download and upload callbacks fill the ranges between.
     */
    fun setProgress(progress: Int) {
        val pb = view!!.findViewById<ProgressBar>(R.id.firmwareUpdateProgressbar)
        pb.progress = progress
    }

    /**
     * Sends the command over the existing link; the answer arrives in mBroadcastReceiver as
     * ACTION_STOCKHOLM_UPDATE with cmd U#D, and no link opens the connection error popup at once.
     */
    fun sendUpdateMode() {
        val tv = view!!.findViewById<TextView>(R.id.firmwareUpdateMsgTextview)
        tv.text = resources.getString(R.string.firmware_update_step_2)
        if (btManager?.currentConnectedDevice != null)
            btManager?.sendMessage("U#D")
        else
            errorConnectionPopup()
    }

    /**
     * Rebuilds the same file name checkDownload looked for and starts DFU with it; a missing file
     * or a short address ends in the download error popup, whose retry restarts from
     * checkDownload.
     */
    fun dfuUpdateFile() {
        var mFilePath: String = activity.filesDir.toString()+"/stockholm_"+SettingFragment.newFirmwareVersion+".zip"

        // Left null, so setZip receives the zip by file path only.
        val file : Uri? = null

            if (File(mFilePath).exists()) {

                // A full colon-separated address such as AA:BB:CC:DD:EE:3F is 17 characters, and
                // substring(15) takes its last two hex digits.
                if(address.length >= 17) {

                    // The DFU target address is the current address with its last byte incremented by one
                    val macText = address.substring(15, address.length)
                    val macTextInt = macText.toLong(16)

                    // FF wraps to 00, so the address keeps its two-digit last byte.
                    var add = (macTextInt + 1) % 256
                    var newMacText = add.toString(16).uppercase()
                    // Pads one-digit results: 0x0E becomes 15, printed F, padded to 0F; 0x3F
                    // becomes 40 with no padding.
                    if(add<=15){
                        newMacText = "0"+newMacText
                    }

                    // address itself stays the kettle's, so a retry that reaches this step again
                    // targets the same DFU address.
                    val dfuAddress =  address.substring(0,15)+newMacText
                    CLOG.debug("address= $dfuAddress")

                    // The library runs the upload in DfuService; its stages return through
                    // mDfuProgressListener, registered in onViewCreated.
                    val starter = DfuServiceInitiator(dfuAddress)
                    starter.setZip(file, mFilePath)

                    starter.start(activity, DfuService::class.java)



                } else {
                    errorDownloadPopup()
                }

            } else {
                errorDownloadPopup()
            }


    }

    /**
     * Shown at step 7; its only button moves to the main page, and it cannot be dismissed any
     * other way.
     */
    fun completedPopup() {
        CLOG.debug("completedPopup()")
        if (mDialog?.isShowing == true) return
        mDialog = CommonDialog(activity)
        mDialog?.setContent(R.string.popup_firmware_success)
        mDialog?.setConfirmButton(R.string.popup_confirm, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                if (activity is MainActivity)
                    (activity as MainActivity).moveFragment(Const.PAGE_MAIN)
            }
        })
        mDialog?.setCancelable(false)
        mDialog?.show()
    }

    /**
     * Shown when the zip is missing, the address is short or the download fails; cancel pops this
     * fragment and retry restarts from checkDownload, which reuses a zip already on disk.
     */
    fun errorDownloadPopup() {
        CLOG.debug("errorDownloadPopup()")
        // The watchdog is removed before the showing check, so it stays cancelled even when
        // another dialog is already open.
        handler.removeMessages(HANDLER_STEP_CHECK_ERROR)
        if (mDialog?.isShowing == true) return
        mDialog = CommonDialog(activity)
        mDialog?.setContent(R.string.popup_firmware_fail)
        mDialog?.setCancelButton(R.string.popup_cancel, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                if (activity is MainActivity)
                    (activity as MainActivity).popFragment()
            }
        })
        mDialog?.setConfirmButton(R.string.popup_retry, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                checkDownload()
            }
        })
        mDialog?.setCancelable(false)
        mDialog?.show()
    }
    /**
     * Same dialog as errorDownloadPopup, used for watchdog timeouts, a missing connection and a
     * missing address.
     */
    fun errorConnectionPopup() {
        CLOG.debug("errorConnectionPopup()")
        handler.removeMessages(HANDLER_STEP_CHECK_ERROR)
        if (mDialog?.isShowing == true) return
        mDialog = CommonDialog(activity)
        mDialog?.setContent(R.string.popup_firmware_fail)
        mDialog?.setCancelButton(R.string.popup_cancel, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                if (activity is MainActivity) {
                    (activity as MainActivity).popFragment()
                }
            }
        })
        mDialog?.setConfirmButton(R.string.popup_retry, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                checkDownload()
            }
        })
        mDialog?.setCancelable(false)
        mDialog?.show()
    }

    /**
     * Shown when the U#D reply value is not 1; its retry jumps straight back to step 2 without
     * checking the file again.
     */
    fun errorUpdateMdoePopup() {
        CLOG.debug("errorUpdateMdoePopup()")
        handler.removeMessages(HANDLER_STEP_CHECK_ERROR)
        if (mDialog?.isShowing == true) return
        mDialog = CommonDialog(activity)
        mDialog?.setContent(R.string.popup_firmware_fail)
        mDialog?.setCancelButton(R.string.popup_cancel, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                if (activity is MainActivity) {
                    (activity as MainActivity).popFragment()
                }
            }
        })
        mDialog?.setConfirmButton(R.string.popup_retry, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                handler.sendEmptyMessage(HANDLER_STEP_2_SET_UPDATE_MODE)
            }
        })
        mDialog?.setCancelable(false)
        mDialog?.show()
    }
    /**
     * Shown from the DFU onError callback; retry also restarts at step 2, so the command,
     * disconnect and DFU run again with the same file.
     */
    fun errorUpdateFirmwarePopup() {
        CLOG.debug("errorUpdateMdoePopup()")
        handler.removeMessages(HANDLER_STEP_CHECK_ERROR)
        if (mDialog?.isShowing == true) return
        mDialog = CommonDialog(activity)
        mDialog?.setContent(R.string.popup_firmware_fail)
        mDialog?.setCancelButton(R.string.popup_cancel, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                if (activity is MainActivity) {
                    (activity as MainActivity).popFragment()
                }
            }
        })
        mDialog?.setConfirmButton(R.string.popup_retry, object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {
                handler.sendEmptyMessage(HANDLER_STEP_2_SET_UPDATE_MODE)
            }
        })
        mDialog?.setCancelable(false)
        mDialog?.show()
    }

    /**
     * Created with the fragment itself and handed to each DownloadFileAsync in step 1.
     */
    val downloadCallback: DownloadFileAsync.Callback = FirmwareUpdateDownloadCallback(this)


    /**
     * Handles the update-mode reply and connection events; extras absent from the intent stay
     * empty strings, so a reply without EXTRA_VALUE counts as failure.
     */
    val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val action = intent.action
                if ("ACTION_STOCKHOLM_UPDATE" == action) {
                    var cmd = ""
                    var value = ""
                    if (intent.hasExtra("EXTRA_CMD"))
                        cmd = intent.getStringExtra("EXTRA_CMD")
                    if (intent.hasExtra("EXTRA_VALUE"))
                        value = intent.getStringExtra("EXTRA_VALUE")

                    CLOG.debug("ACTION_STOCKHOLM_UPDATE   cmd=$cmd / value=$value")
                    if ("U#D" == cmd) {
                        if ("1" == value) {
                            handler.sendEmptyMessage(HANDLER_STEP_2_1_SET_UPDATE_MODE_SUCCESS)
                        } else {
                            errorUpdateMdoePopup()
                        }
                    }
                } else if ("com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED" == action) {
                    // Both connection events only clear isConnectiong; they do not move the update
                    // steps.
                    isConnectiong = false
                } else if ("com.dknp.sido.nrfUART.ACTION_GATT_DISCONNECTED" == action) {
                    isConnectiong = false
                }
            }
        }
    }

    /**
     * Maps DFU stages onto the bar: 24 to 30 while connecting and starting, then 30 to 100 during
     * the upload; only connection, completion and error change the step chain.
     */
    val mDfuProgressListener = object : DfuProgressListener {
        override fun onDeviceConnecting(deviceAddress: String?) {
            CLOG.debug("onDeviceConnecting() deviceAddress=$deviceAddress")
            setProgress(24)
        }
        override fun onDeviceConnected(deviceAddress: String?) {
            CLOG.debug("onDeviceConnected() deviceAddress=$deviceAddress")
            setProgress(26)
            // Posting step 5 cancels the 10 s watchdog armed in step 4.
            handler.sendEmptyMessage(HANDLER_STEP_5_FILE_UPLOAD)
        }
        override fun onDfuProcessStarting(deviceAddress: String?) {
            CLOG.debug("onDfuProcessStarting() deviceAddress=$deviceAddress")
            setProgress(28)
        }
        override fun onDfuProcessStarted(deviceAddress: String?) {
            CLOG.debug("onDfuProcessStarted() deviceAddress=$deviceAddress")
            setProgress(30)
        }
        override fun onEnablingDfuMode(deviceAddress: String?) {
            CLOG.debug("onEnablingDfuMode() deviceAddress=$deviceAddress")
        }
        override fun onProgressChanged(deviceAddress: String?, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            // Maps percent linearly onto 30 to 100: 0 gives 30, 50 gives 65, 100 gives 100.
            setProgress((30.0f + 70.0f * (percent / 100.0f)).toInt())
            // Logs only at multiples of ten, including 0.
            if (percent % 10 == 0) {
                CLOG.debug("Downloading percent=$percent")
            }
        }
        override fun onFirmwareValidating(deviceAddress: String?) {
            CLOG.debug("onFirmwareValidating() deviceAddress=$deviceAddress")
        }
        override fun onDeviceDisconnecting(deviceAddress: String?) {
            CLOG.debug("onDeviceDisconnecting() deviceAddress=$deviceAddress")
        }
        override fun onDeviceDisconnected(deviceAddress: String?) {
            CLOG.debug("onDeviceDisconnected() deviceAddress=$deviceAddress")
        }
        override fun onDfuCompleted(deviceAddress: String?) {
            CLOG.debug("onDfuCompleted() deviceAddress=$deviceAddress")
            // Goes through the handler, so the success steps run only while the view exists.
            handler.sendEmptyMessage(HANDLER_STEP_6_FILE_UPLOAD_SUCCESS)
        }
        override fun onDfuAborted(deviceAddress: String?) {
            CLOG.debug("onDfuAborted() deviceAddress=$deviceAddress")
        }
        override fun onError(deviceAddress: String?, error: Int, errorType: Int, message: String?) {
            CLOG.debug("onError() error=$error")
            // Shows the numeric error code in the message text before the retry dialog opens.
            val tv = view!!.findViewById<TextView>(R.id.firmwareUpdateMsgTextview)
            tv.text = "설치 실패(error:${error})"
            errorUpdateFirmwarePopup()
        }
    }

}
