/*
 * Runs the bill summary and sales report screens under Robolectric on seeded local data, with one
 * chosen customer and two bills written straight into Salesorder. Each test builds a fresh
 * activity and clicks its views. It then checks the database through query, the stored
 * preferences, the text shown and the activity started next. Bill 1 holds two lines for Anand
 * Stores and bill 2 one line for City Mart, and the report tests rest on their totals, 660 and
 * 960.
 */
package com.example.order02

import android.app.Dialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.order02.stubs.AgencyServer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** TempViewActivity and SalesReportActivity on local data (jobs 14, 17-19, 21, 23). */
@RunWith(RobolectricTestRunner::class)
class BillAndReportTest {

    @Before
    fun data() {
        seed()
        chooseCustomer()
        // Quantities are doubles and npurrate is per unit of the row's cuom. Bill 1 therefore
        // mixes a line in Pcs with a line in Cs, and the summary has to price both.
        db().execSQL("INSERT INTO Salesorder (nbillno, ccustomer, nid, nqty, npurrate, npartyid, cuom, nonline) VALUES " +
            "(1,'Anand Stores','101',6.0,120,'501','Pcs','P'), (1,'Anand Stores','102',2.0,300,'501','Cs','P'), (2,'City Mart','201',48.0,480,'503','Pcs','P')")
    }

