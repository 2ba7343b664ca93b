package com.evmetra.sido

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evmetra.sido.bluetooth.CBluetoothService
import com.evmetra.sido.stubs.FakeKettle
import com.evmetra.sido.stubs.FirmwareServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The part Android itself does for the app, which Robolectric leaves to its caller. */
object Host {
    /** Grants the location permission, turns Bluetooth on and serves the app's bound service. */
    fun prepare(): Application {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CBluetoothService::class.java),
                Robolectric.setupService(CBluetoothService::class.java).onBind(null))
        return app
    }

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Starts the activity that [from] asked for, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T =
            Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    /** Prints the screen shown with its visible texts and saves a screenshot under target/. */
    fun show(main: MainActivity, name: String) {
        val root = main.window.decorView
        println("Screen: " + main.supportFragmentManager.findFragmentById(R.id.fragmentContainer).javaClass.simpleName)
        println("Texts: " + texts(root))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/$name.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}

/** Starts the app as its launcher would and shows where its own routing lands. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Host.prepare()
        FakeKettle("BONKETTLE_EC62", "E8:A0:42:25:EC:62").install()
        System.setProperty("firmware.server", FirmwareServer(File("stubs/firmware/data"), 0).url)
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        Host.idle(3)
        val main = Host.follow(intro, MainActivity::class.java)
        Host.idle(1)
        Host.show(main, "start-screen")
    }
}
