/*
 * Hosts the app's screens as fragments in one container and keeps a shared top bar in step with
 * whichever fragment is showing. Navigation goes through moveFragment, which maps a page constant
 * to a new fragment and hands it to addFragment. addFragment may clear the back stack first, then
 * replaces the container, commits and calls setTopBar. Back-stack changes also re-run setTopBar
 * through a listener. A receiver, registered between onResume and onPause, switches to the
 * Bluetooth on/off page when the adapter turns off. Back presses go through popFragment, which
 * pops one entry or finishes the activity at the last one.
 */
package com.evmetra.sido

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.fragment.BleOnOffFragment
import com.evmetra.sido.fragment.DeviceDetailManagerFragment
import com.evmetra.sido.fragment.DeviceManagerFragment
import com.evmetra.sido.fragment.DeviceRegisterFragment
import com.evmetra.sido.fragment.FirmwareUpdateFragment
import com.evmetra.sido.fragment.MainFragment
import com.evmetra.sido.fragment.NoticeFragment
import com.evmetra.sido.fragment.PagerItemDeviceDetailFragment
import com.evmetra.sido.fragment.PagerItemMainGuideFragment
import com.evmetra.sido.fragment.SettingFragment
import com.evmetra.sido.fragment.TermsOfServiceFragment
import com.evmetra.sido.fragment.TutorialFragment
import com.evmetra.sido.test.TestMainFragment
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const

class MainActivity : BaseActivity(), View.OnClickListener {

    var firmwareVersion = ""

    /**
     * Reacts only to ACTION_STATE_CHANGED reaching STATE_OFF; other actions and states are
     * ignored. The page changes only when checkBT(this, false) returns false.
     */
    val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val action = intent.action
                if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                    // -1 is the fallback when the extra is missing, and it matches no branch of
                    // the when below.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> {
                            if (!CBluetoothManager.getInstance(this@MainActivity).checkBT(this@MainActivity,false)) {
                                moveFragment(Const.PAGE_BLE_ON_OFF)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)
        super.onCreate(savedInstanceState)