    /**
     * setup() takes the activity through create, start and resume, so its lists and totals are
     * already drawn when a test reads them.
     */
    private fun temp() = Robolectric.buildActivity(TempViewActivity::class.java).setup().get()
    private fun report() = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
    private fun text(view: android.view.View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun billSummaryListsTheLinesAndPlusUpdatesLineAndTotal() {
        val temp = temp()
        assertEquals("Anand Stores", text(temp.window.decorView, R.id.txtTVCustomerName))
        // 660 is 600 for two Rusk cases at 300 plus 60 for six Biscuits pieces. The + click below
        // raises the total by 10, which shows one piece is worth 10.
        assertEquals("Rs.660", text(temp.window.decorView, R.id.tvTotalAmount))
        val lines = rows(temp.findViewById(R.id.recyclerView))
        assertEquals(listOf("Biscuits", "Rusk"), lines.map { text(it, R.id.tvName) })
        lines[0].findViewById<Button>(R.id.btAdd).performClick()
        // The + click writes straight through to Salesorder, so 6 becomes 7, and the total becomes
        // 660 + 10 = 670.
        assertEquals("7", query("SELECT nqty FROM Salesorder WHERE nbillno = 1 AND nid = '101'")[0][0])
        assertEquals("Rs.670", text(temp.window.decorView, R.id.tvTotalAmount))
        // Rows are fetched again before each click because the list is redrawn. Two - clicks take
        // Rusk from 2 Cs to 0, which removes its line and leaves 70.
        repeat(2) { rows(temp.findViewById(R.id.recyclerView))[1].findViewById<Button>(R.id.btLess).performClick() }
        assertEquals("Rs.70", text(temp.window.decorView, R.id.tvTotalAmount))
        assertEquals(listOf("Biscuits"), rows(temp.findViewById(R.id.recyclerView)).map { text(it, R.id.tvName) })
    }

    @Test
    fun deleteSalesAfterYesClearsEveryBill() {
        db().execSQL("INSERT INTO Freeorder (nbillno, nid, nqty, cfree) VALUES (1,'201',2,'FREE')")
        db().execSQL("UPDATE Product SET nqty = 6")
        val temp = temp()
        temp.findViewById<Button>(R.id.btDeleteSales).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Deleting empties Salesorder and Freeorder, zeroes every Product nqty, and then returns
        // to LoginActivity.
        assertEquals(listOf(listOf("0", "0", "0")), query("SELECT (SELECT COUNT(*) FROM Salesorder), (SELECT COUNT(*) FROM Freeorder), (SELECT SUM(nqty) FROM Product)"))
        assertEquals(LoginActivity::class.java.name, started(temp)!!.component!!.className)
    }

    @Test
    fun reportAndCornerButtonsOpenTheirScreens() {
        val temp = temp()
        temp.findViewById<Button>(R.id.btReport).performClick()
        assertEquals(SalesReportActivity::class.java.name, started(temp)!!.component!!.className)
        // The corner button replaces the stored customer name with the literal 'Customer' before
        // it opens CustomerActivity.
        temp.findViewById<FloatingActionButton>(R.id.fabTempView).performClick()
        assertEquals(CustomerActivity::class.java.name, started(temp)!!.component!!.className)
        assertEquals("Customer", prefs().getString("CustomerNameSelect", null))

        // chooseCustomer is needed again because the button above overwrote the stored customer.
        chooseCustomer()
        val report = report()
        report.findViewById<FloatingActionButton>(R.id.fabSalesReport).performClick()
        assertEquals(CustomerActivity::class.java.name, started(report)!!.component!!.className)
        // On the report screen the corner button also sets CustomerNameID to 'ID'.
        assertEquals(listOf("Customer", "ID"), listOf("CustomerNameSelect", "CustomerNameID").map { prefs().getString(it, null) })
    }

    @Test
    fun offlineSalesListOneRowABillAndARowReopensIt() {
        db().execSQL("INSERT INTO Salesorder (nbillno, ccustomer, nid, nqty, npurrate, npartyid, cuom, nonline) VALUES (3,'Bala Traders','999',1.0,50,'502','Pcs','P')")
        val report = report()
        // Bill 3 is counted, but its only line, nid 999, matches none of the listed products and
        // adds nothing. The amount is 660 + 960 + 0 = 1620.
        assertEquals("Bills : 3", text(report.window.decorView, R.id.tvBills))
        assertEquals("Amount : 1620", text(report.window.decorView, R.id.tvTotal))
        val bills = rows(report.findViewById(R.id.recycler))
        assertEquals(listOf("1 Anand Stores 660", "2 City Mart 960", "3 Bala Traders 0"),
            bills.map { "${text(it, R.id.tvSRCVbillno)} ${text(it, R.id.textviewname)} ${text(it, R.id.textviewamount)}" })
        // Clicking a bill stores its customer, party id and bill number as strings and opens
        // MainActivity on that bill.
        bills[1].performClick()
        assertEquals(listOf("City Mart", "503", "2"), listOf("CustomerNameSelect", "CustomerNameID", "BillNo").map { prefs().getString(it, null) })
        assertEquals(MainActivity::class.java.name, started(report)!!.component!!.className)
        // The new MainActivity reads bill 2 back: Cola shows the inserted 48.0 and the summary
        // shows 960.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cola = rows(main.findViewById(R.id.recyclerView)).first { text(it, R.id.tvName) == "Cola" }
        assertEquals("48.0", text(cola, R.id.edQty))
        assertEquals("Rs.960", main.findViewById<Button>(R.id.btSummary).text.toString())
        // Reopening bill 3 gives Rs.0 on both the order screen and the bill summary, since its
        // line prices at nothing.
        bills[2].performClick()
        assertEquals("Rs.0", Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<Button>(R.id.btSummary).text.toString())
        assertEquals("Rs.0", text(temp().window.decorView, R.id.tvTotalAmount))
    }

    @Test
    fun offlineReceiptsTotalCashAndOtherAndARowChangesTheAmount() {
        // Receipts with ctype CASH go to the first figure and every other type to the second,
        // giving 700 / 250.
        db().execSQL("INSERT INTO Receipt (ccustomer, npartyid, nreceived, ctype) VALUES ('Anand Stores','501',700,'CASH'), ('City Mart','503',250,'ONLINE')")
        val report = report()
        report.findViewById<Button>(R.id.btROffline).performClick()
        assertEquals("Amount : 700 / 250", text(report.window.decorView, R.id.tvTotal))
        rows(report.findViewById(R.id.recycler))[1].performClick()
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("250", dialog.findViewById<EditText>(R.id.edReceivedAmount).text.toString())
        dialog.findViewById<EditText>(R.id.edReceivedAmount).setText("300")
        // Saving from the row's dialog rewrites that party's amount in place, so there are still
        // two rows, with 503 now at 300.
        dialog.findViewById<Button>(R.id.btReceiptSave).performClick()
        assertEquals(listOf(listOf("501", "700"), listOf("503", "300")), query("SELECT npartyid, nreceived FROM Receipt ORDER BY npartyid"))
        // The edited row has no type: it is listed under "other" and uploaded as "null".
        report.findViewById<Button>(R.id.btROffline).performClick()
        assertEquals("Amount : 700 / 300", text(report.window.decorView, R.id.tvTotal))
        assertEquals(2, rows(report.findViewById(R.id.recycler)).size)
        // use{} closes the server even when an assertion fails. online() comes before the click so
        // that the upload is attempted.
        AgencyServer().use { server ->
            online()
            report.findViewById<Button>(R.id.btReceiptUpload).performClick()
            // The upload finishes after the click returns, so the test waits until the server
            // holds receipts under the SerialNo key.
            await { server.receipts["SerialNo"] != null }
            assertEquals(listOf("501:700:CASH", "503:300:null"), server.receipts["SerialNo"]!!.map { "${it.id}:${it.amount}:${it.type}" })
        }
    }
}
