/*
 * Runs the control screen for a Bluetooth device that reports a water temperature and a boiling
 * state. The user picks a target temperature on a seek bar and one of two boil options, and turns
 * boiling on or off. Incoming device messages arrive as broadcast intents. They update the shared
 * flags isCradle, isBoil and isCoolDown and the field currentTemp, and those fields drive four
 * Handler loops: bubbles, idle water drops, the text/image swap of the current temperature and the
 * climbing temperature bar. Outgoing commands go through btManager.sendMessage, and every send
 * checks the connection first. onViewCreated must call initHandler before initView, because
 * initView can post to the lateinit handlers.
 */
package com.evmetra.sido.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.LocalBroadcastManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.evmetra.sido.MainActivity
import com.evmetra.sido.R
import com.evmetra.sido.TutorialActivity
import com.evmetra.sido.adapter.VeticalViewAdapter
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.util.CLOG
import com.evmetra.sido.util.Const
import com.evmetra.sido.util.UrUtils
import com.evmetra.sido.view.CommonDialog
import com.evmetra.sido.view.VerticalViewPager
import com.github.jinatonic.confetti.view.VerticalCustomTemperatureBar
import java.util.Random

/**
 * Also acts as the click listener for the two boil-option buttons and the boil on/off button.
 * onClick tells them apart by comparing the clicked view with lookups by id.
 */
open class MainFragment : BaseFragment(), View.OnClickListener {
    /**
     * Built in initGuideViewPager. Because it is lateinit, reading it before initView has run
     * throws.
     */
    lateinit var mAdapter: VeticalViewAdapter
    /**
     * One slot shared by the general popups. Each popup returns early while this dialog is
     * showing, so a second request is dropped, not queued.
     */
    var mDialog: CommonDialog? = null
    /**
     * A separate slot for the boil on/off confirmations, so they do not block the general popups.
     * processStatusMessage dismisses it when the device reports a boil change on its own.
     */
    var mBoilOnOffDialog: CommonDialog? = null

    /**
     * Frame animations taken from the backgrounds of the five drop image views in initBublleAni,
     * in the same order as mainAniWaterImageview to mainAniWaterImageview5.
     * handlerMsgWaterDropHandle force-unwraps them, so initBublleAni must run first.
     */
    var waterDrawable: AnimationDrawable? = null
    var waterDrawable2: AnimationDrawable? = null
    var waterDrawable3: AnimationDrawable? = null
    var waterDrawable4: AnimationDrawable? = null
    var waterDrawable5: AnimationDrawable? = null

    var animAlphaTempImage: Animation? = null
    var animAlphaTempText: Animation? = null

    /**
     * Set by S#B values "1" and "2" and cleared by any other value or by initValue. While true,
     * changing an option needs a confirmation dialog and the animations switch to boiling mode.
     */
    var isBoil = false
    /**
     * Set from S#C: a value starting with "0" clears it and any other value sets it. It decides
     * whether the on/off button is enabled and which background and icons are drawn.
     */
    var isCradle = false
    /**
     * One-shot gates for the device's replies to C#O and C#B. processConfigureMessage applies a
     * reply only while its flag is true and clears the flag on the first reply it sees.
     */
    var bringOptionCO = false
    var bringOptionCB = false

    /**
     * Set when the user taps retry on the connection-failure dialog. If the retry fails too,
     * failConnectPopup moves on to the device manager instead of showing the dialog again.
     */
    var isReScan = false
    /**
     * When true, onResume does not connect, the water-drop loop keeps running without a
     * connection, and the failure and disconnect dialogs stay cancelable.
     */
    var isTestView: Boolean = false
    /**
     * Set only by S#B "2". It only chooses the cool-down message in setCradleBoilView; everything
     * else treats "2" like "1".
     */
    var isCoolDown = false

    /**
     * Created once in initView and released in onDestroy. soundId keeps the id that load returned
     * for the scroll tick.
     */
    var soundPool: SoundPool? = null
    var soundId: Int = 0
    var canSound = false


    /**
     * Inflates only when rootView is still null. If the fragment's view is created again, the same
     * view tree comes back with its previous state instead of a fresh layout.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.fragment_main, container, false)

        }
        return rootView
    }

    /**
     * The receiver registered here is unregistered in onDestroyView. initHandler must come before
     * initView: initView sends messages to handlerSmoothBoilTemp, handlerBoil and handlerBubble,
     * and touching those lateinit properties before they are assigned throws.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CLOG.debug("onViewCreated()")
        //브로드케스트 등록
        LocalBroadcastManager.getInstance(activity).registerReceiver(mainReceiver, getFilter())

        initHandler()

        initView()

    }

    override fun onResume() {
        super.onResume()
        CLOG.debug("onResume()")
        // Test view skips connecting, so the screen can run with no device.
        if(isTestView == false) {
            connectDevice()
        }

        val selectedTemperature = pref!!.getInt("SP_SETTING_TEMPERATURE", Const.DEFAULT_SETTING_TEMPERATURE)
        // Turns the saved temperature into a seek bar step. For example, a saved 70 gives (70 -
        // 40) / 5 = 6.
        val progress = (selectedTemperature - DEFAULT_TEMPERATURE) / STEP_1_INCREMENT

        // The 400 ms delay gives the first layout pass time to run. onProgressChanged skips
        // positioning while barValueLayout has zero height, and setGuidePointLine does nothing
        // until the seek bar sizes are cached. Any exception, such as a missing view after the
        // fragment is gone, is swallowed.
        Handler().postDelayed(
                {
                    try {
                        view.findViewById<SeekBar>(R.id.mainSeekbar).progress = progress
                        setGuidePointLine()
                    } catch (e: Exception)
                    { }
                },
                400)

    }

    override fun onPause() {
        CLOG.debug("onPause()")
        super.onPause()
    }

    override fun onDestroyView() {
        CLOG.debug("onDestroyView()")
        // Unregistering here matches the registration in onViewCreated, so a recreated view does
        // not register a second time without the first being removed. Exceptions are ignored so
        // teardown always goes on.
        super.onDestroyView()

        //브로드케스트 해제
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mainReceiver)
        } catch (err:Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        CLOG.debug("onDestroy()")
        // The pool lives as long as the fragment instance, not the view, because initView only
        // creates it while it is null.
        soundPool?.release()
    }

    /**
     * Returns the screen state to "no device". The value -100 for currentTemp means no reading
     * yet: setTempView only shows readings of 0 or more, and sendCheckState shows the progress
     * dialog only while it is -100. stateSmoothBoil and the bringOption flags are left untouched.
     */
    fun initValue() {
        isConnectiong = false
        isBoil = false
        isCradle = false

        isReScan = false
        currentTemp = -100
        isCoolDown = false

    }


    /*--------------------------------------------------------------------------------------------/
     *                                       Init
     *-------------------------------------------------------------------------------------------*/
    fun initView() {
        // The same listener object receives both progress and touch events, so the sound gating
        // through canSound in onTouch and onProgressChanged works together.
        view.findViewById<SeekBar>(R.id.mainSeekbar).setOnSeekBarChangeListener(onSeekBarChangeListener)
        view.findViewById<SeekBar>(R.id.mainSeekbar).setOnTouchListener(mOnTouchListener)

        view.findViewById<RelativeLayout>(R.id.mainBoilOption0Btn).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.mainBoilOption1Btn).setOnClickListener(this)
        view.findViewById<Button>(R.id.mainBoilOnoffBtn).setOnClickListener(this)

        // Resets only when a manager exists and has no connected device. If btManager is null, the
        // flags keep their previous values.
        if (btManager != null && btManager!!.currentConnectedDevice == null) {
            initValue()
        }

        initGuideViewPager()

        initBublleAni()

        setTempView()

        setCradleBoilView()

        setBoilOptionView()

        setBoilOnOffView()

