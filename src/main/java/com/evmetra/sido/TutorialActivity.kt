/*
 * Shows a single tutorial image with a close button that finishes the activity. On creation it
 * stores false under SP_IS_TUTORIAL in the private "Ur" preferences.
 */
package com.evmetra.sido

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

class TutorialActivity:BaseActivity(), View.OnClickListener{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tutorial)
        findViewById<Button>(R.id.tutorial_x_button).setOnClickListener(this)

        val pref: SharedPreferences = getSharedPreferences("Ur", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = pref.edit()
        edit.putBoolean("SP_IS_TUTORIAL", false)
        // commit writes synchronously, so the flag is stored before the image is set.
        edit.commit()

        findViewById<RelativeLayout>(R.id.tutorial_layout).setBackgroundResource(R.drawable.tutorial_image)
    }

    override fun onClick(v: View?) {
        if(v == findViewById<Button>(R.id.tutorial_x_button)) {
            finish()
        }
    }
}
