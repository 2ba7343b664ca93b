/*
 * Places the app's custom views and dialogs in a plain activity and checks what they draw and how
 * they react to touches. Drawing is checked on real pixels by rendering a view into a bitmap and
 * reading colours or the first row with any visible pixel. Frames and timers run only as idle
 * advances the paused main looper, so bubble animations can be sampled at set times.
 * fillsAndBubbles is shared by both temperature bars. It checks half fill, bubbles rising, and
 * bubbles being removed.
 */
package com.evmetra.sido

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.evmetra.sido.view.CommonDialog
import com.evmetra.sido.view.CommonProgressDialog
import com.evmetra.sido.view.VerticalViewPager
import com.evmetra.sido.view.indicator.CircleIndicator
import com.evmetra.sido.view.indicator.LineIndicator
import com.github.jinatonic.confetti.view.VerticalCustomTemperatureBar
import com.github.jinatonic.confetti.view.VerticalCustomTemperatureBar2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The app's own views and dialogs, placed in a running activity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewsTest {
    init { ShadowChoreographer.setPaused(true) } // frames come as time passes, so bubbles can be watched rising
    /**
     * JUnit builds a new test instance for each test, so each test gets its own started activity.
     */
    val screen = Robolectric.buildActivity(Activity::class.java).setup()
    val activity: Activity = screen.get()

    /**
     * Advances the main looper's clock by the given time, running every task and frame due within
     * it.
     */
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Needs a laid-out view: a zero width or height makes bitmap creation fail.
     */
    fun pixels(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** The topmost row of the view's drawing with a visible pixel, -1 for none. */
    fun top(v: View) = pixels(v).let { b -> (0 until b.height).firstOrNull { y -> (0 until b.width).any { Color.alpha(b.getPixel(it, y)) > 0 } } ?: -1 }

    /**
     * Sends one gesture down the middle of the view. Each y is a fraction of the height, and
     * events are spaced 20 ms apart.
     */
    fun touch(v: View, vararg ys: Float) {
        val t = SystemClock.uptimeMillis()
        for ((i, y) in ys.withIndex())
            // The first point is a down event, the last an up event, and any in between are moves.
            // A single point yields only a down event.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, when (i) { 0 -> MotionEvent.ACTION_DOWN; ys.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE }, v.width / 2f, y * v.height, 0))
    }

    /**
     * Builds pages as plain views: red for page 0 and blue for the rest. Each page view is
     * returned as its own key, which is why identity is used to match them.
     */
    fun pages(n: Int) = object : PagerAdapter() {
        override fun getCount() = n
        override fun isViewFromObject(v: View, o: Any) = v === o
        override fun instantiateItem(c: ViewGroup, i: Int) = View(c.context).apply { setBackgroundColor(if (i == 0) Color.RED else Color.BLUE); c.addView(this) }
        override fun destroyItem(c: ViewGroup, i: Int, o: Any) = c.removeView(o as View)
    }

    /** Fills the bar half way (position 30 of 60) and lets a burst of bubbles rise out of it. */
    fun fillsAndBubbles(fill: View, bubbles: ViewGroup, position: (Int) -> Unit, burst: () -> Unit) {
        position(30)
        // Samples the centre column at one quarter and three quarters of the height. At position
        // 30 the upper sample must be transparent and the lower one drawn, so the bar fills from
        // the bottom.
        pixels(fill).let { assertEquals(listOf(true, false), listOf(it.height / 4, it.height * 3 / 4).map { y -> Color.alpha(it.getPixel(it.width / 2, y)) == 0 }) }
        burst()
        idle(100)
        // Records the bubbles' topmost drawn row 100 ms after the burst. After 500 ms more it must
        // be higher but still inside the view.
        val start = top(bubbles)
        idle(500)
        assertTrue(top(bubbles) in 0 until start)
        idle(20000)
        // After 20 seconds every bubble view must have been removed from the layout.
        assertEquals(0, bubbles.childCount)
    }

    @Test
    fun mainScreenBarFillsAndBubblesUntilCleared() {
        activity.setContentView(R.layout.fragment_main)
        idle()
        val bar = activity.findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar)
        val bubbles = bar.findViewById<ViewGroup>(R.id.barBoilAniLayout)
        fillsAndBubbles(bar.findViewById(R.id.barBackBoilImageview), bubbles, bar::setCurrentTemperaturePosition) { bar.generateOnce(3, 100L) }
        // An endless stream keeps bubbles visible after a second. Once the managers are cleared, a
        // second later nothing is drawn.
        bar.generateInfinite(1, 20)
        idle(1000)
        assertTrue(top(bubbles) >= 0)
        bar.clearConfettiManagers()
        idle(1000)
        assertEquals(-1, top(bubbles))
    }

    @Test
    fun secondBarTurnsItsSeekBarUprightAndCallsItsListeners() {
        // Given a fill image through an attribute, then placed at 92 by 300 pixels.
        val bar = VerticalCustomTemperatureBar2(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.secondBackImage, "@drawable/bar_fill").build())
        activity.setContentView(bar, ViewGroup.LayoutParams(92, 300))
        idle()
        // Window focus must come before the checks, since the seek bar reaches its upright size
        // only afterwards, with a width equal to the bar's 300-pixel height.
        screen.windowFocusChanged(true)
        idle()
        val heard = mutableListOf<String>()
        // Returns false so the seek bar still handles the touch after the listener sees it.
        bar.setSeekBarOnTouchListener { _, e -> heard += "touch ${e.action}"; false }
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) { heard += "progress ${progress > 80}" }
            override fun onStartTrackingTouch(s: SeekBar) { heard += "start" }
            override fun onStopTrackingTouch(s: SeekBar) { heard += "stop" }
        })
        assertEquals(300, bar.seekBar.width)
        touch(bar, 0.1f, 0.1f)
        // A tap near the top yields down (0), start of tracking, a progress change above 80, up
        // (1), then stop. This means the top of the bar is the high end.
        assertEquals(listOf("touch 0", "start", "progress true", "touch 1", "stop"), heard)
        fillsAndBubbles(bar.getChildAt(0), bar.getChildAt(1) as ViewGroup, bar::setCurrentTemperaturePosition) { bar.generateOnce(3, 100L) }
    }

    @Test
    fun barsMadeInCodeStartAndSkipBubblesTheyCannotDrawYet() {
        // Asks for bubbles before the bar is laid out or focused. The call must not throw.
        VerticalCustomTemperatureBar2(activity, Robolectric.buildAttributeSet().build()).generateOnce(3, 100L) // before focus
        val second = VerticalCustomTemperatureBar2(activity)
        activity.setContentView(second, ViewGroup.LayoutParams(92, 300))
        idle()
        second.onWindowFocusChanged(true)
        idle()
        assertEquals(300, second.seekBar.width)
        // A bar made without attributes has no bubble image, so no stream is created.
        assertNull(second.generateStream()) // no bubble image
        val main = VerticalCustomTemperatureBar(activity)
        activity.setContentView(main, ViewGroup.LayoutParams(92, 300))
        idle()
        main.setCurrentTemperaturePosition(30)
        assertTrue(main.findViewById<ImageView>(R.id.barBackBoilImageview).drawable != null)
        // The first bar type made in code still draws its fill, but returns null for an endless
        // stream.
        assertNull(main.generateInfinite())
    }

    @Test
    fun fillBeforeLayoutDoesNothing() {
        // Inflated with no parent and never laid out, so the bar has no size yet.
        val bar = activity.layoutInflater.inflate(R.layout.fragment_main, null).findViewById<VerticalCustomTemperatureBar>(R.id.verticalBar)
        bar.setCurrentTemperaturePosition(30)
        assertNull(bar.findViewById<ImageView>(R.id.barBackBoilImageview).drawable)
    }

    @Test
    fun verticalPagerPagesUpOnlyWithTouchOn() {
        val pager = VerticalViewPager(activity).apply { adapter = pages(2) }
        activity.setContentView(pager)
        idle()
        // Six points from 90% down to 10% of the height, a swipe upward.
        val swipeUp = floatArrayOf(0.9f, 0.8f, 0.6f, 0.4f, 0.2f, 0.1f)
        touch(pager, *swipeUp)
        assertEquals(0, pager.currentItem)
        // Only after touch is turned on does the same swipe move to page 1. The blue second page
        // then fills the centre and the first page is shifted up by a full height.
        pager.setTouchMotionEvent(true)
        touch(pager, *swipeUp)
        idle(1000)
        val shown = pixels(pager.parent as View)
        assertEquals(1, pager.currentItem)
        assertEquals(Color.BLUE, shown.getPixel(shown.width / 2, shown.height / 2))
        assertEquals(-pager.height.toFloat(), pager.getChildAt(0).translationY)
    }

    @Test
    fun indicatorsFollowTheirPager() {
        activity.setContentView(R.layout.fragment_device_detail)
        val pager = activity.findViewById<ViewPager>(R.id.deviceDetatilViewPager).apply { adapter = pages(3) }
        val circles = activity.findViewById<CircleIndicator>(R.id.deviceDetailIndicator).apply { setupWithViewPager(pager) }
        // Added next to the circle indicator with the same layout params, so both are laid out the
        // same way and tied to the same pager.
        val lines = LineIndicator(activity).apply { setupWithViewPager(pager) }
        (circles.parent as ViewGroup).addView(lines, circles.layoutParams)
        pager.currentItem = 2
        idle()
        // Samples the centre of each third, at widths 1/6, 3/6 and 5/6. With page 2 selected, only
        // the third mark is dark grey.
        for (indicator in listOf(circles, lines)) pixels(indicator).let { b ->
            assertEquals(listOf(Color.LTGRAY, Color.LTGRAY, Color.DKGRAY), (0..2).map { b.getPixel(b.width * (2 * it + 1) / 6, b.height / 2) })
        }
    }

    @Test
    fun indicatorWithNoPagesDrawsNothing() {
        for (indicator in listOf(CircleIndicator(activity), LineIndicator(activity))) {
            // With zero pages, each indicator must leave every pixel transparent.
            indicator.setupWithViewPager(ViewPager(activity).apply { adapter = pages(0) })
            activity.setContentView(indicator, ViewGroup.LayoutParams(100, 20))
            idle()
            assertEquals(-1, top(indicator))
        }
    }

    @Test
    fun dialogsShowTextsAndCallBackThenDismiss() {
        val heard = mutableListOf<String>()
        // Records which callback ran and with which key. Both buttons are expected to report key
        // 1.
        fun said(s: String) = object : CommonDialog.CommonDialogCallback { override fun OnCallback(key: Int, value: Any?) { heard += "$s $key" } }
        for (button in listOf(R.id.btnCancel, R.id.btnConfirm)) {
            val dialog = CommonDialog(activity).apply {
                setContent(R.string.popup_clear_stockholm)
                setCancelButton(R.string.popup_no, said("no"))
                setConfirmButton(R.string.popup_yes, said("yes"))
                show()
            }
            assertEquals(listOf(R.string.popup_clear_stockholm, R.string.popup_no, R.string.popup_yes).map(activity::getString),
                    listOf(R.id.content, R.id.btnCancel, R.id.btnConfirm).map { dialog.findViewById<TextView>(it).text.toString() })
            // Each loop builds a fresh dialog and presses one button, which must both call back
            // and dismiss the dialog.
            dialog.findViewById<Button>(button).performClick()
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf("no 1", "yes 1"), heard)
        val progress = CommonProgressDialog(activity).apply { show() }
        // The progress dialog's content must hold a progress bar at its top level.
        assertTrue(progress.isShowing && (progress.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) is ProgressBar)
    }

    @Test
    fun dialogWithoutCancelShowsOneButton() {
        val dialog = CommonDialog(activity).apply { setContent("x"); setConfirmButton("OK", object : CommonDialog.CommonDialogCallback {
            override fun OnCallback(key: Int, value: Any?) {} }); show() }
        // With no cancel button set, both the cancel button and its divider line are hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(R.id.btnCancel, R.id.popupCancelLine, R.id.btnConfirm).map { dialog.findViewById<View>(it).visibility })
        val plain = CommonDialog(activity).apply { setContent("y"); show() }
        // A dialog given only content still dismisses when its confirm button is pressed.
        plain.findViewById<View>(R.id.btnConfirm).performClick()
        assertFalse(plain.isShowing)
    }
}