        // If the device was already boiling when the view is built, the animations restart. The
        // smooth climb starts only when it is idle, so a climb already in progress is not reset to
        // 40.
        if (isBoil) {
            if (stateSmoothBoil == HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL) {
                handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_START)
            }
            handlerBoil.sendEmptyMessage(HANDLER_MSG_BOIL_START)
        }

        //튜토리얼
        if (pref!!.getBoolean("SP_IS_TUTORIAL", true)) {
            // The flag defaults to true and is not written in this class, so here the tutorial
            // opens whenever the stored value is missing or true.
            activity.startActivity(Intent(activity, TutorialActivity::class.java))
        }

        // Both branches allow 8 simultaneous streams, so quick drags can overlap ticks. The
        // Builder path with media usage is used on API 21 and up; older versions use the
        // deprecated constructor on STREAM_MUSIC.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                val attributes =
                        AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()

                soundPool = SoundPool.Builder()
                        .setAudioAttributes(attributes)
                        .setMaxStreams(8)
                        .build()
            } else {
                @Suppress("DEPRECATION")
                soundPool = SoundPool(8, AudioManager.STREAM_MUSIC, 0)

            }

            // SoundPool.load decodes asynchronously, so play calls made right after this may be
            // silent until loading finishes.
            soundId = soundPool!!.load(activity, R.raw.scroll_5, 1)
        }
    }

    /*--------------------------------------------------------------------------------------------/
     *                                        HANDLER
     *-------------------------------------------------------------------------------------------*/

    val HANDLER_MSG_SMOOTH_TEMP_START = 2000
    /**
     * The 2000-range codes are both message ids for handlerSmoothBoilTemp and the values stored in
     * stateSmoothBoil, so callers compare the state against them directly.
     */
    val HANDLER_MSG_SMOOTH_TEMP_MOVE = 2001
    val HANDLER_MSG_SMOOTH_TEMP_BOILING = 2002
    val HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL = 2003
    val HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL_FADE_OUT = 2004

    /**
     * CURRENT_TEMP is a self-repeating tick every DEFAULT_TEMPERATURE_CHANGE_TIME ms, and
     * CURRENT_TEMP_END stops it.
     */
    val HANDLER_MSG_CURRENT_TEMP = 1000
    val HANDLER_MSG_CURRENT_TEMP_END = 1001

    /**
     * Codes 0 to 2 go to handlerBoil and 101/102 go to handlerBubble. Each handler keeps its own
     * queue, so removeMessages on one never touches the other.
     */
    val HANDLER_MSG_BOIL_START = 0
    val HANDLER_MSG_BOILING = 1
    val HANDLER_MSG_BOIL_END = 2

    val HANDLER_MSG_NO_BOILING = 101
    val HANDLER_MSG_NO_BOIL_END = 102

    /**
     * The common origin of the scale. The seek bar shows 40 + 5 × progress, and the temperature
     * bar position is the temperature minus 40, so 40 degrees is position 0.
     */
    val DEFAULT_TEMPERATURE = 40
    val STEP_1_INCREMENT = 5
    /**
     * Swap period of the text/image alternation, in ms.
     */
    val DEFAULT_TEMPERATURE_CHANGE_TIME: Long = 3000
    /**
     * Used as a delay: 20 ms between one-degree steps of the bar climb, not a temperature.
     */
    val DEFAULT_SMOOTH_BOIL_TEMPERATURE: Long = 20

    /**
     * The last reading from C#T, or -100 when there is none.
     */
    var currentTemp = -100
    /**
     * The temperature the bar is drawn at while it climbs. It restarts at 40 on every START and
     * then follows the readings.
     */
    var startCurrentTemp = DEFAULT_TEMPERATURE
    /**
     * A plain handler for delayed sends and option updates. It is created in onViewCreated, so its
     * runnables run on the main thread.
     */
    lateinit var h: Handler
    lateinit var handlerBoil: Handler
    lateinit var handlerBubble: Handler
    lateinit var handlerCurrentTemp: Handler
    lateinit var handlerSmoothBoilTemp: Handler

    /**
     * NOT_BOIL means the climb is idle. START requests are sent only in that state, so a climb in
     * progress is not restarted.
     */
    var stateSmoothBoil : Int = HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL

    /**
     * Every handler is bound to the main thread's looper because this runs from onViewCreated.
     * Three of them drop the message when the temperature bar can no longer be found, so messages
     * still queued after the view is gone do nothing. The smooth handler makes its own checks
     * inside handlerMsgSmoothBoilTemp.
     */
    @SuppressLint("HandlerLeak")
    fun initHandler() {
        h = Handler()
        handlerBoil = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (view?.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar) == null) {
                    return
                }
                handlerMsgBoilAni(msg.what)
            }
        }

        handlerBubble = @SuppressLint("HandlerLeak")
        object : Handler() {
            override fun handleMessage(msg: Message) {
                if (view?.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar) == null) {
                    return
                }
                handlerMsgWaterDropHandle(msg.what)
            }
        }


        handlerCurrentTemp = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (view?.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar) == null) {
                    return
                }
                handlerMsgCurrentTempAni(msg.what)
            }
        }


        handlerSmoothBoilTemp = object : Handler() {
            override fun handleMessage(msg: Message) {
                handlerMsgSmoothBoilTemp(msg.what)
            }
        }

    }

    /**
     * Each CURRENT_TEMP tick re-posts itself after 3000 ms, whether or not boiling. While boiling,
     * each tick swaps which of the number layout and the boil image is visible, so the two
     * alternate every 3 s. Otherwise each tick just forces the number to show. Removing before
     * sending keeps at most one pending tick.
     */
    fun handlerMsgCurrentTempAni(what: Int) {
        if (activity == null || activity.isFinishing) return

        if (what == HANDLER_MSG_CURRENT_TEMP) {
            if (isBoil) {
                // alternate between the temperature text and the boiling image
                if (view.findViewById<RelativeLayout>(R.id.mainCurrentTempLayout).visibility == View.VISIBLE) {
                    view.findViewById<RelativeLayout>(R.id.mainCurrentTempLayout).visibility = View.INVISIBLE
                    view.findViewById<ImageView>(R.id.mainCurrentTempImageview).visibility = View.VISIBLE
                } else {
                    view.findViewById<RelativeLayout>(R.id.mainCurrentTempLayout).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.mainCurrentTempImageview).visibility = View.INVISIBLE
                }
            } else {
                view.findViewById<RelativeLayout>(R.id.mainCurrentTempLayout).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.mainCurrentTempImageview).visibility = View.INVISIBLE
            }
            handlerCurrentTemp.removeMessages(HANDLER_MSG_CURRENT_TEMP)
            handlerCurrentTemp.sendEmptyMessageDelayed(HANDLER_MSG_CURRENT_TEMP, DEFAULT_TEMPERATURE_CHANGE_TIME)
        } else if (what == HANDLER_MSG_CURRENT_TEMP_END) {
            view.findViewById<RelativeLayout>(R.id.mainCurrentTempLayout).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.mainCurrentTempImageview).visibility = View.INVISIBLE
            handlerCurrentTemp.removeMessages(HANDLER_MSG_CURRENT_TEMP)
        }
    }

    /**
     * A state machine that moves the temperature bar up one degree every 20 ms, from 40 to the
     * reading, and then follows later readings. Example: a reading of 60 makes MOVE run 20 times,
     * from position 1 to position 20, in about 400 ms, and then switch to BOILING. With a reading
     * of 30, the climb stops at 45, so while boiling the bar never sits below position 5.
     */
    fun handlerMsgSmoothBoilTemp(what: Int) {
        if (activity == null || activity.isFinishing || view == null) return

        if (what == HANDLER_MSG_SMOOTH_TEMP_START) {
            stateSmoothBoil = HANDLER_MSG_SMOOTH_TEMP_START
            if (isBoil) {
                handlerSmoothBoilTemp.removeMessages(HANDLER_MSG_SMOOTH_TEMP_MOVE)
                handlerSmoothBoilTemp.removeMessages(HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL_FADE_OUT)
                handlerSmoothBoilTemp.removeMessages(HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL)
                startCurrentTemp = DEFAULT_TEMPERATURE
                if (startCurrentTemp >= currentTemp && currentTemp > 45) {
                    handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_BOILING)
                } else {
                    handlerSmoothBoilTemp.sendEmptyMessageDelayed(HANDLER_MSG_SMOOTH_TEMP_MOVE, DEFAULT_SMOOTH_BOIL_TEMPERATURE)
                }
            } else {
                handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL_FADE_OUT)
            }
            CLOG.debug("[HANDLER_MSG_SMOOTH_TEMP_START] startCurrentTemp=" + startCurrentTemp + " / currentTemp=" + currentTemp)
        } else if (what == HANDLER_MSG_SMOOTH_TEMP_MOVE) {
            stateSmoothBoil = HANDLER_MSG_SMOOTH_TEMP_MOVE
            if (isBoil) {
                // raise the displayed temperature one degree per step
                startCurrentTemp++
                val position = startCurrentTemp - DEFAULT_TEMPERATURE
                if (view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar) != null) {
                    view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).setCurrentTemperaturePosition(position)
                }
                // Readings of 45 or less climb only to 45. Higher readings climb until the drawn
                // value reaches the reading.
                if (currentTemp <= 45) {
                    if (startCurrentTemp < 45) {
                        handlerSmoothBoilTemp.removeMessages(HANDLER_MSG_SMOOTH_TEMP_MOVE)
                        handlerSmoothBoilTemp.sendEmptyMessageDelayed(HANDLER_MSG_SMOOTH_TEMP_MOVE, DEFAULT_SMOOTH_BOIL_TEMPERATURE)
                    } else {
                        stateSmoothBoil = HANDLER_MSG_SMOOTH_TEMP_BOILING
                        handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_BOILING)
                    }
                } else if (startCurrentTemp < currentTemp) {
                    handlerSmoothBoilTemp.removeMessages(HANDLER_MSG_SMOOTH_TEMP_MOVE)
                    handlerSmoothBoilTemp.sendEmptyMessageDelayed(HANDLER_MSG_SMOOTH_TEMP_MOVE, DEFAULT_SMOOTH_BOIL_TEMPERATURE)
                } else {
                    stateSmoothBoil = HANDLER_MSG_SMOOTH_TEMP_BOILING
                    handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_BOILING)
                }
            } else {
                handlerSmoothBoilTemp.removeMessages(HANDLER_MSG_SMOOTH_TEMP_MOVE)
                handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL_FADE_OUT)
            }
        } else if (what == HANDLER_MSG_SMOOTH_TEMP_BOILING) {
            // Acts only once the climb has finished, so readings that arrive during MOVE do not
            // cut it short. A change of up to 5 degrees upward, or any drop, is drawn at once. For
            // example, with 60 drawn, a reading of 58 sets position 18 at once, while a reading of
            // 70 restarts the one-degree climb from 60.
            if (isBoil && stateSmoothBoil == HANDLER_MSG_SMOOTH_TEMP_BOILING) {
                if (currentTemp <= startCurrentTemp + 5) {
                    val position = (if (currentTemp <= 45) 45 else currentTemp) - DEFAULT_TEMPERATURE
                    if (view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar) != null) {
                        view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).setCurrentTemperaturePosition(position)
                    }
                    startCurrentTemp = currentTemp
                } else {
                    handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_MOVE)
                }
            }
        } else if (what == HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL) {
            CLOG.debug("[HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL] isBoil=" + isBoil)
            stateSmoothBoil = HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL
            if (view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar) != null) {
                view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).setCurrentTemperaturePosition(0)
            }
            setBoilOnOffView()
        } else if (what == HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL_FADE_OUT) {
            CLOG.debug("[HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL_FADE_OUT] ")
            stateSmoothBoil = HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL
            val animation = AnimationUtils.loadAnimation(activity, R.anim.slowly_fadeout)
            if (view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar) != null) {
                view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).animation = animation
            }
            handlerSmoothBoilTemp.sendEmptyMessageDelayed(HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL, 1500)
        }
    }

    /**
     * START gives the bar a first generateOnce call with count 3 and begins the BOILING loop 300
     * ms later. It also hides the idle water drops, starts the text/image swap and redraws the
     * views. END undoes all of this: it clears pending boil messages, clears the bar's confetti
     * managers, brings the water drops back after 5 s and stops the swap.
     */
    fun handlerMsgBoilAni(what: Int) {
        if (activity == null || activity.isFinishing) return

        var delay: Long = 300
        if (what == HANDLER_MSG_BOIL_START) {
            view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).generateOnce(3, 100L)
            handlerBoil.removeMessages(HANDLER_MSG_BOILING)
            handlerBoil.sendEmptyMessageDelayed(HANDLER_MSG_BOILING, 300)
            handlerBubble.removeMessages(HANDLER_MSG_NO_BOILING)
            handlerBubble.sendEmptyMessage(HANDLER_MSG_NO_BOIL_END)
            handlerCurrentTemp.removeMessages(HANDLER_MSG_CURRENT_TEMP)
            handlerCurrentTemp.sendEmptyMessageDelayed(HANDLER_MSG_CURRENT_TEMP, DEFAULT_TEMPERATURE_CHANGE_TIME)
            setCradleBoilView()
            setBoilOptionView()
        } else if (what == HANDLER_MSG_BOILING) {
            // nextInt(2) gives 0 or 1, so each tick adds at most one more generateOnce call.
            val count = Random().nextInt(2)
            view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).generateOnce(count, 500L)
            // the hotter the water, the faster the bubbles
            delay = when {
                // Example: a reading of 65 gives a 120 ms tick, and the sentinel -100 falls in the
                // first row and gives 600 ms.
                currentTemp <= 30 -> 600L
                currentTemp <= 40 -> 500L
                currentTemp <= 50 -> 300L
                currentTemp <= 60 -> 200L
                currentTemp <= 70 -> 120L
                currentTemp <= 80 -> 80L
                currentTemp <= 90 -> 50L
                else -> 30L
            }
            handlerBoil.removeMessages(HANDLER_MSG_BOILING)
            handlerBoil.sendEmptyMessageDelayed(HANDLER_MSG_BOILING, delay)
        } else if (what == HANDLER_MSG_BOIL_END) {
            handlerBoil.removeMessages(HANDLER_MSG_BOIL_START)
            handlerBoil.removeMessages(HANDLER_MSG_BOILING)
            handlerBoil.removeMessages(HANDLER_MSG_BOIL_END)
            view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).clearConfettiManagers()
            handlerBubble.removeMessages(HANDLER_MSG_NO_BOIL_END)
            handlerBubble.sendEmptyMessageDelayed(HANDLER_MSG_NO_BOILING, 5000)
            handlerCurrentTemp.removeMessages(HANDLER_MSG_CURRENT_TEMP)
            handlerCurrentTemp.sendEmptyMessage(HANDLER_MSG_CURRENT_TEMP_END)
            setCradleBoilView()
            setBoilOptionView()
        }
    }

    /**
     * NO_BOILING hides all five drops, then shows the first count of them at random spots inside
     * the bar. All five animations are started even when hidden. The loop re-posts itself after a
     * random 1–3 s only while connected or in test view. Otherwise it stops until initBublleAni or
     * a boil end posts NO_BOILING again. NO_BOIL_END hides the drops and cancels the loop.
     */
    fun handlerMsgWaterDropHandle(what: Int) {
        if (activity == null || activity.isFinishing) return

        if (what == HANDLER_MSG_NO_BOILING) {
            view.findViewById<ImageView>(R.id.mainAniWaterImageview).x = waterRandomX()
            view.findViewById<ImageView>(R.id.mainAniWaterImageview).y = waterRandomY()
            view.findViewById<ImageView>(R.id.mainAniWaterImageview).visibility = View.GONE
            view.findViewById<ImageView>(R.id.mainAniWaterImageview2).visibility = View.GONE
            view.findViewById<ImageView>(R.id.mainAniWaterImageview3).visibility = View.GONE
            view.findViewById<ImageView>(R.id.mainAniWaterImageview4).visibility = View.GONE
            view.findViewById<ImageView>(R.id.mainAniWaterImageview5).visibility = View.GONE

            // show a random number of water drops
            val count = UrUtils.randomRange(1, 5)
            for (i in 1..count) {
                when (i) {
                    1 -> {
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview).visibility = View.VISIBLE
                    }
                    2 -> {
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview2).x = waterRandomX()
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview2).y = waterRandomY()
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview2).visibility = View.VISIBLE
                    }
                    3 -> {
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview3).x = waterRandomX()
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview3).y = waterRandomY()
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview3).visibility = View.VISIBLE
                    }
                    4 -> {
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview4).x = waterRandomX()
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview4).y = waterRandomY()
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview4).visibility = View.VISIBLE
                    }
                    5 -> {
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview5).x = waterRandomX()
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview5).y = waterRandomY()
                        view.findViewById<ImageView>(R.id.mainAniWaterImageview5).visibility = View.VISIBLE
                    }
                }
            }

            waterDrawable!!.start()
            waterDrawable2!!.start()
            waterDrawable3!!.start()
            waterDrawable4!!.start()
            waterDrawable5!!.start()

            handlerBubble.removeMessages(HANDLER_MSG_NO_BOILING)
            val delay = UrUtils.randomRange(1000, 3000).toLong()
            if (btManager != null && btManager!!.isConntected()) {
                handlerBubble.sendEmptyMessageDelayed(HANDLER_MSG_NO_BOILING, delay)
            } else if (isTestView) {
                handlerBubble.sendEmptyMessageDelayed(HANDLER_MSG_NO_BOILING, delay)
            }
        } else if (what == HANDLER_MSG_NO_BOIL_END) {
            view.findViewById<ImageView>(R.id.mainAniWaterImageview).visibility = View.GONE
            view.findViewById<ImageView>(R.id.mainAniWaterImageview2).visibility = View.GONE
            view.findViewById<ImageView>(R.id.mainAniWaterImageview3).visibility = View.GONE
            view.findViewById<ImageView>(R.id.mainAniWaterImageview4).visibility = View.GONE
            view.findViewById<ImageView>(R.id.mainAniWaterImageview5).visibility = View.GONE
            handlerBubble.removeMessages(HANDLER_MSG_NO_BOILING)
            handlerBubble.removeMessages(HANDLER_MSG_NO_BOIL_END)
        }
    }

    /**
     * This is the receiver that onViewCreated registers and onDestroyView unregisters. It is given
     * this fragment at construction.
     */
    val mainReceiver = MainFragmentBroadcastReceiver(this)
    /**
     * Dispatches on the TYPE extra. A disconnect or a failure resets the state, refreshes the
     * activity's top bar and shows the matching popup. A success clears the retry flags and
     * queries the device state at once. It returns early when the fragment has no activity or
     * context.
     */
    val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null) {
                if (activity == null || this@MainFragment.context == null) {
                    return
                }

                if (action == CBluetoothManager.ACTION_BLUETOOTH_SERVICE_MESSAGE) {
                    val type = intent.getIntExtra("TYPE", CBluetoothManager.BT_MSG_TYPE_NONE)

                    when (type) {
                        CBluetoothManager.BT_MSG_TYPE_NONE -> {
                        }
                        CBluetoothManager.BT_MSG_TYPE_BLE_CONNECTING -> {

                        }
                        CBluetoothManager.BT_MSG_TYPE_BLE_CONNECTED -> {

                        }
                        CBluetoothManager.BT_MSG_TYPE_BLE_DISCONNECTED -> {
                            dismissProgressDialog()
                            initValue()

                            (activity as MainActivity).setTopBar(this@MainFragment)

                            disConnectPopup()
                        }
                        CBluetoothManager.BT_MSG_TYPE_BLE_FAIL -> {
                            dismissProgressDialog()
                            initValue()
                            (activity as MainActivity).setTopBar(this@MainFragment)

                            failConnectPopup()
                        }
                        CBluetoothManager.BT_MSG_TYPE_BLE_SUCCESS -> {
                            isReScan = false
                            isConnectiong = false

                            //액션바 변경
                            (activity as MainActivity).setTopBar(this@MainFragment)

                            //상태값 확인
                            sendCheckState(0)

                        }
                        CBluetoothManager.BT_MSG_TYPE_BLE_NOTIFY -> {
                            val msg = intent.getStringExtra("MSG")
                            // The category is everything up to one character past "#". For
                            // example, "C#T55" has "#" at index 1, which gives "C#T". The full
                            // command and value are then read from the EXTRA_CMD and EXTRA_VALUE
                            // extras, not from MSG.
                            val splitIndex = msg!!.indexOf("#")
                            if (splitIndex > -1) {
                                val category = msg.substring(0, splitIndex + 2)
                                if (category.contains("C")) {
                                    processConfigureMessage(intent)
                                } else if (category.contains("S")) {
                                    processStatusMessage(intent)
                                }
                            }

                        }
                        CBluetoothManager.BT_MSG_TYPE_BLE_WRITE -> {

                        }
                    }

                }
            }
        }
    }

    /**
     * A missing extra leaves cmd or value empty, and an empty value is ignored for T, O and B. C#T
     * stores the reading and redraws it. C#O is applied 300 ms later through h, and only for "0"
     * or "1". C#B stores the device's target temperature and moves the seek bar to match. C#V
     * hands the value to the activity as the firmware version.
     */
    fun processConfigureMessage(intent: Intent?) {
        var cmd: String = ""
        var value: String = ""

        if (intent != null) {
            if (intent.hasExtra("EXTRA_CMD")) {
                cmd = intent.getStringExtra("EXTRA_CMD")!!
            }
            if (intent.hasExtra("EXTRA_VALUE")) {
                value = intent.getStringExtra("EXTRA_VALUE")!!
            }
        }

        if (cmd == "C#T") {
            if (value != "") {
                currentTemp = value.toInt()
                setTempView()
            }
        } else if (cmd == "C#O") {
            if (bringOptionCO) {
                bringOptionCO = false
                if (value != ""
                        && (value == "0"
                                || value == "1")
                ) {

                    h.postDelayed(
                            {
                                editBoilOption(value)
                            },
                            300)
                }
            }
        } else if (cmd == "C#B") {
            if (bringOptionCB) {
                bringOptionCB = false
                if (value != "") {
                    // For example, a reply of 85 is saved and gives progress (85 - 40) / 5 = 9.
                    // Setting the progress runs onProgressChanged, which updates the label and the
                    // guide page without a tick sound, because canSound is only true during a
                    // touch.
                    val selectTemp = value.toInt()
                    val edt = pref!!.edit()
                    edt.putInt("SP_SETTING_TEMPERATURE", selectTemp)
                    edt.commit()

                    val progress = (selectTemp - DEFAULT_TEMPERATURE) / STEP_1_INCREMENT
                    try {
                        view.findViewById<SeekBar>(R.id.mainSeekbar).progress = progress
                    } catch (e: Exception) {        }
                }
            }
        } else if(cmd == "C#V") {
            if(activity is MainActivity) {
                (activity as MainActivity).firmwareVersion = value
            }

        }
    }

    /**
     * S#C updates the cradle flag. A missing cradle also sends NOT_BOIL, which resets the bar and
     * redraws the disabled button. S#B "1" means boiling, "2" means boiling with cool-down, and
     * any other value means off. Both boiling values start the bubble loop and, if the climb is
     * idle, start it too.
     */
    fun processStatusMessage(intent: Intent?) {
        var cmd = ""
        var value = ""

        if (intent != null) {
            if (intent.hasExtra("EXTRA_CMD")) {
                cmd = intent.getStringExtra("EXTRA_CMD")!!
            }
            if (intent.hasExtra("EXTRA_VALUE")) {
                value = intent.getStringExtra("EXTRA_VALUE")!!
            }
        }

        if (cmd == "S#C") {
            if (value != "") {
                if (value.startsWith("0")) {
                    isCradle = false
                    handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL)
                } else {
                    isCradle = true
                    setBoilOnOffView()
                }

                setCradleBoilView()
                setBoilOptionView()
            }
        } else if (cmd == "S#B") {
            if (value != "") {
                if (value == "1") {
                    isBoil = true
                    isCoolDown = false
                    handlerBoil.sendEmptyMessage(HANDLER_MSG_BOIL_START)
                    if (stateSmoothBoil == HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL) {
                        handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_START)
                    }

                    // If the user's own on/off confirmation is still open when the device reports
                    // boiling, it is closed and replaced by the device-boil-on notice.
                    if(mBoilOnOffDialog != null && mBoilOnOffDialog!!.isShowing){
                        mBoilOnOffDialog!!.dismiss()

                        deviceBoilOnPopup()
                    }
                } else if (value == "2") {
                    isBoil = true
                    isCoolDown = true
                    handlerBoil.sendEmptyMessage(HANDLER_MSG_BOIL_START)
                    if (stateSmoothBoil == HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL) {
                        handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_START)
                    }
                }
                else {
                    isBoil = false
                    isCoolDown = false
                    handlerBoil.sendEmptyMessage(HANDLER_MSG_BOIL_END)
                    // Together with FADE_OUT's own 1500 ms, the bar resets and the button is
                    // redrawn about 3 s after this message.
                    handlerSmoothBoilTemp.sendEmptyMessageDelayed(HANDLER_MSG_SMOOTH_TEMP_NOT_BOIL_FADE_OUT, 1500)

                    if(mBoilOnOffDialog != null && mBoilOnOffDialog!!.isShowing){
                        mBoilOnOffDialog!!.dismiss()
                        // Any off value other than "20" replaces an open on/off confirmation with
                        // the device-boil-off notice. For "20" the confirmation is closed without
                        // a notice.
                        if(value != "20") {
                            deviceBoilOffPopup()
                        }

                    }
                }

                setCradleBoilView()

                // The button is redrawn here only for the boiling values. For off, the delayed
                // NOT_BOIL message redraws it.
                if (value == "1" || value == "2") {
                    setBoilOnOffView()
                }
            }
        } else if (cmd == "S#U") {
            // Only asks the activity to refresh its notice icon; the value is not read.
            if (activity is MainActivity) {
                (activity as MainActivity).setNoticeIconView()
            }

        } else if (cmd == "S#W") {
            if (value != "") {
                if (value.startsWith("1")) {
                }
            }
        }
    }

    /**
     * Each call first caches every nonzero geometry value into the companion fields, so a value
     * measured earlier is not overwritten by 0 before layout and setGuidePointLine can use them
     * later. Positioning is skipped until barValueLayout has a height.
     */
    val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if(view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).y != 0.0f) {
                verticalBarY = view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).y
            }

            if(view.findViewById<RelativeLayout>(R.id.barValueLayout).height != 0) {
                barValueLayoutHeight = view.findViewById<RelativeLayout>(R.id.barValueLayout).height
            }

            if(seekBar!!.paddingLeft != 0) {
                seekBarPaddingLeft = seekBar.paddingLeft
            }

            if(seekBar.paddingRight != 0) {
                seekBarPaddingRight = seekBar.paddingRight
            }

            if(seekBar.width != 0) {
                seekbarWidth = seekBar.width
            }

            if(seekBar.height != 0) {
                seekbarHeight = seekBar.height
            }

            if(seekBar.y != 0.0f) {
                seekbarY = seekBar.y
            }

            if(view.findViewById<RelativeLayout>(R.id.barValueLayout).height == 0) {
                return
            }

            // The label shows 40 + 5 × progress. For example, progress 9 shows 85.
            val value = DEFAULT_TEMPERATURE + (STEP_1_INCREMENT * progress)
            view.findViewById<TextView>(R.id.textSettingTemp).text = "" + value

            // The track's vertical span is taken from the bar's width, centred on the bar's
            // vertical midpoint, and progress 0 sits at the bottom. Example: y=100, height=600,
            // width=500, both paddings 20, max 12. That gives start 170 and end 630, so each step
            // is 460 / 12 ≈ 38.3 px, and progress 6 puts the label's centre at about 400.
            val startValue = seekBar.y + (seekBar.height / 2) - (seekBar.width / 2) + (seekBar.paddingLeft)
            val endValue = (startValue + seekBar.width) - (seekBar.paddingRight * 2)
            val totalF = endValue - startValue
            val pointF = totalF / seekBar.max
            view.findViewById<RelativeLayout>(R.id.barValueLayout).y = endValue - (view.findViewById<RelativeLayout>(R.id.barValueLayout).height / 2) - (pointF * progress)

            // Picks the guide page from the value. From 95 up it shows page 1, 85–94 page 2, 75–84
            // page 3, 50–74 spacer page 5, and 40 or 45 page 7, which is the only animated move.
            // The recipe texts live on pages 1, 2, 3 and 7 (see initGuideViewPager).
            if (value >= 95) {
                view.findViewById<VerticalViewPager>(R.id.mainViewPager).currentItem = 1
            } else if (value >= 85) {
                view.findViewById<VerticalViewPager>(R.id.mainViewPager).currentItem = 2
            } else if (value >= 75) {
                view.findViewById<VerticalViewPager>(R.id.mainViewPager).currentItem = 3
            } else if (value >= 50) {
                view.findViewById<VerticalViewPager>(R.id.mainViewPager).currentItem = 5
            } else if (value == 40 || value == 45) {
                view.findViewById<VerticalViewPager>(R.id.mainViewPager).setCurrentItem(7, true)
            } else {
                view.findViewById<VerticalViewPager>(R.id.mainViewPager).currentItem = 9
            }

            // canSound is true only between ACTION_DOWN and ACTION_UP, so progress set by code
            // plays no sound. soundId is 0 until load has returned an id.
            if(this@MainFragment.canSound && soundId != 0 && soundPool != null) {
                soundPool!!.play(soundId,1F,1F,0,0,1F)
            }


        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

     /**
      * On ACTION_UP it sends the temperature currently shown in the label, so the value sent is
      * the last one onProgressChanged wrote there. It returns false so the seek bar still handles
      * the touch itself and keeps dragging.
      */
     internal var mOnTouchListener: View.OnTouchListener = object : View.OnTouchListener {
         override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if(event!!.action == MotionEvent.ACTION_UP) {
                val temperature = Integer.parseInt(view.findViewById<TextView>(R.id.textSettingTemp).text.toString())
                sendTemperatureOption(temperature)

                this@MainFragment.canSound = false
            } else if(event.action == MotionEvent.ACTION_DOWN) {
                this@MainFragment.canSound = true
            }
            return false
        }
    }


    /**
     * Queries the device in a fixed order, 100 ms apart, starting after nDelayTime: S#C, S#B, C#T,
     * S#U, then C#V at +400. Every runnable checks the connection again, because it can drop in
     * between. The progress dialog appears only before the first reading, and the first and last
     * steps dismiss it.
     */
    fun sendCheckState(nDelayTime:Long)
    {
        if (btManager != null) {
            if (currentTemp == -100) {
                showProgressDialog()
            }
            h.postDelayed(
                    {
                        if (btManager != null && btManager!!.isConntected()) {
                            btManager!!.sendMessage("S#C")
                        }
                        dismissProgressDialog()
                    },
                    nDelayTime)

            h.postDelayed(
                    {
                        if (btManager != null && btManager!!.isConntected()) {
                            btManager!!.sendMessage("S#B")
                        }
                    },
                    nDelayTime + 100)
            h.postDelayed(
                    {
                        if (btManager != null && btManager!!.isConntected()) {
                            btManager!!.sendMessage("C#T")
                        }
                    },
                    nDelayTime + 200)
            h.postDelayed(
                    {
                        if (btManager != null && btManager!!.isConntected()) {
                            btManager!!.sendMessage("S#U")
                        }
                    },
                    nDelayTime + 300)
            h.postDelayed(
                    {
                        if (btManager != null && btManager!!.isConntected()) {
                            btManager!!.sendMessage("C#V")
                        }
                        dismissProgressDialog()
                    },
                    nDelayTime + 400)


            // Only once per connection, as tracked by the manager's flag, and 600 ms after the
            // delay, the saved options are reconciled with the device. If it is not boiling they
            // are pushed at once; otherwise the user is asked. The decision reads isBoil at that
            // moment, which a reply to the S#B sent at +100 may already have updated.
            if (!btManager!!.isConnectAndFirstSend()) {
                btManager!!.setConnectAndFirstSend(true)

                h.postDelayed(
                        {
                            if (btManager != null && btManager!!.isConntected()) {
                                if (!isBoil) {

                                    sendAllOption()
                                } else {
                                    deviceChangeAllOptionPopup()
                                }
                            }
                        },
                        nDelayTime + 600)
            }
        }
    }

    /**
     * Sends the saved target and boil option as two commands, for example "C#B70" then "C#O0". The
     * option defaults to "0" when nothing is saved.
     */
    private fun sendAllOption() {
        val selectTemp = pref!!.getInt("SP_SETTING_TEMPERATURE", Const.DEFAULT_SETTING_TEMPERATURE)
        val selectBoilOption = pref!!.getString("SP_SETTING_BOIL", "0")
        if (btManager != null && btManager!!.isConntected()) {
            btManager!!.sendMessage("C#B" + selectTemp)
            btManager!!.sendMessage("C#O" + selectBoilOption)
        }
    }

    /**
     * If a device is already connected, its state is queried after 100 ms. Otherwise the first
     * device stored in the database becomes the target and a scan starts, with any open general
     * dialog closed and the progress dialog shown. With no stored devices, nothing happens.
     */
    fun connectDevice() {
        if (btManager != null) {
            CLOG.debug("currentConnecteDevice="+btManager!!.currentConnectedDevice)
            if (btManager!!.currentConnectedDevice != null) {
                sendCheckState(100)
            } else {
                val devices = dbManager!!.selectDevices()
                if (devices != null && devices.size > 0) {
                    targetDevice = devices[0]

                    CLOG.debug("targetDevice="+targetDevice!!.name)
                    scan_bt()

                    if(mDialog != null) {
                        mDialog!!.dismiss()
                        mDialog = null
                    }
                    showProgressDialog()
                }
            }
        }
    }

    /**
     * The option is saved and redrawn even when no device is connected, so sendAllOption can push
     * it on the next first connection.
     */
    private fun sendBoilOption(boilOption:String) {
        if (btManager != null && btManager!!.isConntected()) {
            btManager!!.sendMessage("C#O" + boilOption)
        }

        editBoilOption(boilOption)
    }

    /**
     * commit writes synchronously, so setBoilOptionView reads the new value right after.
     */
    private fun editBoilOption(boilOption:String) {
        val edt = pref!!.edit()
        edt.putString("SP_SETTING_BOIL", boilOption)
        edt.commit()

        setBoilOptionView()
    }

    private fun sendTemperatureOption(option:Int) {
        CLOG.debug("sendTemperatureOption() option temp="+option)
        // While boiling, a new target must be confirmed first. Otherwise it is sent and saved at
        // once.
        if (isBoil) {
            this@MainFragment.boilingChangeTempOptionPopup(option)
        } else {
            this@MainFragment.editTemperatureOption(option)
        }
    }

    /**
     * Like sendBoilOption: the value is always saved locally and sent only when connected.
     */
    private fun editTemperatureOption(option:Int)
    {
        //send
        if (btManager != null && btManager!!.isConntected()) {
            btManager!!.sendMessage("C#B" + option)
        }

        val edt = pref!!.edit()
        edt.putInt("SP_SETTING_TEMPERATURE", option)
        edt.commit()
    }

    /*--------------------------------------------------------------------------------------------/
     *                                         UI
     *-------------------------------------------------------------------------------------------*/

    fun setTempView() {
        // The -100 sentinel, and any negative value, leaves the previous text in place. While
        // boiling, each reading nudges the climb state machine, which ignores it unless the climb
        // has finished.
        if (currentTemp >= 0) {
            view.findViewById<TextView>(R.id.mainCurrentTempTextview).text = "" + currentTemp
        }

        if (isBoil) {
            handlerSmoothBoilTemp.sendEmptyMessage(HANDLER_MSG_SMOOTH_TEMP_BOILING)
        }
    }

    /**
     * Each drop view's background must be an AnimationDrawable, or the casts throw. The drop loop
     * starts 1 s later, and only when connected.
     */
    fun initBublleAni() {
        waterDrawable = view.findViewById<ImageView>(R.id.mainAniWaterImageview).background as AnimationDrawable
        waterDrawable2 = view.findViewById<ImageView>(R.id.mainAniWaterImageview2).background as AnimationDrawable
        waterDrawable3 = view.findViewById<ImageView>(R.id.mainAniWaterImageview3).background as AnimationDrawable
        waterDrawable4 = view.findViewById<ImageView>(R.id.mainAniWaterImageview4).background as AnimationDrawable
        waterDrawable5 = view.findViewById<ImageView>(R.id.mainAniWaterImageview5).background as AnimationDrawable
        view.findViewById<ImageView>(R.id.mainAniWaterImageview).visibility = View.GONE
        view.findViewById<ImageView>(R.id.mainAniWaterImageview2).visibility = View.GONE
        view.findViewById<ImageView>(R.id.mainAniWaterImageview3).visibility = View.GONE
        view.findViewById<ImageView>(R.id.mainAniWaterImageview4).visibility = View.GONE
        view.findViewById<ImageView>(R.id.mainAniWaterImageview5).visibility = View.GONE

        if (btManager != null && btManager!!.isConntected()) {
            handlerBubble.sendEmptyMessageDelayed(HANDLER_MSG_NO_BOILING, 1000)
        }
    }

    /**
     * With a cradle it shows the temperature block in the normal colours, or in the boil colours
     * with a cool-down or boil message while boiling. Without a cradle it hides the temperature
     * block and shows the disconnect image and message instead.
     */
    fun setCradleBoilView() {
        CLOG.debug("setCradleBoilView()")
        if (isCradle) {
            view.findViewById<ImageView>(R.id.mainVerticalBackGroundIV).setBackgroundResource(R.drawable.control_visual_bg)

            view.findViewById<ImageView>(R.id.mainCradleDisconnectImageview).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.mainCurrentTempAllLayout).visibility = View.VISIBLE

            view.findViewById<RelativeLayout>(R.id.mainCurrentTempLayout).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.mainCurrentTempImageview).visibility = View.INVISIBLE
            if (isBoil) {
                if(isCoolDown) {
                    view.findViewById<TextView>(R.id.mainCurrentTempMsgTextview).setText(R.string.main_cradle_cooldown)
                } else {
                    view.findViewById<TextView>(R.id.mainCurrentTempMsgTextview).setText(R.string.main_cradle_boil)
                }
                view.findViewById<TextView>(R.id.mainCurrentTempTextview).setTextColor(resources.getColor(R.color.color_temperature_boil))
                view.findViewById<TextView>(R.id.mainCurrentTempUnitTextview).setTextColor(resources.getColor(R.color.color_temperature_boil))
            } else {
                view.findViewById<TextView>(R.id.mainCurrentTempMsgTextview).setText(R.string.main_cradle_connect)
                view.findViewById<TextView>(R.id.mainCurrentTempTextview).setTextColor(resources.getColor(R.color.color_temperature_normal))
                view.findViewById<TextView>(R.id.mainCurrentTempUnitTextview).setTextColor(resources.getColor(R.color.color_temperature_normal))
            }
        } else {
            view.findViewById<ImageView>(R.id.mainVerticalBackGroundIV).setBackgroundResource(R.drawable.off_cradle_control_visual_bg)

            view.findViewById<RelativeLayout>(R.id.mainCurrentTempAllLayout).visibility = View.GONE
            view.findViewById<ImageView>(R.id.mainCradleDisconnectImageview).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.mainCurrentTempMsgTextview).setText(R.string.main_cradle_disconnect)
        }
    }

    /**
     * The range is inset by dp_10 on both sides and shortened by the first drop's width, so a drop
     * never overhangs the bar. Example: bar x=50, width 300, dp_10=30 px and drop width 40 give a
     * range of 80 to 280.
     */
    fun waterRandomX():Float {
        val startX = view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).x + resources.getDimension(R.dimen.dp_10)
        val endX = view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).x+view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).width - resources.getDimension(R.dimen.dp_10)
        return UrUtils.randomRange(startX, endX-view.findViewById<ImageView>(R.id.mainAniWaterImageview).width, 0)
    }

    /**
     * Drops land between 40% of the way down the bar and dp_30 above its bottom. For example, with
     * y=100 and height 1000, the range runs from 500 to 1100 minus dp_30.
     */
    fun waterRandomY():Float {
        val startY = view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).y + (view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).height * 0.4F)
        val endY = view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).y+view.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar).height
        return UrUtils.randomRange(startY, endY - resources.getDimension(R.dimen.dp_30), 0)
    }

    fun setBoilOptionView() {
        // Any saved value other than "0" is drawn as option 1. The selected button gets a fixed
        // active icon and the pressed text colour, and the other keeps its selector. The no-cradle
        // branch uses the same layout with its own drawables.
        val selectBoilOption = pref!!.getString("SP_SETTING_BOIL", "0")
        if (isCradle) {
            if (selectBoilOption == "0") {
                view.findViewById<ImageView>(R.id.mainBoilImageview0).setBackgroundResource(R.drawable.boil_button_temp_active_icon)
                view.findViewById<ImageView>(R.id.mainBoilImageview1).setBackgroundResource(R.drawable.btn_boil_option_1_selector)
                view.findViewById<TextView>(R.id.mainBoilTextview0).setTextColor(resources.getColor(R.color.colorBottomTextPressed))
                view.findViewById<TextView>(R.id.mainBoilTextview1).setTextColor(resources.getColorStateList(R.color.color_boil_text_selector))
            } else {
                view.findViewById<ImageView>(R.id.mainBoilImageview0).setBackgroundResource(R.drawable.btn_boil_option_0_selector)
                view.findViewById<ImageView>(R.id.mainBoilImageview1).setBackgroundResource(R.drawable.boil_button_100_temp_active_icon)
                view.findViewById<TextView>(R.id.mainBoilTextview0).setTextColor(resources.getColorStateList(R.color.color_boil_text_selector))
                view.findViewById<TextView>(R.id.mainBoilTextview1).setTextColor(resources.getColor(R.color.colorBottomTextPressed))
            }
        } else {
            if (selectBoilOption == "0") {
                view.findViewById<ImageView>(R.id.mainBoilImageview0).setBackgroundResource(R.drawable.off_cradle_boil_button_temp_normal_icon)
                view.findViewById<ImageView>(R.id.mainBoilImageview1).setBackgroundResource(R.drawable.btn_boil_option_1_nocradle_selector)
                view.findViewById<TextView>(R.id.mainBoilTextview0).setTextColor(resources.getColor(R.color.colorBottomTextPressedNoCradle))
                view.findViewById<TextView>(R.id.mainBoilTextview1).setTextColor(resources.getColorStateList(R.color.color_boil_text_nocradle_selector))
            } else {
                view.findViewById<ImageView>(R.id.mainBoilImageview0).setBackgroundResource(R.drawable.btn_boil_option_0_nocradle_selector)
                view.findViewById<ImageView>(R.id.mainBoilImageview1).setBackgroundResource(R.drawable.off_cradle_boil_button_100_temp_normal_icon)
                view.findViewById<TextView>(R.id.mainBoilTextview0).setTextColor(resources.getColorStateList(R.color.color_boil_text_nocradle_selector))
                view.findViewById<TextView>(R.id.mainBoilTextview1).setTextColor(resources.getColor(R.color.colorBottomTextPressedNoCradle))
            }
        }
    }


    /**
     * Returns early when the button cannot be found. The button is only enabled with a cradle, and
     * its text and background follow isBoil. Without a cradle it is disabled and always shows off.
     * onClick also checks isCradle and the connection.
     */
    fun setBoilOnOffView() {
        if (view.findViewById<Button>(R.id.mainBoilOnoffBtn) == null) return
        if (isCradle) {
            view.findViewById<Button>(R.id.mainBoilOnoffBtn).isEnabled = true
            if (isBoil) {
                view.findViewById<Button>(R.id.mainBoilOnoffBtn).text = getString(R.string.main_boil_on)
                view.findViewById<Button>(R.id.mainBoilOnoffBtn).setBackgroundResource(R.drawable.on_btn)
            } else {
                view.findViewById<Button>(R.id.mainBoilOnoffBtn).text = getString(R.string.main_boil_off)
                view.findViewById<Button>(R.id.mainBoilOnoffBtn).setBackgroundResource(R.drawable.off_btn)
            }
        } else {
            view.findViewById<Button>(R.id.mainBoilOnoffBtn).isEnabled = false
            view.findViewById<Button>(R.id.mainBoilOnoffBtn).text = getString(R.string.main_boil_off)
            view.findViewById<Button>(R.id.mainBoilOnoffBtn).setBackgroundResource(R.drawable.off_disable_btn)
        }
    }

    /**
     * Needs all geometry values cached by onProgressChanged, where -1 means not measured yet. It
     * runs its layout only once: after the guide layout is visible, later calls return. In the
     * same frame as onProgressChanged, startValue is the top (max progress) and endValue is
     * progress 0. So with max 12, the four lines mark 100, 90, 80 and 40 degrees. All four are
     * centred using the first line's height.
     */
    fun setGuidePointLine() {

        if(seekBarPaddingRight == -1 ||seekBarPaddingLeft == -1||seekbarHeight == -1||seekbarWidth == -1||seekbarY == -1f) return
        if(view.findViewById<RelativeLayout>(R.id.mainGuidePointLayout).visibility == View.VISIBLE) return

        val startValue = seekbarY + (seekbarHeight / 2) - (seekbarWidth / 2) + (seekBarPaddingLeft)
        val endValue = (startValue + seekbarWidth) - (seekBarPaddingRight * 2)
        val pointF = (endValue - startValue) / view.findViewById<SeekBar>(R.id.mainSeekbar).max

        view.findViewById<View>(R.id.mainGuidePointLineView).y = startValue - (view.findViewById<View>(R.id.mainGuidePointLineView).height / 2)
        view.findViewById<View>(R.id.mainGuidePointLineView2).y = startValue + (pointF * 2) - (view.findViewById<View>(R.id.mainGuidePointLineView).height / 2)
        view.findViewById<View>(R.id.mainGuidePointLineView3).y = startValue + (pointF * 4) - (view.findViewById<View>(R.id.mainGuidePointLineView).height / 2)
        view.findViewById<View>(R.id.mainGuidePointLineView4).y = endValue - (view.findViewById<View>(R.id.mainGuidePointLineView).height / 2)

        view.findViewById<RelativeLayout>(R.id.mainGuidePointLayout).visibility = View.VISIBLE
    }


    /*--------------------------------------------------------------------------------------------/
     *                                          VIEW GUIDE
     *-------------------------------------------------------------------------------------------*/


    private fun initGuideViewPager() {
        // Page index equals list position, so pages 1–3 and 7 hold the recipe texts the seek bar
        // selects, and the others are spacers. The pager starts on page 9. Its margin is negative
        // by dp_180 times a density factor: 0.48 at 420 or 560 dpi, 0.28 at 720 dpi, and 0.38
        // otherwise. For example, if dp_180 resolves to 472.5 px at 420 dpi, the margin is -226.
        val pages = ArrayList<String>()

        pages.add("")   //No. 0
        pages.add(resources.getString(R.string.main_recipe_1)) //No. 1
        pages.add(resources.getString(R.string.main_recipe_2)) //No. 2
        pages.add(resources.getString(R.string.main_recipe_3)) //No. 3
        pages.add(" \n\n ") //No. 4
        pages.add(" \n\n ") //No. 5
        pages.add(" \n\n ") //No. 6
        pages.add(resources.getString(R.string.main_recipe_4)) //No. 7
        pages.add(" \n\n ") //No. 8
        pages.add(" \n\n ") //No. 9

        mAdapter = VeticalViewAdapter(childFragmentManager, pages)
        view.findViewById<VerticalViewPager>(R.id.mainViewPager).isEnabled = false
        view.findViewById<VerticalViewPager>(R.id.mainViewPager).adapter = mAdapter

        view.findViewById<VerticalViewPager>(R.id.mainViewPager).currentItem = 9

        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        var density:Float = 0.38F
        when(metrics.densityDpi) {
            560, 420-> {
                density = 0.48F
            }
            720 -> {
                density = 0.28F
            }
        }

        view.findViewById<VerticalViewPager>(R.id.mainViewPager).pageMargin = -(resources.getDimension(R.dimen.dp_180) * density).toInt()

    }


    fun failConnectPopup() {
        CLOG.debug("failConnectPopup()")
        // A failure after a retry from this dialog skips the dialog and opens the device manager,
        // but only while the fragment is resumed.
        if (isReScan) {
            isReScan = false
            dismissProgressDialog()
            if (isResumed() && this@MainFragment.activity is MainActivity) {
                (this@MainFragment.activity as MainActivity).moveFragment(Const.PAGE_DEVICE_MANAGER)
            }
        } else {
            // When a general dialog is already showing, nothing is shown and the progress dialog
            // is left as it is.
            if(mDialog != null && mDialog!!.isShowing()) return
            dismissProgressDialog()

            mDialog = CommonDialog(activity)
            mDialog!!.setContent(R.string.popup_fail_connect)
            mDialog!!.setCancelButton(
                    R.string.popup_close,
                    object : CommonDialog.CommonDialogCallback {
                        override fun OnCallback(key:Int, value:Any?) {
                            if (this@MainFragment.activity is MainActivity) {
                                (this@MainFragment.activity as MainActivity).moveFragment(Const.PAGE_DEVICE_MANAGER)
                            }
                        }
                    })
            mDialog!!.setConfirmButton(
                    R.string.popup_retry,
                    object : CommonDialog.CommonDialogCallback {
                        override fun OnCallback(key: Int, value: Any?) {
                            // The flag is set before scanning, so a failure of this retry takes
                            // the isReScan branch above and does not show this dialog a second
                            // time.
                            isReScan = true
                            scan_bt()
                            showProgressDialog()
                        }
                    })
            if(isTestView == false) {
                mDialog!!.setCancelable(false)
            }
            mDialog!!.show()
        }
    }


    /**
     * It only offers a reconnect. isReScan is not set here, so if that scan fails, the failure
     * dialog appears next.
     */
    fun disConnectPopup() {
        CLOG.debug("disConnectPopup()")
        if(mDialog != null && mDialog!!.isShowing()) return
        dismissProgressDialog()

        mDialog = CommonDialog(activity)
        mDialog!!.setContent(R.string.popup_disconnect)
        mDialog!!.setConfirmButton(
                R.string.popup_connect,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                        scan_bt()
                        showProgressDialog()
                    }
                })
        if(isTestView == false) {
            mDialog!!.setCancelable(false)
        }
        mDialog!!.show()
    }

    /**
     * Shown by sendCheckState when a device is first reached while boiling. "Yes" pushes the saved
     * target and boil option. "No" is handled by MainFragmentDeviceChangeAllOptionPopupCallback.
     * The dialog cannot be cancelled, so one of the two buttons must be chosen.
     */
    fun deviceChangeAllOptionPopup() {
        CLOG.debug("deviceChangeAllOptionPopup()")
        if(mDialog != null && mDialog!!.isShowing()) return

        mDialog = CommonDialog(activity)
        mDialog!!.setContent(R.string.popup_chagne_option)
        mDialog!!.setCancelButton(
                R.string.popup_no,
                MainFragmentDeviceChangeAllOptionPopupCallback(this))
        mDialog!!.setConfirmButton(
                R.string.popup_yes,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                        sendAllOption()
                    }
                })
        mDialog!!.setCancelable(false)
        mDialog!!.show()
    }

    /**
     * "No" moves the seek bar back to the saved target. That reruns onProgressChanged, which
     * updates the label and guide page to the saved value. "Yes" sends and saves the new value.
     */
    fun boilingChangeTempOptionPopup(option:Int) {
        CLOG.debug("boilingChangeTempOptionPopup()")
        if(mDialog != null && mDialog!!.isShowing()) return

        mDialog = CommonDialog(activity)
        mDialog!!.setContent(R.string.popup_chagne_option)
        mDialog!!.setCancelButton(
                R.string.popup_no,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                        val selectedTemperature = pref!!.getInt("SP_SETTING_TEMPERATURE", Const.DEFAULT_SETTING_TEMPERATURE)
                        val progress = (selectedTemperature - DEFAULT_TEMPERATURE) / STEP_1_INCREMENT
                        view.findViewById<SeekBar>(R.id.mainSeekbar).progress = progress
                    }
                })
        mDialog!!.setConfirmButton(
                R.string.popup_yes,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                        editTemperatureOption(option)
                    }
                })
        mDialog!!.setCancelable(false)
        mDialog!!.show()
    }

    /**
     * "Yes" sends only "0" or "1", which are the only values onClick passes. "No" leaves the saved
     * option and the buttons unchanged.
     */
    fun boilingChangeBoilOptionPopup(option:String) {
        CLOG.debug("boilingChangeBoilOptionPopup()")
        if(mDialog != null && mDialog!!.isShowing()) return

        mDialog = CommonDialog(activity)
        mDialog!!.setContent(R.string.popup_chagne_option)
        mDialog!!.setCancelButton(
                R.string.popup_no,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                    }
                })
        mDialog!!.setConfirmButton(
                R.string.popup_yes,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                        if (option == "0"
                                || option == "1") {
                            sendBoilOption(option)
                        }
                    }
                })
        mDialog!!.setCancelable(false)
        mDialog!!.show()
    }

    fun notEnoughWaterPopup() {
        CLOG.debug("notEnoughWaterPopup()")
        if(mDialog != null && mDialog!!.isShowing()) return

        mDialog = CommonDialog(activity)
        mDialog!!.setContent(R.string.popup_not_enough_water)
        mDialog!!.setConfirmButton(
                R.string.popup_yes,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                    }
                })

        mDialog!!.show()
    }


    /**
     * Both on and off confirmations call sendBoilOnOff, which picks the command from isBoil at the
     * moment "yes" is tapped, not from which popup was opened. The separate mBoilOnOffDialog slot
     * lets processStatusMessage close it when the device changes state by itself.
     */
    fun boilOnPopup() {
        CLOG.debug("boilOnPopup()")
        if(mBoilOnOffDialog != null && mBoilOnOffDialog!!.isShowing()) return

        mBoilOnOffDialog = CommonDialog(activity)
        mBoilOnOffDialog!!.setContent(R.string.popup_boil_on)
        mBoilOnOffDialog!!.setCancelButton(
                R.string.popup_no,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                    }
                })
        mBoilOnOffDialog!!.setConfirmButton(
                R.string.popup_yes,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                        sendBoilOnOff()
                    }
                })

        mBoilOnOffDialog!!.show()
    }

    fun boilOffPopup() {
        CLOG.debug("boilOffPopup()")
        if(mBoilOnOffDialog != null && mBoilOnOffDialog!!.isShowing()) return

        mBoilOnOffDialog = CommonDialog(activity)
        mBoilOnOffDialog!!.setContent(R.string.popup_boil_off)
        mBoilOnOffDialog!!.setCancelButton(
                R.string.popup_no,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                    }
                })
        mBoilOnOffDialog!!.setConfirmButton(
                R.string.popup_yes,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                        sendBoilOnOff()
                    }
                })
        mBoilOnOffDialog!!.show()
    }


    /**
     * The UI does not change here: the flags and animations change only when the device answers
     * with S#B.
     */
    private fun sendBoilOnOff() {
        CLOG.debug("sendBoilOnOff() isBoil = "+isBoil)
        if (btManager != null && btManager!!.isConntected()) {
            if (isBoil) {
                btManager!!.sendMessage("C#P0")
            } else {
                btManager!!.sendMessage("C#P1")
            }
        }
    }

    /**
     * Device-side change notices share mDialog, so they are skipped while another general dialog
     * is open.
     */
    fun deviceBoilOnPopup() {
        CLOG.debug("deviceBoilOnPopup()")
        if(mDialog != null && mDialog!!.isShowing()) return

        mDialog = CommonDialog(activity)
        mDialog!!.setContent(R.string.popup_device_boil_on)
        mDialog!!.setConfirmButton(
                R.string.popup_confirm,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                    }
                })
        mDialog!!.show()
    }

    fun deviceBoilOffPopup() {
        CLOG.debug("deviceBoilOffPopup()")
        if(mDialog != null && mDialog!!.isShowing()) return

        mDialog = CommonDialog(activity)
        mDialog!!.setContent(R.string.popup_device_boil_off)
        mDialog!!.setConfirmButton(
                R.string.popup_confirm,
                object : CommonDialog.CommonDialogCallback {
                    override fun OnCallback(key: Int, value: Any?) {
                    }
                })
        mDialog!!.show()
    }


    /*--------------------------------------------------------------------------------------------/
     *                                          Clicks
     *-------------------------------------------------------------------------------------------*/

    override fun onClick(v:View?) {

        // The option buttons need confirmation while boiling and otherwise apply at once. The
        // on/off button reacts only when connected and on the cradle; otherwise the click is
        // ignored.
        if (v == view.findViewById<RelativeLayout>(R.id.mainBoilOption0Btn)) {
            if (isBoil) {
                this@MainFragment.boilingChangeBoilOptionPopup("0")
            } else {
                this@MainFragment.sendBoilOption("0")
            }
        } else if (v == view.findViewById<RelativeLayout>(R.id.mainBoilOption1Btn)) {
            if (isBoil) {
                this@MainFragment.boilingChangeBoilOptionPopup("1")
            } else {
                this@MainFragment.sendBoilOption("1")
            }
        }  else if (v == view.findViewById<Button>(R.id.mainBoilOnoffBtn) && btManager != null && btManager!!.isConntected() && isCradle) {
            if (isBoil) {
                boilOffPopup()
            } else {
                boilOnPopup()
            }
        }
    }

    /**
     * Geometry cache shared by every instance of this class, where -1 means not measured yet. It
     * outlives a single fragment, so setGuidePointLine on a new instance can use sizes measured by
     * an earlier one.
     */
    companion object {
        var verticalBarY: Float = -1f
        var barValueLayoutHeight: Int = -1
        var seekBarPaddingRight: Int = -1
        var seekBarPaddingLeft: Int = -1
        var seekbarWidth: Int = -1
        var seekbarHeight: Int = -1
        var seekbarY: Float = -1f
    }
}
