/*
 * Turns the main screen into a manual test panel. It shows a hidden test layout and wires its
 * buttons to do these things: toggle the boil and cradle flags, start or stop a delayed bubble
 * message, start a device connection, and step the current temperature. The flags, handlers and
 * view setters all come from MainFragment. After each boil, cradle or temperature change, reView
 * reruns the view setters so the screen matches the new state. Every listener is attached before
 * super.onViewCreated runs, and currentTemp is forced to 80 only after that call.
 */
package com.evmetra.sido.test

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.evmetra.sido.R
import com.evmetra.sido.fragment.MainFragment
import com.evmetra.sido.util.CLOG

class TestMainFragment : MainFragment(), View.OnClickListener {

    /**
     * True while the water button's bubble sequence is on; only that button reads or flips it.
     */
    var isBubble: Boolean = false

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        CLOG.debug("onViewCreated()")

        isTestView = true
        val llTestLayout = getView()!!.findViewById<RelativeLayout>(R.id.main_test_layout)
        llTestLayout.visibility = View.VISIBLE

        getView()!!.findViewById<Button>(R.id.main_test_boil).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (isBoil) isBoil = false
                else isBoil = true

                // Branches on the value just toggled, so the boil and smoothing handler messages
                // always match the new isBoil.
                if (!isBoil) {
                    handlerBoil.sendEmptyMessage(HANDLER_MSG_BOIL_END)
                    handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL_FADE_OUT)
                } else {
                    handlerBoil.sendEmptyMessage(HANDLER_MSG_BOIL_START)
                    handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_START)
                }

                reView()
            }
        })

        getView()!!.findViewById<Button>(R.id.main_test_cradle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                if (isCradle) isCradle = false
                else isCradle = true

                reView()
            }
        })

        getView()!!.findViewById<Button>(R.id.main_test_water).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Turning on cancels a pending end message and schedules the start one second
                // later. Turning off sends the end at once and drops a start still waiting, so two
                // quick taps leave no start queued.
                if (isBubble) {
                    handlerBubble.sendEmptyMessage(HANDLER_MSG_NO_BOIL_END)
                    handlerBubble.removeMessages(HANDLER_MSG_NO_BOILING)
                    isBubble = false
                } else {
                    handlerBubble.removeMessages(HANDLER_MSG_NO_BOIL_END)
                    handlerBubble.sendEmptyMessageDelayed(HANDLER_MSG_NO_BOILING, 1000)
                    isBubble = true
                }
            }
        })

        getView()!!.findViewById<Button>(R.id.main_test_scan).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                connectDevice()
            }
        })

        getView()!!.findViewById<Button>(R.id.main_boil_up).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Moves one degree per tap; no limit is checked here.
                currentTemp++
                reView()
            }
        })

        getView()!!.findViewById<Button>(R.id.main_boil_down).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                currentTemp--
                reView()
            }
        })

        // Cradle starts as true before the parent's setup runs.
        isCradle = true

        super.onViewCreated(view, savedInstanceState)
        // Assigned after the parent call, so any value the parent sets there is replaced by 80.
        currentTemp = 80
    }

    /**
     * Redraws the temperature, cradle, boil option and boil on/off views in that order.
     */
    private fun reView() {
        setTempView()
        setCradleBoilView()
        setBoilOptionView()
        setBoilOnOffView()
    }

}
