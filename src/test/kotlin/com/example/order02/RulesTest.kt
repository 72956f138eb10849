/*
 * Checks rules that the screen tests rely on but never exercise. These are when NetCheck counts a
 * network, how product cards show stock and hidden columns, what bill number 0 does, and where
 * DeviceInfo takes the serial number from.
 */
package com.example.order02

import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The rules and error paths the jobs rest on that no job test takes. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Builds a NetworkInfo of a given type and connected state. The type name is set by reflection
     * because newInstance takes no name.
     */
    private fun network(type: Int, name: String, connected: Boolean): NetworkInfo =
        ShadowNetworkInfo.newInstance(if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            type, 0, true, if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
            .also { ReflectionHelpers.setField(it, "mTypeName", name) }

    @Test
    fun onlyAConnectedWifiOrMobileEntryCountsAsNetwork() {
        assertFalse(NetCheck.haveNetwork(arrayOf()))
        // A connected Ethernet entry and a disconnected Wi-Fi entry do not count. A connected
        // entry named 'mobile', in lower case, does.
        assertFalse(NetCheck.haveNetwork(arrayOf(network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", true), network(ConnectivityManager.TYPE_WIFI, "WIFI", false))))
        assertTrue(NetCheck.haveNetwork(arrayOf(network(ConnectivityManager.TYPE_WIFI, "WIFI", false), network(ConnectivityManager.TYPE_MOBILE, "mobile", true))))

        // With no network, the refresh button shows a toast and changes its label to 'D'.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btRefresh).performClick()
        assertEquals("No Internet.", ShadowToast.getTextOfLatestToast())
        assertEquals("D", main.findViewById<Button>(R.id.btRefresh).text.toString())
    }

    @Test
    fun productCardShowsStockInItsUnitAndWhitensUnchosenColumns() {
        seed()
        // Stock is 30 for 101, 25 for 102 and 0 for the rest.
        db().execSQL("UPDATE Product SET nstock = CASE nid WHEN '101' THEN 30 WHEN '102' THEN 25 ELSE 0 END")
        prefs().edit().putString("ShowStock", "YES").putString("ShowRate", "NO").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cards = rows(main.findViewById(R.id.recyclerView))
        fun stock(i: Int) = cards[i].findViewById<TextView>(R.id.tvStock).text.toString()
        // Zero stock shows an empty label. Biscuits' 30 shows as 'Pcs. 30' and, after the unit
        // click, as 'Cs. 2.5', which is 12 a case. Rusk's 25 shows as 'Cs. 2.5'.
        assertEquals(listOf("Pcs. 30", "", "Cs. 2.5"), (0..2).map { stock(it) })
        // With ShowRate NO the rate column is painted white, while the shown stock column is not.
        assertEquals(Color.WHITE, cards[0].findViewById<TextView>(R.id.tvRsPerUnit).currentTextColor)
        assertNotEquals(Color.WHITE, cards[0].findViewById<TextView>(R.id.tvStock).currentTextColor)
        cards[0].findViewById<TextView>(R.id.tvUOM).performClick()
        assertEquals("Cs. 2.5", stock(0))
    }

    @Test
    fun withoutAnOpenBillQuantitiesAreNotWrittenAndFreeAsksForACustomer() {
        seed()
        // Bill number '0' means no bill is open.
        chooseCustomer(bill = "0")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = rows(main.findViewById(R.id.recyclerView))[0]
        card.findViewById<Button>(R.id.btAdd).performClick()
        assertEquals(0, query("SELECT * FROM Salesorder").size)
        card.findViewById<Button>(R.id.btFreeClick).performClick()
        assertEquals(CustomerActivity::class.java.name, started(main)!!.component!!.className)
    }

    @Test
    fun deviceSerialComesFromTheFirstSetPropertyOrTheIncrementalBuild() {
        // With no property set, the serial is 'IN' plus the incremental build. Once
        // ril.serialnumber is set, its value is returned as it is.
        assertEquals("IN" + Build.VERSION.INCREMENTAL, DeviceInfo.getSerialNumber())
        ShadowSystemProperties.override("ril.serialnumber", "R58M12345")
        assertEquals("R58M12345", DeviceInfo.getSerialNumber())
    }
}