        // Runs after super.onCreate, so any fragment restored from savedInstanceState is already
        // in the container when initView looks for it.
        initView()
    }
    override fun onResume() {
        super.onResume()

        // Paired with the unregister in onPause, so state broadcasts are only heard while the
        // activity is in the foreground.
        registerReceiver(mBroadcastReceiver, filter)

        // Catches Bluetooth being turned off while the activity was paused, since the receiver was
        // not registered to hear that broadcast.
        if(!CBluetoothManager.getInstance(this).checkBT(this,false)) {
            moveFragment(Const.PAGE_BLE_ON_OFF)
        }
    }
    override fun onPause() {
        super.onPause()

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch swallows it.
        try {
            unregisterReceiver(mBroadcastReceiver)
        } catch (e: Exception) {

        }
    }
    override fun onDestroy() {
        super.onDestroy()

    }

    fun initView() {
        // Fragments restored with the saved state stay where they were, with their top bar.
        val restored = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if(restored != null) {
            setTopBar(restored)
        } else if(intent != null) {
            // A fresh start opens the page named by the EXTRA_PAGE extra, or the tutorial page
            // when the extra is absent.
            moveFragment(intent.getIntExtra("EXTRA_PAGE", Const.PAGE_TUTORIAL))
        }
        findViewById<RelativeLayout>(R.id.topbarBackBtn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.topbarNoticeBtn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.topbarSettingBtn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.topbarAddDeviceBtn).setOnClickListener(this)
        setBackStackChangedListener()
    }

    /**
     * Resets the bar to a default first: bar, logo, notice and setting buttons shown, back and
     * add-device buttons hidden, normal bell icon. Then it adjusts the bar per fragment type; a
     * type with no branch keeps the default. PagerItemMainGuideFragment leaves the bar as it is.
     * The work goes through runOnUiThread, so callers off the UI thread can use it.
     */
    fun setTopBar(f: Fragment) {
        if(f is PagerItemMainGuideFragment)
            return;
        runOnUiThread(object : Runnable {
            override fun run() {
                findViewById<ImageButton>(R.id.topbarNoticeBtn).setBackgroundResource(R.drawable.title_bell_icon_normal)

                findViewById<RelativeLayout>(R.id.topbarLayout).setVisibility(View.VISIBLE)
                findViewById<ImageButton>(R.id.topbarNoticeBtn).setVisibility(View.VISIBLE)
                findViewById<ImageButton>(R.id.topbarSettingBtn).setVisibility(View.VISIBLE)
                findViewById<ImageView>(R.id.topbarLogoImageview).setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.topbarBackBtn).setVisibility(View.GONE)
                findViewById<ImageButton>(R.id.topbarAddDeviceBtn).setVisibility(View.GONE)

                // Example: a DeviceManagerFragment ends with its title set, logo, notice and
                // setting hidden, and back and add-device shown.
                when (f) {
                    is TutorialFragment -> {
                        findViewById<RelativeLayout>(R.id.topbarLayout).setVisibility(View.GONE)
                    }
                    is BleOnOffFragment -> {
                        findViewById<RelativeLayout>(R.id.topbarLayout).setVisibility(View.GONE)
                    }
                    is MainFragment -> {
                        findViewById<TextView>(R.id.topbarTitleTextview).setText(resources.getString(R.string.title_main))
                        // Replaces the normal bell set above with the notice bell when an unread
                        // notice exists.
                        setNoticeIconView()
                    }
                    is DeviceRegisterFragment -> {
                        findViewById<TextView>(R.id.topbarTitleTextview).setText(resources.getString(R.string.title_bluetooth))
                        findViewById<ImageButton>(R.id.topbarNoticeBtn).setVisibility(View.GONE)
                        findViewById<ImageButton>(R.id.topbarSettingBtn).setVisibility(View.GONE)
                        // isBackButton is set by moveFragment(page, any) when any is a Boolean;
                        // otherwise the fragment's default applies.
                        if (f.isBackButton)
                            setOnlyBack()
                    }
                    is SettingFragment -> {
                        findViewById<TextView>(R.id.topbarTitleTextview).setText(resources.getString(R.string.title_setting))
                        setOnlyBack()
                    }
                    is TermsOfServiceFragment -> {
                        findViewById<TextView>(R.id.topbarTitleTextview).setText(resources.getString(R.string.title_terms_service))
                        setOnlyBack()
                    }
                    is DeviceManagerFragment -> {
                        findViewById<TextView>(R.id.topbarTitleTextview).setText(resources.getString(R.string.title_device_manager))
                        setOnlyBack()
                        findViewById<ImageButton>(R.id.topbarAddDeviceBtn).setVisibility(View.VISIBLE)
                    }
                    is NoticeFragment -> {
                        findViewById<TextView>(R.id.topbarTitleTextview).setText(resources.getString(R.string.title_notice))
                        setOnlyBack()
                    }
                    is DeviceDetailManagerFragment -> {
                        findViewById<TextView>(R.id.topbarTitleTextview).setText(resources.getString(R.string.title_device_detail))
                        setOnlyBack()
                    }
                    is FirmwareUpdateFragment -> {
                        // Hides the back, notice and setting buttons. This matches onBackPressed,
                        // which ignores back while this fragment is first in the list.
                        findViewById<TextView>(R.id.topbarTitleTextview).setText(resources.getString(R.string.title_frimware_update))
                        findViewById<ImageButton>(R.id.topbarNoticeBtn).setVisibility(View.GONE)
                        findViewById<ImageButton>(R.id.topbarSettingBtn).setVisibility(View.GONE)
                        findViewById<RelativeLayout>(R.id.topbarBackBtn).setVisibility(View.GONE)
                        findViewById<ImageView>(R.id.topbarLogoImageview).setVisibility(View.GONE)

                    }

                    // single test
                    is TestMainFragment -> {
                        findViewById<TextView>(R.id.topbarTitleTextview).setText("Stockholm Test")
                        setNoticeIconView()
                    }
                }
            }
        })
    }

    /**
     * Runs from inside setTopBar's runOnUiThread block; it leaves the title and the add-device
     * button as they are.
     */
    private fun setOnlyBack() {
        findViewById<ImageButton>(R.id.topbarNoticeBtn).setVisibility(View.GONE)
        findViewById<ImageButton>(R.id.topbarSettingBtn).setVisibility(View.GONE)
        findViewById<RelativeLayout>(R.id.topbarBackBtn).setVisibility(View.VISIBLE)
        findViewById<ImageView>(R.id.topbarLogoImageview).setVisibility(View.GONE)
    }

    // 알림 아이콘 설정
    fun setNoticeIconView() {
        // 알림여부 판단
        var isNotice = false
        CLOG.debug("setNoticeIconView()")
        // The bell shows the notice icon when any notice has state 0. A null or empty list shows
        // the normal icon.
        var noticeList = DBManager.getInstance(this).selectNotices()
        if (noticeList != null && noticeList.size > 0) {
            for (nm in noticeList) {
                if (nm.state == Const.NOTICE_STATE_NO_READ) {
                    isNotice = true
                    CLOG.debug("++ nm.state=" + nm.state)
                    break;
                }
            }
        }
        // 알림 아이콘 설정하기
        if (isNotice) {
            findViewById<ImageButton>(R.id.topbarNoticeBtn).setBackgroundResource(R.drawable.title_bell_icon_notice)
        } else {
            findViewById<ImageButton>(R.id.topbarNoticeBtn).setBackgroundResource(R.drawable.title_bell_icon_normal)
        }
    }

    /**
     * Only fragments[0] is checked, and a FirmwareUpdateFragment there drops the press. Otherwise
     * super runs only when popFragment returns false. At the last entry, that means both finish
     * and super.onBackPressed run.
     */
    override fun onBackPressed() {
        val manager = supportFragmentManager
        if (manager != null && manager.fragments != null && manager.fragments.size > 0) {
            val fragment = manager.fragments[0]
            if (fragment is FirmwareUpdateFragment)
            // DFU 중에는 Fragment Pop back 방지
                return

        }
        if (!popFragment())
            super.onBackPressed()
    }

    override fun onClick(v: View?) {
        // Each branch looks the top bar view up again and compares it with the clicked view.
        if (v == findViewById<RelativeLayout>(R.id.topbarBackBtn)) {
            onBackPressed()
        } else if (v == findViewById<ImageButton>(R.id.topbarNoticeBtn)) {
            moveFragment(Const.PAGE_NOTICE)
        } else if (v == findViewById<ImageButton>(R.id.topbarSettingBtn)) {
            moveFragment(Const.PAGE_SETTING)
        } else if (v == findViewById<ImageButton>(R.id.topbarAddDeviceBtn)) {
            // Passing true sets isBackButton. The register screen then shows a back button, and
            // addFragment does not clear the back stack for it.
            moveFragment(Const.PAGE_DEVICE_REGISTER, true)
        }
    }
    // Fragment 와 Fragment끼리 result를 전달하기 위해 FragmentActivity로 finish가 불러지면
    // 각 Fragment의 onActivityResult()가 작동하는데 requestCode가 1009인 경우 전달한다. (ex; bluetooht on/off)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == CBluetoothManager.REQUEST_ENABLE_BT) {
            val manager = supportFragmentManager
            // The result goes to each fragment in the manager's list, not only the one that
            // started the request.
            for(fragment in manager.fragments)
                fragment.onActivityResult(requestCode,resultCode,data)
        }

    }
    /**
     * Page values with no branch open MainFragment.
     */
    fun moveFragment(page: Int) {
        when (page) {
            Const.PAGE_MAIN -> addFragment(MainFragment(),false)
            Const.PAGE_SETTING -> addFragment(SettingFragment(),false)
            Const.PAGE_DEVICE_MANAGER -> addFragment(DeviceManagerFragment(),false)
            Const.PAGE_TERMS_SERVICE -> addFragment(TermsOfServiceFragment(),false)
            Const.PAGE_FIRMWARE_UPDATE -> addFragment(FirmwareUpdateFragment(),false)
            // Only this page passes true, so its back-stack entry is named after its class; the
            // others use a null name.
            Const.PAGE_NOTICE -> addFragment(NoticeFragment(),true)
            Const.EXTRA_TEST_MAIN_PAGE -> addFragment(TestMainFragment(),false)
            Const.PAGE_TUTORIAL -> addFragment(TutorialFragment(),false)
            Const.PAGE_BLE_ON_OFF -> addFragment(BleOnOffFragment(),false)
            Const.PAGE_DEVICE_REGISTER -> addFragment(DeviceRegisterFragment(),false)
            else -> {
                addFragment(MainFragment(),false)
            }
        }
    }
    /**
     * Reads the extra argument by its type. A Boolean becomes the register screen's isBackButton,
     * and a BleModel becomes the detail screen's bleModel. An argument of another type leaves the
     * field at its default, and pages other than these two do nothing.
     */
    fun moveFragment(page: Int,any:Any) {
        when (page) {
            Const.PAGE_DEVICE_REGISTER -> {
                val register = DeviceRegisterFragment()
                if(any is Boolean) {
                    register.isBackButton = any
                }
                addFragment(register,false)
            }
            Const.PAGE_DEVICE_DETAIL -> {
                val detail = DeviceDetailManagerFragment()
                if(any is BleModel) {
                    detail.bleModel = any
                }
                addFragment(detail,false)

            }
        }
    }

    /**
     * Every call adds a back-stack entry. addToBackStack only decides whether that entry gets the
     * class's simple name or null.
     */
    private fun addFragment(fragment: Fragment, addToBackStack: Boolean) {
        val manager = supportFragmentManager

        // Fragment 재시작이 필요한 페이지 이동시 재오픈 처리
        val backEntryCount = manager.backStackEntryCount
        // For these types the stack is emptied first, so they become the only screen on it.
        // Example: with 3 entries, opening MainFragment pops 3 times, and the replace adds 1. That
        // leaves a count of 1, so the next back finishes through popFragment.
        if (backEntryCount > 0 && (fragment is BleOnOffFragment // 블루투스 OFF를 여러번 호출하지 않기 위해
                    || fragment is MainFragment  // 메인 중복 오픈 방지
                    || (fragment is DeviceRegisterFragment && !fragment.isBackButton) // 기기 재등록 중복 오픈 방지
                    // single test
                    || fragment is TestMainFragment
                    )) {
            // BackStack에 있는 Fragments가 스택에서 1부터 MaxCount까지 stackCount에서 하나씩 제거한다.
            val stackCount = backEntryCount
            if (1 <= stackCount) {
                // popBackStack is asynchronous, so the count does not drop during the loop. One
                // pop is queued per entry counted before the loop, and the pops run ahead of the
                // transaction committed below.
                for (index in 1..stackCount step 1) {
                    manager.popBackStack()
                }
            }

        }

        val fragmentTransaction = manager.beginTransaction()
        // Tags the fragment with its class's simple name.
        fragmentTransaction.replace(R.id.fragmentContainer, fragment,fragment.javaClass.simpleName)
        CLOG.debug("addFragment() " + fragment.javaClass.simpleName )
        if (addToBackStack)
            fragmentTransaction.addToBackStack(fragment.javaClass.simpleName)
        else
            fragmentTransaction.addToBackStack(null)
        try {
            // While the activity is finishing nothing is committed, but the top bar is still set.
            if(!isFinishing)
                fragmentTransaction.commit()
            // If commit throws, for example IllegalStateException after the state has been saved,
            // this line is skipped and the error is only logged.
            setTopBar(fragment)
        }catch (e:Exception) {
            CLOG.error(e)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        CLOG.debug("onSaveInstanceState()")
    }

    /**
     * Returns true only when it queued a pop. Since addFragment gives each screen an entry, a
     * count of 1 or less means at most one screen is left, so the activity finishes and false is
     * returned.
     */
    fun popFragment(): Boolean {
        val manager = supportFragmentManager
        CLOG.debug("popFragment() manager.backStackEntryCount = " + manager.backStackEntryCount)
        if (manager.backStackEntryCount <= 1) {
            finish()
        } else if (manager.fragments != null && manager.fragments.size > 0) {

            manager.popBackStack()
            return true
        }
        return false
    }
    fun setBackStackChangedListener() {
        // Walks the fragments in list order and skips the two pager item types. It sets the bar
        // from the first other fragment, and with none found the bar is left unchanged.
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                val manager = supportFragmentManager
                if (manager != null && manager.fragments != null && manager.fragments.size > 0) {
                    for (fragment in manager.fragments) {
                        if(fragment is PagerItemMainGuideFragment || fragment is PagerItemDeviceDetailFragment)
                            continue
                        this@MainActivity.setTopBar(fragment)
                        break
                    }
                }
            }
        })
    }

    /**
     * Builds a new filter on each read; it matches only Bluetooth adapter state changes.
     */
    public val filter: IntentFilter
        get() {
            val filter = IntentFilter()
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            return filter

        }

}
