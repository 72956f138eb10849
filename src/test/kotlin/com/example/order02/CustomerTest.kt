/*
 * Exercises CustomerActivity under Robolectric on the seeded customers, routes and products. It
 * covers filtering the list, picking a customer to start a bill, and the receipt dialog behind
 * each row's balance button. Results are read from the shown rows, stored preferences, the
 * database and the activity started.
 */
package com.example.order02

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** CustomerActivity: routes, choosing a customer and receipts (jobs 10, 12, 13). */
@RunWith(RobolectricTestRunner::class)
class CustomerTest {

    @Before fun data() = seed()

    private fun screen() = Robolectric.buildActivity(CustomerActivity::class.java).setup().get()
    private fun customers(screen: CustomerActivity) = rows(screen.findViewById(R.id.recyclerView))
    private fun names(screen: CustomerActivity) = customers(screen).map { it.findViewById<TextView>(R.id.tvName).text.toString() }

    @Test
    fun routeStripAndSearchFilterTheCustomers() {
        val screen = screen()
        assertEquals(listOf("Anand Stores", "Bala Traders", "City Mart"), names(screen))
        // Search ignores case, so 'mart' keeps City Mart.
        screen.findViewById<EditText>(R.id.edCustomerSearch).setText("mart")
        assertEquals(listOf("City Mart"), names(screen))
        val routes = rows(screen.findViewById(R.id.recyclerViewMenu))
        assertEquals("South", routes[1].findViewById<TextView>(R.id.tvRouteName).text.toString())
        // The first route keeps only its two customers. A newly built screen keeps that route, and
        // search then narrows within it.
        routes[0].performClick()
        assertEquals(listOf("Anand Stores", "Bala Traders"), names(screen))
        val again = screen()
        assertEquals(listOf("Anand Stores", "Bala Traders"), names(again))
        again.findViewById<EditText>(R.id.edCustomerSearch).setText("bala")
        assertEquals(listOf("Bala Traders"), names(again))
    }

    @Test
    fun choosingACustomerStartsTheNextBillWithProductsReset() {
        // With bill 4 already in Salesorder the next bill number is 5. Product 101 is also given a
        // quantity, unit and rate that differ from its defaults.
        db().execSQL("INSERT INTO Salesorder (nbillno, ccustomer, nid, nqty, npartyid, cuom) VALUES (4,'City Mart','101',3,'503','Cs')")
        db().execSQL("UPDATE Product SET nqty = 3, cuom = 'Cs', npurrate = 99 WHERE nid = '101'")
        val screen = screen()
        customers(screen)[1].performClick()
        assertEquals(listOf("Bala Traders", "502", "5"), listOf("CustomerNameSelect", "CustomerNameID", "BillNo").map { prefs().getString(it, null) })
        // Choosing a customer puts product 101 back to 0, Pcs and its 120 rate, so the new bill
        // starts from defaults.
        assertEquals(listOf("0", "Pcs", "120"), query("SELECT nqty, cuom, npurrate FROM Product WHERE nid = '101'")[0])
        assertEquals(MainActivity::class.java.name, started(screen)!!.component!!.className)
    }

    @Test
    fun receiptDialogKeepsOneReceiptAPartyAndZeroRemovesIt() {
        val screen = screen()
        fun open(): Dialog {
            customers(screen)[0].findViewById<Button>(R.id.btBalance).performClick()
            return ShadowDialog.getLatestDialog() as Dialog
        }
        fun save(dialog: Dialog, amount: String) {
            dialog.findViewById<EditText>(R.id.edReceivedAmount).setText(amount)
            dialog.findViewById<Button>(R.id.btReceiptSave).performClick()
        }
        val dialog = open()
        assertEquals("Rs.1500", dialog.findViewById<TextView>(R.id.tvReceiptBalance).text.toString())
        // The type button toggles. One press before the first save stores ONLINE, and a second
        // press after reopening switches back to CASH.
        dialog.findViewById<Button>(R.id.btType).performClick()
        save(dialog, "700")
        val again = open()
        assertEquals("700", again.findViewById<EditText>(R.id.edReceivedAmount).text.toString())
        assertEquals("ONLINE", again.findViewById<Button>(R.id.btType).text.toString())
        again.findViewById<Button>(R.id.btType).performClick()
        save(again, "900")
        // Saving again for the same party replaces its row instead of adding one.
        assertEquals(listOf(listOf("Anand Stores", "501", "900", "CASH")), query("SELECT * FROM Receipt"))
        // '12.50' is stored as the number 12.5, and an empty amount deletes the party's receipt.
        save(open(), "12.50")
        assertEquals(listOf(listOf("501", "12.5")), query("SELECT npartyid, nreceived FROM Receipt"))
        save(open(), "")
        assertEquals(0, query("SELECT * FROM Receipt").size)
    }
}
