package com.evmetra.sido

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.evmetra.sido.db.BleModel
import com.evmetra.sido.db.DBManager
import com.evmetra.sido.fragment.MainFragment
import com.evmetra.sido.stubs.FakeKettle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 4 and 5: registering a kettle, and the main screen connecting to it. */
class KettleLinkTest : AppTest() {
    val kettle by lazy { FakeKettle("BONKETTLE_EC62", "E8:A0:42:25:EC:62").install() }

    @Test
    fun registeringAFoundKettleSavesItAndOpensMain() {
        kettle
        val main = main(3)
        val list = main.findViewById<ListView>(R.id.deviceRegScanListview)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.deviceRegNoRegLayout).visibility)
        run(1)
        assertEquals(1, list.adapter.count)
        assertEquals(View.GONE, main.findViewById<View>(R.id.deviceRegNoRegLayout).visibility)

        list.performItemClick(list, 0, 0)
        run(3)
        assertEquals("E8:A0:42:25:EC:62", DBManager.getInstance(app).selectDevices()[0].address)
        assertFalse(prefs().getBoolean("SP_IS_FIRST", true))
        assertTrue(shown(main) is MainFragment)
    }

    @Test
    fun mainScreenConnectsAndShowsTheKettle() {
        kettle.temperature = 63
        DBManager.getInstance(app).insertDevice(BleModel(kettle.device.address, "BONKETTLE_EC62", "", 101, 0, System.currentTimeMillis()))
        val main = main(10001)
        run(6)
        assertEquals("63", main.findViewById<TextView>(R.id.mainCurrentTempTextview).text.toString())
        assertTrue(kettle.received.containsAll(listOf("S#C", "S#B", "C#T", "S#U", "C#V")))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainCurrentTempAllLayout).visibility)
    }
}
