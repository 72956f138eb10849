/*
 * Drives MainActivity, the order entry screen, under Robolectric with seeded products and usually
 * one chosen customer. Tests click product rows, type into their quantity fields and use the
 * free-goods dialog. They then check the Salesorder, Freeorder, Product and Customer tables, the
 * summary button's total and the activity started. Quantity edits write straight to the open bill,
 * so each assertion reads the database right after the click.
 */
package com.example.order02

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity: browsing, quantities, free goods, calls and its buttons (jobs 5-9). */
@RunWith(RobolectricTestRunner::class)
class OrderEntryTest {

    @Before fun data() = seed()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun products(main: MainActivity) = rows(main.findViewById(R.id.recyclerView))
    private fun names(main: MainActivity) = products(main).map { it.findViewById<TextView>(R.id.tvName).text.toString() }
    private fun summary(main: MainActivity) = main.findViewById<Button>(R.id.btSummary).text.toString()
    /**
     * Lets a row view click one of its children by id, as with the +, -, unit and free buttons.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun companyStripAndSearchFilterTheProducts() {
        val main = main()
        assertEquals(listOf("Biscuits", "Cola", "Rusk"), names(main))
        // Choosing the second company leaves only Cola, and a new MainActivity keeps that choice.
        rows(main.findViewById(R.id.recyclerViewMenu))[1].performClick()
        assertEquals(listOf("Cola"), names(main))
        assertEquals(listOf("Cola"), names(main()))
        // 'rus' shows Rusk although the company filter had left only Cola, so the search matches
        // across all products and ignores case.
        main.findViewById<EditText>(R.id.edProductSearch).setText("rus")
        assertEquals(listOf("Rusk"), names(main))
    }

    @Test
    fun quantitiesWriteTheBillAndTheSummaryTotal() {
        chooseCustomer()
        val main = main()
        assertEquals("Rs.0", summary(main))
        val biscuits = products(main)[0]
        // The first + writes one row for bill 1 and party 501 at 1 Pcs with rate 120. The summary
        // reads Rs.10, so the rate is per case and one piece comes to 10.
        biscuits.click(R.id.btAdd)
        assertEquals(listOf(listOf("1", "501", "101", "1", "Pcs", "120")), query("SELECT nbillno, npartyid, nid, nqty, cuom, npurrate FROM Salesorder"))
        assertEquals("Rs.10", summary(main))
        biscuits.findViewById<EditText>(R.id.edQty).setText("6")
        // A typed 6 followed by - leaves 5. The total 50 is also written to the customer's camount
        // as 'Rs.50'.
        biscuits.click(R.id.btLess)
        assertEquals(listOf(listOf("5", "Pcs")), query("SELECT nqty, cuom FROM Salesorder"))
        assertEquals("Rs.50", summary(main))
        assertEquals("Rs.50", query("SELECT camount FROM Customer WHERE npartyid = '501'")[0][0])
        // Clicking the unit switches the line to Cs, so 2 cases at 120 give Rs.240.
        biscuits.click(R.id.tvUOM)
        biscuits.findViewById<EditText>(R.id.edQty).setText("2")
        assertEquals(listOf(listOf("2", "Cs")), query("SELECT nqty, cuom FROM Salesorder"))
        assertEquals("Rs.240", summary(main))
        // An empty field counts as 0, and - from 0 deletes the line instead of going negative.
        biscuits.findViewById<EditText>(R.id.edQty).setText("")
        biscuits.click(R.id.btLess)
        assertEquals(0, query("SELECT * FROM Salesorder").size)
        assertEquals("Rs.0", summary(main))
    }

    @Test
    fun typingAQuantityDigitByDigitReportsEachEditOnce() {
        chooseCustomer()
        val main = main()
        var calls = 0
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // A one-product adapter replaces the list. Its listener delegates to main through 'by',
        // and onQtyClick only counts the call before forwarding it.
        list.adapter = ProductAdapter(arrayListOf(Product("Alpha", "Biscuits", "Pcs", "101", "12", "1", "", "1", 0.0, "")),
            object : ProductAdapter.OnQtyClickListener by main {
                override fun onQtyClick(name: ArrayList<Product>, position: Int) { calls++; main.onQtyClick(name, position) }
            }, "NO", "NO", "NO")
        val qty = rows(list)[0].findViewById<EditText>(R.id.edQty)
        // Each appended digit must report exactly once. The field ends at 125, written in Pcs.
        for (digit in listOf("1", "2", "5")) {
            calls = 0
            qty.append(digit)
            assertEquals(1, calls)
        }
        assertEquals(listOf(listOf("125", "Pcs")), query("SELECT nqty, cuom FROM Salesorder"))
    }

    @Test
    fun freeDialogSavesTheFreeLineAndRateAndEmptyFieldsRemoveIt() {
        chooseCustomer()
        val main = main()
        products(main)[1].click(R.id.btFreeClick)
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("Cola", dialog.findViewById<TextView>(R.id.tvFreeProduct).text.toString())
        // The dialog opens with the product's current rate, 480.
        assertEquals("480", dialog.findViewById<EditText>(R.id.edSalRate).text.toString())
        dialog.findViewById<EditText>(R.id.edSalRate).setText("450")
        dialog.findViewById<EditText>(R.id.edFreeQty).setText("2")
        // btMainFree switches the line's kind to MAIN before saving.
        dialog.findViewById<Button>(R.id.btMainFree).performClick()
        dialog.findViewById<Button>(R.id.btFreeSave).performClick()
        // An empty discount is stored as 0, and the edited rate 450 is also written back to
        // Product.
        assertEquals(listOf(listOf("1", "201", "2", "501", "MAIN", "0")), query("SELECT nbillno, nid, nqty, npartyid, cfree, ndiscper FROM Freeorder"))
        assertEquals("450", query("SELECT npurrate FROM Product WHERE nid = '201'")[0][0])

        products(main)[1].click(R.id.btFreeClick)
        val again = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("MAIN", again.findViewById<Button>(R.id.btMainFree).text.toString())
        // Clearing rate, free quantity and discount and then saving deletes the Freeorder row.
        for (id in listOf(R.id.edSalRate, R.id.edFreeQty, R.id.edDiscPer)) again.findViewById<EditText>(id).setText("")
        again.findViewById<Button>(R.id.btFreeSave).performClick()
        assertEquals(0, query("SELECT * FROM Freeorder").size)
    }

    @Test
    fun freeWithoutCustomerOpensTheCustomerList() {
        val main = main()
        // No customer is chosen in this test, so the free button opens the customer list.
        products(main)[0].click(R.id.btFreeClick)
        assertEquals(CustomerActivity::class.java.name, started(main)!!.component!!.className)
    }

    @Test
    fun refreshInCallModeDialsTheCustomersFirstTenDigits() {
        chooseCustomer()
        val main = main()
        val refresh = main.findViewById<Button>(R.id.btRefresh)
        // With a customer chosen, the refresh button reads 'C' and dials instead of refreshing.
        assertEquals("C", refresh.text.toString())
        refresh.performClick()
        val dial = started(main)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent carries tel: followed by ten digits.
        assertEquals("tel:9845001234", dial.data.toString())

        chooseCustomer("Bala Traders", "502")
        val short = main()
        // Nothing is started for Bala Traders. For a party with no customer row, the screen also
        // toasts 'No Phone Number'.
        short.findViewById<Button>(R.id.btRefresh).performClick()
        assertNull(started(short))

        chooseCustomer("Deleted Party", "999")
        val missing = main()
        missing.findViewById<Button>(R.id.btRefresh).performClick()
        assertNull(started(missing))
        assertEquals("No Phone Number", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun summaryAndCustomerButtonsOpenTheirScreens() {
        val main = main()
        // The summary button opens the bill summary, and the customer name button opens the
        // customer list.
        main.findViewById<Button>(R.id.btSummary).performClick()
        assertEquals(TempViewActivity::class.java.name, started(main)!!.component!!.className)
        main.findViewById<Button>(R.id.tvCustomerName).performClick()
        assertEquals(CustomerActivity::class.java.name, started(main)!!.component!!.className)
    }
}
