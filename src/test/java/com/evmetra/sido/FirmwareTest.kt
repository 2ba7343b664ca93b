/*
 * Runs the settings and firmware update screens against a local firmware server and a FakeKettle,
 * then tests the HTTP helpers alone. The app takes the server's URL from the "firmware.server"
 * system property, so a test can swap in its own HttpServer mid-run. The app's HTTP work runs on
 * real threads, so tests poll with runUntil. DFU progress is fed in as local broadcasts.
 */
package com.evmetra.sido

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evmetra.sido.bluetooth.CBluetoothManager
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.dfu.DfuService
import com.evmetra.sido.fragment.BleOnOffFragment
import com.evmetra.sido.fragment.DeviceManagerFragment
import com.evmetra.sido.fragment.FirmwareUpdateFragment
import com.evmetra.sido.fragment.MainFragment
import com.evmetra.sido.fragment.SettingFragment
import com.evmetra.sido.fragment.TermsOfServiceFragment
import com.evmetra.sido.network.HttpClientUtils
import com.evmetra.sido.network.HttpUtils
import com.evmetra.sido.network.NetworkUtils
import com.evmetra.sido.stubs.FakeKettle
import com.evmetra.sido.stubs.FirmwareServer
import com.evmetra.sido.view.CommonDialog
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import no.nordicsemi.android.dfu.DfuBaseService
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files

/** Settings, firmware update and the HTTP helpers, with the kettle and firmware server stand-ins. */
class FirmwareTest : AppTest() {
    val kettle by lazy { FakeKettle("BONKETTLE_EC62", "E8:A0:42:25:EC:62").install() }
    /**
     * The path is relative to the test's working directory. Downloads are compared against these
     * bytes.
     */
    val zip = File("stubs/firmware/data/stockholm_1.0.1.zip")
    lateinit var server: FirmwareServer
    val url get() = server.url + "/FirmWareDw.php?Status=open&FileName="

    @Before
    fun serve() = serve(zip.parentFile)

    fun serve(folder: File) {
        server = FirmwareServer(folder, 0)
        System.setProperty("firmware.server", server.url)
        // newFirmwareVersion is static and survives from test to test. Clearing it lets settings()
        // wait for this run's own fetch.
        SettingFragment.newFirmwareVersion = ""
    }

    @After
    fun stop() = server.stop()

    /** The settings screen, opened from the main screen connected to the kettle. */
    fun settings(): MainActivity {
        DBManager.getInstance(app).insertDevice(BleModel(kettle.device.address, "BONKETTLE_EC62", "", 101, 0, 0))
        val main = main(10001)
        // Six seconds let the main screen connect to the saved kettle before settings opens.
        run(6)
        click(main, R.id.topbarSettingBtn)
        runUntil { SettingFragment.newFirmwareVersion != "" }
        return main
    }

    /** Runs the app until [done]: its HTTP work runs on real threads. */
    fun runUntil(done: () -> Boolean) {
        // Each round is one run(1), about 200 ms of sleep plus idling, for up to 30 rounds. It
        // stops early once done and never fails by itself; the asserts after it do that.
        for (i in 0 until 30) if (!done()) run(1)
    }

