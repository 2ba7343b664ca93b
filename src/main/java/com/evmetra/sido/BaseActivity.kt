package com.evmetra.sido

import android.support.v4.app.FragmentActivity

/**
 * Base of the app's activities: a support FragmentActivity, so screens are hosted through
 * supportFragmentManager.
 */
open class BaseActivity : FragmentActivity()
