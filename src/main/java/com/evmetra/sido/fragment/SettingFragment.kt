/*
 * Runs the settings screen: a notice switch saved in shared preferences, links to the device
 * manager, terms and firmware-update pages, and an update button shown only when a newer firmware
 * is known. The device's version comes from MainActivity or, when that is empty, is requested from
 * the connected device with "C#V". The reply arrives as a local broadcast and passes through
 * processConfigureMessage to setFirmwareVersion. The newest available version is downloaded once
 * by DownloadFileAsync and kept in the companion field. The receiver lives from onViewCreated
 * until onDestroyView.
 */
package com.evmetra.sido.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.evmetra.sido.MainActivity
import com.evmetra.sido.R
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const
import com.evmetra.sido.util.DeviceUtils
import com.evmetra.sido.util.DownloadFileAsync

class SettingFragment : BaseFragment(), View.OnClickListener {
    companion object {
        /**
         * Shared by all instances of the fragment. Once the download callback has filled it,
         * initView compares against it instead of downloading again.
         */
        var newFirmwareVersion = ""
    }

    var deviceFirmwareVersion = ""

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()

        // Listens for the actions in getFilter() and stays registered until the matching
        // unregister in onDestroyView.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(mBroadcastReceiver, getFilter())
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Any exception from unregistering is swallowed, so the view is still torn down.
        try {
            LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(mBroadcastReceiver)
        } catch (e: Exception) {

        }
    }

    val onCheckedChangeListener: CompoundButton.OnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            CLOG.debug("onCheckedChangeListener()  isChecked=$isChecked")

            // initView reads this flag back, with a default of true when nothing has been saved.
            val editor = pref!!.edit()
            editor.putBoolean("SP_SETTING_NOTICE", isChecked)
            editor.commit()
        }
    }

    val downloadCallback = object : DownloadFileAsync.Callback {
        override fun OnCallback(key: Int, value: Any?) {
            // The download can finish after the fragment has left its activity; in that case the
            // result is dropped.
            if(activity==null)return

            // DOWNLOAD_RESULT_JUST_NAME carries the downloaded version string. Views are touched
            // only on the UI thread.
            if(key==DownloadFileAsync.DOWNLOAD_RESULT_JUST_NAME) {
                activity!!.runOnUiThread {
                    if (value is String) {
                        newFirmwareVersion = value
                        checkFirmwareVersion()
                    }
                }
            }
        }
    }

    fun initView() {
        // The listener is attached before the saved state is applied, so a change of isChecked
        // below fires it and writes the same value back to preferences.
        view!!.findViewById<Switch>(R.id.settingNoticeSwitch).setOnCheckedChangeListener(onCheckedChangeListener)

        val isNotice = pref!!.getBoolean("SP_SETTING_NOTICE", true)
        CLOG.debug("initView() isNotice=$isNotice")
        if (isNotice) {
            view!!.findViewById<Switch>(R.id.settingNoticeSwitch).isChecked = true
        } else view!!.findViewById<Switch>(R.id.settingNoticeSwitch).isChecked = false

        view!!.findViewById<RelativeLayout>(R.id.settingDeviceManagerLayout).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.settingTermsServiceLayout).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.settingFirmwareUpdateButtion).setOnClickListener(this)

        val appVersion = DeviceUtils.getAppVersionName(activity!!)
        if (appVersion != null) {
            view!!.findViewById<TextView>(R.id.settingAppVerTextview).text = "v" + appVersion
        }

        // This may only send a request to the device; the version label and the button are then
        // filled in later, when the reply broadcast arrives.
        checkFirmwareVersion()

        val button =  view!!.findViewById<Button>(R.id.settingFirmwareUpdateButtion)
        // This runs after checkFirmwareVersion, so any visibility set there is reset here. The
        // branch below sets it again when the newest version is already cached.
        button.visibility = View.GONE

        if(newFirmwareVersion!=""){
            checkFirmwareUpdateVersion()
        }else {
            // No cached version yet, so a download starts and its result reaches downloadCallback.
            val downloadFileAsync = DownloadFileAsync(activity!!, false)
            downloadFileAsync.setDownloadFileCallback(downloadCallback)
            downloadFileAsync.execute()
        }
    }

    fun checkFirmwareVersion(){
        if (activity is MainActivity) {
            // A non-empty version already held by MainActivity is shown at once; otherwise the
            // device is asked for it.
            if (!(activity as MainActivity).firmwareVersion.equals("") && (activity as MainActivity).firmwareVersion != null) {
                setFirmwareVersion()
                return
            }

            // Ask the connected device for its firmware version
            if(btManager!=null && btManager!!.currentConnectedDevice!=null) {
                btManager!!.sendMessage("C#V")
            }
        }
    }

    fun setFirmwareVersion(){
        // Does nothing while MainActivity holds an empty version, so an empty reply leaves the
        // label as it was.
        if (activity is MainActivity && !(activity as MainActivity).firmwareVersion.equals("")) {
            deviceFirmwareVersion = (activity as MainActivity).firmwareVersion
            view!!.findViewById<TextView>(R.id.settingFirmwareVerTextview).text = "v"+deviceFirmwareVersion
            checkFirmwareUpdateVersion()
        }
    }

    fun checkFirmwareUpdateVersion(){
        CLOG.debug("checkFirmwareVersion() deviceFirmwareVersion=$deviceFirmwareVersion / newFirmwareVersion=${newFirmwareVersion}")
        if(!deviceFirmwareVersion.equals("") && !newFirmwareVersion.equals("")) {
            // A plain string comparison: "1.2.0" against "1.1.5" is positive at the third
            // character, so the button is shown. Equal strings give 0 and keep it hidden.
            if (newFirmwareVersion.compareTo(deviceFirmwareVersion) > 0) {
                val button = view!!.findViewById<Button>(R.id.settingFirmwareUpdateButtion)
                button.visibility = View.VISIBLE
            }
        }
    }

    override fun onClick(v: View?) {
        // The clicked view is matched against a fresh lookup of each id. Each match asks
        // MainActivity to switch to the page for that constant.
        if(v == view!!.findViewById<RelativeLayout>(R.id.settingDeviceManagerLayout)){
            if(activity is MainActivity) (activity as MainActivity).moveFragment(Const.PAGE_DEVICE_MANAGER)
        }else if(v == view!!.findViewById<RelativeLayout>(R.id.settingTermsServiceLayout)){
            if(activity is MainActivity) (activity as MainActivity).moveFragment(Const.PAGE_TERMS_SERVICE)
        }else if(v == view!!.findViewById<Button>(R.id.settingFirmwareUpdateButtion)){
            if(activity is MainActivity) (activity as MainActivity).moveFragment(Const.PAGE_FIRMWARE_UPDATE)
        }
    }

    val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val action = intent.action
                // A reply from the device, with its command and value in the intent extras.
                if ("ACTION_STOCKHOLM_CONFIGURE" == action) {
                    processConfigureMessage(intent)
                }else if ("com.dknp.sido.nrfUART.ACTION_GATT_CONNECTED" == action) {
                    // After a new connection, waits two seconds before asking for the version. The
                    // Handler posts to the thread that runs onReceive.
                    Handler().postDelayed(Runnable { checkFirmwareVersion() }, 2000)
                }
            }
        }
    }

    internal fun processConfigureMessage(intent:Intent?) {
        // Missing extras leave both strings empty, and an empty cmd matches no branch.
        var cmd = ""
        var value = ""
        if(intent!=null) {
            if(intent.hasExtra("EXTRA_CMD")) {
                cmd = intent.getStringExtra("EXTRA_CMD")
            }
            if(intent.hasExtra("EXTRA_VALUE")){
                value = intent.getStringExtra("EXTRA_VALUE")
            }
        }
        when (cmd) {
            "C#V" -> {
                // Storing the reply on MainActivity lets a later checkFirmwareVersion show it
                // without asking the device again.
                if (activity is MainActivity) {
                    (activity as MainActivity).firmwareVersion = value
                }
                setFirmwareVersion()
            }
        }
    }

}