    /** A server of the test's own on 127.0.0.1, answering every request with [answer]. */
    fun own(answer: (HttpExchange) -> Unit) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Port 0 lets the system pick a free port, which callers read back through address.port.
        createContext("/") { answer(it); it.close() }
        start()
    }

    fun popup() = (ShadowDialog.getLatestDialog() as CommonDialog).also { assertTrue(it.isShowing) }

    /**
     * Sends what the DFU service would broadcast, for the address the update gives DFU: the
     * kettle's address with its last byte plus one.
     */
    fun dfu(progress: Int) = LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS)
            .putExtra(DfuBaseService.EXTRA_DATA, progress).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "E8:A0:42:25:EC:63")).also { Host.idle() }

    @Test
    fun settingsShowVersionsOfferTheNewerFirmwareAndOpenTheirRows() {
        val main = settings()
        // The app reports v0.9.1 and the kettle v1.0.0 while the server offers 1.0.1, so the
        // button shows. The notice switch starts on, and one click stores false.
        assertEquals("v0.9.1", main.findViewById<TextView>(R.id.settingAppVerTextview).text)
        assertEquals("v1.0.0", main.findViewById<TextView>(R.id.settingFirmwareVerTextview).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.settingFirmwareUpdateButtion).visibility)
        click(main, R.id.settingNoticeSwitch)
        assertFalse(prefs().getBoolean("SP_SETTING_NOTICE", true))
        click(main, R.id.settingDeviceManagerLayout)
        assertTrue(shown(main) is DeviceManagerFragment)
        main.onBackPressed()
        Host.idle()
        click(main, R.id.settingTermsServiceLayout)
        assertTrue(shown(main) is TermsOfServiceFragment)
    }

    @Test
    fun updateButtonStaysHiddenUntilTheKettlesVersionIsOlder() {
        // With the kettle already on 1.0.1, the button stays hidden. A pushed "C#V1.0.0" changes
        // the version, and the button appears without reopening the screen.
        kettle.version = "1.0.1"
        val main = settings()
        val button = main.findViewById<View>(R.id.settingFirmwareUpdateButtion)
        assertEquals(View.GONE, button.visibility)
        kettle.push("C#V1.0.0")
        Host.idle()
        assertEquals(View.VISIBLE, button.visibility)
    }

    @Test
    fun updateDownloadsSetsUpdateModeAndHandsTheZipToDfu() {
        val main = settings()
        click(main, R.id.settingFirmwareUpdateButtion)
        val bar = main.findViewById<ProgressBar>(R.id.firmwareUpdateProgressbar)
        // The zip is saved under filesDir by its own name with the served bytes. "U#D" goes to the
        // kettle exactly once, and the connection is dropped before DFU starts.
        runUntil { shadowOf(app).allStartedServices.lastOrNull()?.component?.className == DfuService::class.java.name }
        val saved = File(app.filesDir, zip.name)
        assertArrayEquals(zip.readBytes(), saved.readBytes())
        assertEquals(listOf("U#D"), kettle.received.filter { it == "U#D" })
        assertNull(CBluetoothManager.getInstance(app).currentConnectedDevice)
        main.onBackPressed()
        assertTrue(shown(main) is FirmwareUpdateFragment)
        val start = shadowOf(app).allStartedServices.last()
        assertEquals("E8:A0:42:25:EC:63", start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals(saved.path, start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH))
        dfu(DfuBaseService.PROGRESS_STARTING)
        dfu(50)
        // The bar does not show DFU's percent directly: 50 reads as 65, and only completion brings
        // 100. Confirming the final popup returns to the main screen.
        assertEquals(65, bar.progress)
        dfu(DfuBaseService.PROGRESS_COMPLETED)
        run(1)
        assertEquals(100, bar.progress)
        popup().confirmBtn.performClick()
        Host.idle()
        assertTrue(shown(main) is MainFragment)
    }

    @Test
    fun missingZipGivesTheRetryPopupAndGoesNoFurther() {
        stop()
        // This folder offers 2.0.0 but holds no zip, so the download fails. After cancel, nine
        // seconds pass with settings still shown and "U#D" never sent.
        serve(Files.createTempDirectory("fw").toFile().also { File(it, "versionname.txt").writeText("2.0.0\n") })
        val main = settings()
        click(main, R.id.settingFirmwareUpdateButtion)
        runUntil { ShadowDialog.getLatestDialog() is CommonDialog }
        assertEquals(app.getString(R.string.popup_retry), popup().confirmBtn.text)
        popup().cancelBtn.performClick()
        run(9)
        assertTrue(shown(main) is SettingFragment)
        assertFalse("U#D" in kettle.received)
    }

    @Test
    fun downloadCutShortLeavesNoZipToRetryWith() {
        val main = settings()
        // POST answers the version with a six-byte body. GET starts a chunked body (length 0),
        // sends 1000 bytes of the zip, then throws, so the reply breaks off mid-file and no
        // partial file may remain.
        val cut = own { if (it.requestMethod == "POST") it.sendResponseHeaders(200, 6).also { _ -> it.responseBody.write("1.0.1\n".toByteArray()) }
            else it.sendResponseHeaders(200, 0).also { _ -> it.responseBody.write(zip.readBytes(), 0, 1000); it.responseBody.flush(); throw IOException("cut") } }
        System.setProperty("firmware.server", "http://127.0.0.1:${cut.address.port}")
        click(main, R.id.settingFirmwareUpdateButtion)
        runUntil { ShadowDialog.getLatestDialog() is CommonDialog }
        cut.stop(0)
        assertEquals(app.getString(R.string.popup_retry), popup().confirmBtn.text)
        assertFalse(File(app.filesDir, zip.name).exists())
    }

    @Test
    fun updateModeRefusedGivesItsPopupWhoseRetryAsksAgain() {
        // The kettle answers "U#D0", which brings a popup. Confirming it sends "U#D" a second time
        // and shows the popup again.
        kettle.updateAnswer = "U#D0"
        val main = settings()
        click(main, R.id.settingFirmwareUpdateButtion)
        runUntil { ShadowDialog.getLatestDialog() is CommonDialog }
        popup().confirmBtn.performClick()
        Host.idle()
        assertEquals(2, kettle.received.count { it == "U#D" })
        popup()
    }

    @Test
    fun dfuAddressIsTheKettlesWithItsLastBytePlusOne() {
        val update = shown(main(10401)) as FirmwareUpdateFragment
        SettingFragment.newFirmwareVersion = "1.0.1"
        zip.copyTo(File(app.filesDir, zip.name))
        fun started() = shadowOf(app).allStartedServices.last().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)
        update.address = "E8:A0:42:25:EC:09"
        update.dfuUpdateFile()
        // 09 becomes 0A, and FF wraps to 00 without carrying into the byte before it. The repeated
        // call gives 0A again, so the increment is taken from address each time and never adds up.
        assertEquals("E8:A0:42:25:EC:0A", started())
        update.dfuUpdateFile() // a retry reaching the DFU step again
        assertEquals("E8:A0:42:25:EC:0A", started())
        update.address = "E8:A0:42:25:EC:FF"
        update.dfuUpdateFile()
        assertEquals("E8:A0:42:25:EC:00", started())
    }

    @Test
    fun leavingTheUpdateMidwayDropsItsPendingSteps() {
        val main = settings()
        click(main, R.id.settingFirmwareUpdateButtion)
        runUntil { shadowOf(app).allStartedServices.lastOrNull()?.component?.className == DfuService::class.java.name }
        bluetoothOff(main)
        // Eleven seconds let any timed steps of the abandoned update fire. Yet the Bluetooth
        // screen stays and no popup is up.
        run(11)
        assertTrue(shown(main) is BleOnOffFragment)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun httpHelpersAnswerPostsDownloadAndTellTheNetwork() {
        val http = HttpClientUtils()
        // All three sendPost forms return the body as text, newline included. The zip fetched by
        // sendGet starts with the zip signature "PK".
        assertEquals("1.0.1\n", http.sendPost(url + "versionname.txt", ""))
        assertEquals("1.0.1\n", http.sendPost(url + "versionname.txt", JSONObject()))
        assertEquals("1.0.1\n", http.sendPost(url + "versionname.txt", arrayListOf(BasicNameValuePair("a", "b")), JSONObject()))
        assertTrue(http.sendGet(url + zip.name)!!.startsWith("PK"))
        val progress = mutableListOf<List<Int>>()
        // The last handler message carries UPDATE_DOWNLOAD_PROGRESS with both arguments equal to
        // the zip's length. The file lands in external storage under the given name.
        assertTrue(HttpUtils.httpDownload(Handler(Looper.getMainLooper()) { progress += listOf(it.what, it.arg1, it.arg2); true }, url + zip.name, "fw.zip"))
        Host.idle()
        assertEquals(listOf(HttpUtils.UPDATE_DOWNLOAD_PROGRESS, zip.length().toInt(), zip.length().toInt()), progress.last())
        assertArrayEquals(zip.readBytes(), File(Environment.getExternalStorageDirectory(), "fw.zip").readBytes())
        assertEquals(NetworkUtils.NETWORK_TYPE_MOBILE, NetworkUtils.getConnectedNetworkType(app))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        assertFalse(NetworkUtils.NetworkMobileMode(app))

        var heard = ""
        // -1 sends no body. The echo shows that sendPost appends the parameters to the URL's own
        // query with "&" and sends the JSON as an application/json body.
        val echo = own { heard = "${it.requestURI.rawQuery} ${it.requestHeaders.getFirst("Content-Type")} ${it.requestBody.reader().readText()}"; it.sendResponseHeaders(200, -1) }
        http.sendPost("http://127.0.0.1:${echo.address.port}/x?s=1", arrayListOf(BasicNameValuePair("a", "b")), JSONObject().put("k", 1))
        echo.stop(0)
        assertEquals("s=1&a=b application/json {\"k\":1}", heard)
    }

    @Test
    fun answersOtherThan200GiveNull() {
        val http = HttpClientUtils()
        // GET and PUT on the version file, and a POST for a zip the server does not hold, all
        // return null.
        assertNull(http.sendGet(url + "versionname.txt"))
        assertNull(http.sendPut(url + "versionname.txt", "{}"))
        assertNull(http.sendPost(url + "stockholm_9.zip", ""))
    }
}
