/*
 * Drives the app's screens under Robolectric against a local AgencyServer and checks two things
 * for each network job: what the job posts, and what it leaves in the app's SQLite tables and
 * preferences. Each test builds activities and clicks their buttons. It then calls await, which
 * idles the main looper until the server's request log, its bills or receipts, or the database
 * show that the job has ended, because Volley replies arrive asynchronously. Failure paths are
 * forced by pointing an activity's URL field at a path that answers with a non-array or with 404,
 * or by closing the server. Those cases only require that the screen settles or that existing rows
 * survive.
 */
package com.example.order02

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.order02.stubs.AgencyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs that post to the agency server, run from their screens against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private lateinit var server: AgencyServer

    /**
     * A new server per test keeps its request log, bills and receipts from carrying over between
     * tests. online() registers a connected network so that the app's connectivity check lets jobs
     * post at all.
     */
    @Before fun start() { server = AgencyServer(); online() }
    /**
     * Closing frees the fixed port (http.proxyPort, or 18089 by default) so that the next test's
     * server can bind it again.
     */
    @After fun stop() = server.close()

    /** A stand-in path whose reply is a JSON object, not the array the lists expect. */
    private val NOT_AN_ARRAY = "https://orders-api.example/PHP/loginphp/Validatedevices2.php"

    /**
     * Returns the form fields of the latest request whose path ends with the suffix, or null if
     * none has arrived yet. Matching the suffix lets callers pass only the script name while the
     * log holds full paths such as /PHP/loginphp/Validatedevices2.php.
     */
    private fun posted(path: String) = server.requests.lastOrNull { it.first.endsWith(path) }?.second

    @Test
    fun activationPostsTheCodeAndTheRefusalLeavesTheDeviceUnsigned() {
        // Building LoginActivity shows the activation dialog at once, so it is read as the latest
        // AlertDialog and its EditText gets the code.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("4321")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The post runs on Volley, so the fields can only be read once await has seen the request
        // land.
        await { posted("Validatedevices2.php") != null }
        val params = posted("Validatedevices2.php")!!
        assertEquals("4321", params["otp"])
        // The serial number sent must be the device's own and must not be empty, and a timestamp
        // must go with it.
        assertEquals(DeviceInfo.getSerialNumber(), params["serialno"])
        assertTrue(params["serialno"]!!.isNotEmpty() && params["sqldatetime"]!!.isNotEmpty())
        // The server answers success "0", so no device name is stored.
        assertNull(prefs().getString("SignedInDeviceName", null))
        // Because the device stays unsigned, a fresh LoginActivity must raise a new activation
        // dialog rather than reuse the old one.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== dialog)
    }

    @Test
    fun downloadFillsTheTablesAndTheNextTapListsThem() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val refresh = main.findViewById<Button>(R.id.btRefresh)
        // The first tap starts the download, and the button label switching to "R" marks that
        // state.
        refresh.performClick()
        assertEquals("R", refresh.text.toString())
        // Waits until all four tables have rows, then for all four script requests. This ensures
        // no late reply can change the counts checked next.
        await { listOf("CompanyName", "Product", "Customer", "Route").all { query("SELECT COUNT(*) FROM $it")[0][0] != "0" } }
        await { server.requests.size == 4 }
        // The counts are those of the downloaded data: 2 companies, 4 products, 3 customers and 2
        // routes.
        assertEquals(listOf("2", "4", "3", "2"), listOf("CompanyName", "Product", "Customer", "Route").map { query("SELECT COUNT(*) FROM $it")[0][0] })
        // ccompanyid holds the company's name, not a number, and the stock for product 201 comes
        // through as "96".
        assertEquals(listOf("Cola 500ml", "Beta Drinks", "Pcs", "480", "24", "96"), query("SELECT cname, ccompanyid, cduom, npurrate, nperunit, nstock FROM Product WHERE nid = '201'")[0])
        assertEquals(listOf("City Mart", "South", "9900112233"), query("SELECT cname, cgroupid, cphone FROM Customer WHERE npartyid = '503'")[0])
        // The second tap, made with the tables full, lists them from the database without a
        // request, and the label becomes "D".
        refresh.performClick()
        assertEquals("D", refresh.text.toString())
        assertEquals(2, rows(main.findViewById<RecyclerView>(R.id.recyclerViewMenu)).size)
        assertEquals(4, rows(main.findViewById<RecyclerView>(R.id.recyclerView)).size)

        // With the server gone, the next tap's request fails. It must still hide the progress bar
        // and must leave every downloaded row in place.
        server.close()
        refresh.performClick()
        await { main.findViewById<ProgressBar>(R.id.prograss).visibility == View.GONE }
        assertEquals(listOf("2", "4", "3", "2"), listOf("CompanyName", "Product", "Customer", "Route").map { query("SELECT COUNT(*) FROM $it")[0][0] })
    }

    @Test
    fun stockRefreshUpdatesTheProducts() {
        seed()
        // ShowStock "YES" makes CustomerActivity fetch product.php while it is created.
        prefs().edit().putString("ShowStock", "YES").commit()
        Robolectric.buildActivity(CustomerActivity::class.java).setup()
        // Waits for both the post and the write, since the reply is applied after the request is
        // logged. The seeded stock of 1 for product 101 must become 240.
        await { posted("product.php") != null && query("SELECT nstock FROM Product WHERE nid = '101'")[0][0] == "240" }
        // Every product takes the server's stock: seed values 1, 2 and 3 become 240, 50 and 96.
        assertEquals(listOf(listOf("101", "240"), listOf("102", "50"), listOf("201", "96")), query("SELECT nid, nstock FROM Product ORDER BY nid"))

        val refused = Robolectric.buildActivity(CustomerActivity::class.java)
        // The URL is changed after buildActivity but before setup, so that onCreate already posts
        // to the non-array path. The only requirement there is that the progress bar ends hidden.
        refused.get().URL_PRODUCTS = NOT_AN_ARRAY
        refused.setup()
        await { refused.get().findViewById<ProgressBar>(R.id.prograss).visibility == View.GONE }
    }

    @Test
    fun orderUploadSendsEveryLineAndOnlineSalesListsTheBill() {
        seed()
        chooseCustomer()
        val db = db()
        // Two sales lines for bill 1 are marked nonline 'P' as not yet sent. One line is in
        // pieces, the other in cases.
        db.execSQL("INSERT INTO Salesorder (nbillno, ccustomer, nid, nqty, npurrate, npartyid, cuom, nonline) VALUES (1,'Anand Stores','101',6.0,120,'501','Pcs','P'), (1,'Anand Stores','102',2.0,300,'501','Cs','P')")
        // The free line carries cfree and ndiscper, which the upload must pass through untouched.
        db.execSQL("INSERT INTO Freeorder (nbillno, ccustomer, nid, nqty, npartyid, cfree, ndiscper) VALUES (1,'Anand Stores','201',2,'501','FREE',5)")
        val temp = Robolectric.buildActivity(TempViewActivity::class.java).setup().get()
        // 660 agrees with 6 pieces × 120 / 12 per case = 60, plus 2 cases × 300 = 600, using the
        // seeded nperunit of 12 for product 101. The free line adds nothing.
        assertEquals("Rs.660", temp.findViewById<TextView>(R.id.tvTotalAmount).text.toString())
        // Saving opens SalesReportActivity and resets the chosen customer to the literal
        // "Customer". That is why 103 checks that text and not null.
        temp.findViewById<Button>(R.id.btSave).performClick()
        assertEquals(SalesReportActivity::class.java.name, started(temp)!!.component!!.className)
        assertEquals("Customer", prefs().getString("CustomerNameSelect", null))
        // After the upload every line's nonline goes from 'P' to empty. DISTINCT collapses all
        // lines into the single row [""].
        await { query("SELECT DISTINCT nonline FROM Salesorder") == listOf(listOf("")) }
        // single() also proves the upload was keyed once by devicecode and bill number. The free
        // line follows the two sales lines.
        val bill = server.bills.values.single()
        assertEquals(listOf("Anand Stores", "501", "1"), listOf(bill.customer, bill.partyid, bill.billno))
        assertEquals(listOf("101", "102", "201"), bill.lines.map { it.id })
        assertEquals(listOf("FREE", "5"), listOf(bill.lines[2].free, bill.lines[2].discper))

        val report = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
        // The Online button fetches agysales3.php for this device's bills. Their amounts come back
        // rounded, so 660 shows without decimals.
        report.findViewById<Button>(R.id.btOnline).performClick()
        await { rows(report.findViewById(R.id.recycler)).isNotEmpty() }
        assertEquals("Amount : 660", report.findViewById<TextView>(R.id.tvTotal).text.toString())
        assertEquals("Bills : 1", report.findViewById<TextView>(R.id.tvBills).text.toString())
        val row = rows(report.findViewById(R.id.recycler)).single()
        assertEquals(listOf("1", "Anand Stores", "660"), listOf(R.id.tvSRCVbillno, R.id.textviewname, R.id.textviewamount).map { row.findViewById<TextView>(it).text.toString() })

        // A non-array reply must still dismiss the progress dialog. pdDialog must exist by then,
        // or the await throws.
        report.URL_SALES = NOT_AN_ARRAY
        report.findViewById<Button>(R.id.btOnline).performClick()
        await { !report.pdDialog!!.isShowing }
    }

    @Test
    fun saveWithoutCustomerIsAnInvalidOrder() {
        seed()
        // No customer has been chosen, so Save must refuse with a toast and post nothing.
        Robolectric.buildActivity(TempViewActivity::class.java).setup().get().findViewById<Button>(R.id.btSave).performClick()
        assertEquals("Invalid Order.", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun receiptUploadAndDeleteReceiptsKeepTheServerInStep() {
        // Two receipts for different customers, in insertion order, which the server must keep.
        db().execSQL("INSERT INTO Receipt (ccustomer, npartyid, nreceived, ctype) VALUES ('Anand Stores','501',700,'CASH'), ('City Mart','503',250,'ONLINE')")
        val report = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
        report.findViewById<Button>(R.id.btReceiptUpload).performClick()
        // The app posts "SerialNo" as devicecode, so the server files the list under that key.
        await { server.receipts["SerialNo"] != null }
        assertEquals(listOf("501:700:CASH", "503:250:ONLINE"), server.receipts["SerialNo"]!!.map { "${it.id}:${it.amount}:${it.type}" })
        await { ShadowToast.getTextOfLatestToast() == "Saved Successfully" }
        report.URL_SAVE_RECEIPT_LIST = "https://orders-api.example/php/agency/missing.php"
        report.findViewById<Button>(R.id.btReceiptUpload).performClick()
        // The waiting toast is shown first. The await therefore runs until the 404 reply has
        // replaced it with the error toast.
        await { posted("missing.php") != null && ShadowToast.getTextOfLatestToast() != "Uploading. Please Wait." }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registration Error"))

        val temp = Robolectric.buildActivity(TempViewActivity::class.java).setup().get()
        // The confirm dialog here is an appcompat AlertDialog, unlike the platform dialog in the
        // activation test.
        temp.findViewById<Button>(R.id.btDeleteReceipt).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Each upload replaces the device's list, so the emptied local receipts reach the server
        // as an empty list. The local table is cleared and the app returns to LoginActivity.
        await { server.receipts["SerialNo"]!!.isEmpty() }
        assertEquals("0", query("SELECT COUNT(*) FROM Receipt")[0][0])
        assertEquals(LoginActivity::class.java.name, started(temp)!!.component!!.className)
    }
}
