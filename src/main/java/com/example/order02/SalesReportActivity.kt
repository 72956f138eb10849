/*
 * Shows a list of bills or receipts with a bill count and an amount total, loaded from the local
 * SQLite database or downloaded from a remote endpoint with a Volley POST. Every loader appends
 * rows to the shared Dailysales list, which the button handlers clear first, and then installs a
 * new SalesReportAdapter. A progress dialog stays up while a load runs. Tapping a row calls back
 * into onClick. A row with a bill number stores the customer and bill in shared preferences and
 * opens MainActivity; a row without one opens a dialog that replaces that party's Receipt row.
 */
package com.example.order02

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the adapter's SalesReportNameClick callback, so every adapter built here passes this
 * activity and row taps reach onClick.
 */
class SalesReportActivity : AppCompatActivity() , SalesReportAdapter.SalesReportNameClick{

    private var recyclerView: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Only backs the empty adapter installed in onCreate, before OfflineSales swaps in an adapter
     * over Dailysales.
     */
    private var data: ArrayList<SalesReport>? = null
    var pdDialog: ProgressDialog? = null
    /**
     * Shared result list for all three loaders. They only append to it, so a caller that skips
     * clear() would show the previous rows plus the new ones.
     */
    var Dailysales : ArrayList<SalesReport> = ArrayList()
    lateinit var db: SQLiteDatabase
    lateinit var rsSalesReport: Cursor
    lateinit var rsReceipt: Cursor
    lateinit var rsReceiptReport: Cursor
    var URL_SALES = "https://orders-api.example/php/agency/agysales3.php"
    var URL_SAVE_RECEIPT_LIST = "https://orders-api.example/php/agency/UploadReceipt1.php"
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * Text of the receipt dialog's amount field, captured on save; an empty field becomes "0".
     */
    var lnReceived = ""
    var lcDateFrom: String? = null
    var lcDateTo : String? = null
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"
    /**
     * The signed-in device details are read once in onCreate and sent as POST fields by both
     * network requests.
     */
    var lcStoredCustomerCode = ""
    var lcStoredServer = ""
    var lcStoredDBName = ""
    var lcStoredUserName = ""
    var lcStoredDeviceSerialNo = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_report)

        // The Online and upload buttons check connectivity on every click.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // Each getString default ("Device", "Server" and so on) is what gets sent when the key was
        // never stored.
        mPreferences = getSharedPreferences(sharedprofFile, Context.MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()
        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()

        val dbHelper = MyHelper(applicationContext)
        // The same handle also runs the DELETE and INSERT statements from the receipt dialog.
        db = dbHelper.readableDatabase
        recyclerView = findViewById(R.id.recycler)
        recyclerView!!.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        data = ArrayList<SalesReport>()
        Dailysales = ArrayList<SalesReport>()
        // Installs an empty adapter so the list has one before the first query runs.
        recyclerView!!.adapter = SalesReportAdapter(data!!,this)
        pdDialog = ProgressDialog(this)
        pdDialog!!.setTitle("Loading Please wait...")
        pdDialog!!.setCancelable(false)

        Dailysales.clear()
        // The screen opens on the offline sales list.
        OfflineSales()

        findViewById<Button>(R.id.btOnline).setOnClickListener {
            val internet = NetCheck.haveNetwork(cm.allNetworkInfo)
            if (internet == true) {
                Toast.makeText(this, "Downloading. Please Wait.", Toast.LENGTH_LONG).show()
                // Clearing before the request makes the downloaded rows replace the offline ones
                // rather than being appended to them.
                Dailysales.clear()
                OnlineSales()
            } else if (internet == false) {
                Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
            }
        }

        findViewById<Button>(R.id.btOffline).setOnClickListener {
            Dailysales.clear()
            OfflineSales()
        }

        findViewById<Button>(R.id.btROffline).setOnClickListener {
            Dailysales.clear()
            // Receipts are shown in the same list and adapter as sales, with the bill column left
            // empty.
            OfflineReceipt()
        }

        findViewById<Button>(R.id.btReceiptUpload).setOnClickListener {
            var lcNetworkInfo = cm.allNetworkInfo
            val internet = NetCheck.haveNetwork(lcNetworkInfo)

            if (internet == true) {
                Toast.makeText(this, "Uploading. Please Wait.", Toast.LENGTH_LONG).show()
                SaveReceiptData()
            } else if (internet == false) {
                Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
            }
        }

        val fabSalesReport = findViewById<FloatingActionButton>(R.id.fabSalesReport)
        fabSalesReport.setOnClickListener {
            // Resets the customer selection to its defaults before CustomerActivity opens.
            preferencesEditor!!.putString("CustomerNameSelect","Customer")
            preferencesEditor!!.putString("CustomerNameID","ID")
            preferencesEditor!!.apply()
            val lcCustomerActivity = Intent(this, CustomerActivity::class.java)
            startActivity(lcCustomerActivity)
        }
    }

    private fun OfflineSales(){
        pdDialog!!.show()
        // Makes one row per bill, summing purchase rate × quantity and dividing by nperunit unless
        // the unit is 'Cs'. For example, rate 120, quantity 6, unit 'Pcs', nperunit 12 gives
        // 120*6/12 = 60, while quantity 2 in 'Cs' gives 240. The LEFT JOIN keeps bills whose
        // product rows are missing.
        rsSalesReport = db.rawQuery("SELECT Salesorder.ccustomer as cname, ROUND(SUM((Product.npurrate * Salesorder.nqty) / CASE WHEN Salesorder.cuom = 'Cs' THEN 1 ELSE Product.nperunit END)) as namount, Salesorder.npartyid, Salesorder.nonline, Salesorder.nbillno, '' As cType FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid GROUP BY Salesorder.nbillno, Salesorder.ccustomer, Salesorder.npartyid, Salesorder.nonline ORDER BY Salesorder.nbillno", null)
        var lnTotal:Double = 0.0
        if (rsSalesReport.moveToFirst()) {
            do {
                // ROUND returns a real, so the text can look like "60.0" and is parsed as a
                // double. A bill whose products are no longer in Product has no amount and
                // counts as 0.
                var lcAfter = rsSalesReport.getString(1) ?: "0"
                var lnAfter = lcAfter.toDouble()
                lnTotal = lnTotal + lnAfter
                // The bill number is read with getInt, so it reaches the adapter as digits such as
                // "17". A non-empty bill number sends a tap to the MainActivity branch of onClick.
                Dailysales.add(SalesReport (rsSalesReport.getString(0),lcAfter,rsSalesReport.getString(2).toString(),rsSalesReport.getString(3).toString(),rsSalesReport.getInt(4).toString(), rsSalesReport.getInt(5).toString() ))}
            while (rsSalesReport.moveToNext()) }
        rsSalesReport.close()

        findViewById<TextView>(R.id.tvBills).setText("Bills : " + Dailysales.size)
        // %.0f rounds the double total to a whole number, so 1234.6 shows as "1235".
        findViewById<TextView>(R.id.tvTotal).setText("Amount : " + String.format("%.0f",lnTotal))
        // A new adapter is created on each load instead of notifying the existing one.
        recyclerView!!.adapter = SalesReportAdapter(Dailysales,this)
        pdDialog!!.dismiss()
    }

    private fun OnlineSales(){
        pdDialog!!.show()

        // Re-reads the serial number into a local that shadows the field of the same name, using
        // the same key.
        val lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
        // Online rows always carry an empty online flag.
        var lcOnline  = ""

        val stringRequest = object : StringRequest(
                Method.POST, URL_SALES,
                Response.Listener { response ->

                    try {
                        // The online total is an Int and each namount goes through toInt, so the
                        // server is expected to send whole-number text.
                        var lnTotal : Int = 0
                        val array = JSONArray(response)
                        var i = 0
                        while (i < array.length()) {
                            val `object` = array.getJSONObject(i)
                            // The server's keys differ from the local column aliases: cbillno
                            // fills the bill field and ctype fills the type field.
                            Dailysales.add(SalesReport(`object`.getString("cname"),`object`.getString("namount"),`object`.getString("npartyid"),lcOnline,`object`.getString("cbillno"),`object`.getString("ctype")))
                            var lnAfter = `object`.getString("namount").toInt()
                            lnTotal = lnTotal + lnAfter
                            i++
                        }
                        // Inside a lambda, this is the activity, so it is both the context and the
                        // click callback.
                        recyclerView!!.adapter = SalesReportAdapter(Dailysales, this)

                        findViewById<TextView>(R.id.tvBills).setText("Bills : " + Dailysales.size)
                        findViewById<TextView>(R.id.tvTotal).setText("Amount : " + lnTotal)
                        pdDialog!!.dismiss()

                    } catch (e: JSONException) {
                        // Rows appended before the failing element stay in Dailysales, but the
                        // adapter and totals are not refreshed.
                        pdDialog!!.dismiss()
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    pdDialog!!.dismiss()
                    Toast.makeText(applicationContext, "Registration Error !2" + error, Toast.LENGTH_LONG).show()
                }) {

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Sent as form fields; the server chooses its data from the device, server,
                // database and user values.
                params["devicecode"] = lcStoredDeviceSerialNo
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName
                return params
            }
        }

        // Each attempt gets a 100000 ms (100 s) timeout, with Volley's default retry count and
        // backoff.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Builds a new request queue on every call.
        Volley.newRequestQueue(this).add(stringRequest)
    }

    private fun OfflineReceipt(){
        pdDialog!!.show()
        // The receipt columns are aliased to match the sales query's six columns, so the same
        // SalesReport constructor and adapter work for both.
        rsSalesReport = db.rawQuery("SELECT Receipt.ccustomer as cname, Receipt.nreceived as namount, Receipt.npartyid, '' As nonline, '' As nbillno, ctype FROM Receipt", null)
        // Cash receipts and all other receipt types are totalled separately
        var lnTotal:Double = 0.0
        var lnOther:Double = 0.0
        val lcBillNo:String = ""
        if (rsSalesReport.moveToFirst()) {
            do {
                // The string template turns a null ctype into "null", so null-typed receipts,
                // including those saved from the dialog, go to the other total. Only an exact
                // "CASH" counts as cash.
                if ("${rsSalesReport.getString(5)}" == "CASH") {
                    var lcAfter = rsSalesReport.getString(1)
                    var lnAfter = lcAfter.toDouble()
                    lnTotal = lnTotal + lnAfter
                }
                else{
                    var lcAfter = rsSalesReport.getString(1)
                    var lnAfter = lcAfter.toDouble()
                    lnOther = lnOther + lnAfter
                }
                // The bill number is always "", so tapping a receipt row opens the receipt dialog
                // in onClick.
                Dailysales.add(SalesReport (rsSalesReport.getString(0),rsSalesReport.getString(1).toString(),rsSalesReport.getString(2).toString(),rsSalesReport.getString(3).toString(),lcBillNo, "${rsSalesReport.getString(5)}"))}
            while (rsSalesReport.moveToNext())}
        rsSalesReport.close()

        findViewById<TextView>(R.id.tvBills).setText("Bills : " + Dailysales.size)
        // Shows the cash total, then the total of all other types, e.g. "Amount : 500 / 1200".
        findViewById<TextView>(R.id.tvTotal).setText("Amount : " + String.format("%.0f",lnTotal) + " / " + String.format("%.0f",lnOther))
        recyclerView!!.adapter = SalesReportAdapter(Dailysales,this)
        pdDialog!!.dismiss()
    }

    private fun SaveReceiptData(){
        // Uploads every Receipt row.
        rsReceiptReport = db.rawQuery("SELECT Receipt.ccustomer, Receipt.npartyid, Receipt.nreceived, Receipt.ctype FROM Receipt", null)

        val CustomerName = ArrayList<String>()
        val CustomerID = ArrayList<String>()
        val Received = ArrayList<String>()
        val Type = ArrayList<String>()
        // The four lists stay parallel: index i in each one belongs to the same receipt row.
        if (rsReceiptReport.moveToFirst()) {
            do {
                CustomerName.add(rsReceiptReport.getString(0))
                CustomerID.add(rsReceiptReport.getString(1).toString())
                Received.add(rsReceiptReport.getString(2).toString())
                // A null type is sent as the text "null".
                Type.add("${rsReceiptReport.getString(3)}")
            }
            while (rsReceiptReport.moveToNext())
        }
        rsReceiptReport.close()

        Log.d("CustomerName", CustomerName.toString())
        Log.d("CustomerID", CustomerID.toString())
        Log.d("Received", Received.toString())

        // Each list becomes a JSON array string such as ["A","B"], with amounts sent as strings.
        // An empty table sends four "[]" values.
        val jsonArrayReceiptName = JSONArray()
        for (RName: String in CustomerName) {
            jsonArrayReceiptName.put(RName)
        }
        val jsonArrayReceiptID = JSONArray()
        for (RID: String in CustomerID) {
            jsonArrayReceiptID.put(RID)
        }
        val jsonArrayReceiptAmount = JSONArray()
        for (RReceived: String in Received) {
            jsonArrayReceiptAmount.put(RReceived)
        }
        val jsonArrayReceiptType = JSONArray()
        for (RType: String in Type) {
            jsonArrayReceiptType.put(RType)
        }
        val Name = jsonArrayReceiptName.toString()
        val ID = jsonArrayReceiptID.toString()
        val Amount = jsonArrayReceiptAmount.toString()
        val TypeList = jsonArrayReceiptType.toString()

        SubmitReceiptData(Name, ID, Amount, TypeList)
    }

    /**
     * The reply must be a JSON object with success and message fields. "1" shows a fixed
     * confirmation, and any other value shows the server's message. Parse failures are only
     * printed.
     */
    private fun SubmitReceiptData(Name:String, ID:String, Amount:String, Type:String){
        val stringRequest = object : StringRequest(Method.POST, URL_SAVE_RECEIPT_LIST, Response.Listener<String> { response ->
            Log.e("response", response)
            try {
                val jsonObject = JSONObject(response)
                val success = jsonObject.getString("success")
                val message = jsonObject.getString("message")
                Toast.makeText(this, if (success == "1") "Saved Successfully" else message, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }},
                Response.ErrorListener { error ->
                    Log.e("sellresponseerror", "" + error)
                    Toast.makeText(applicationContext, "Registration Error !2" + error, Toast.LENGTH_LONG).show() }) {
            // Carries the four parallel arrays along with the same device fields that OnlineSales
            // sends.
            override fun getParams(): Map<String, String> { val params = HashMap<String,
                    String>()
                params["Name"] = Name
                params["ID"] = ID
                params["Amount"] = Amount
                params["Type"] = Type
                params["devicecode"] = lcStoredDeviceSerialNo
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName
                return params
            }
        }

        stringRequest.retryPolicy = DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * The two branches exclude each other: a non-empty bill number opens the order screen, and an
     * empty one (every receipt row) opens the receipt dialog.
     */
    override fun onClick(BillNo: String, Name: String, PartyID:String, position: Int) {
        if (BillNo != ""){
            Toast.makeText(this, BillNo, Toast.LENGTH_SHORT).show()
            preferencesEditor!!.putString("CustomerNameSelect",Name)
            preferencesEditor!!.putString("CustomerNameID",PartyID)
            // Stores the selected bill under BillNo before MainActivity starts.
            preferencesEditor!!.putString("BillNo",BillNo)
            preferencesEditor!!.apply()
            val lcMainActivity = Intent(this, MainActivity::class.java)
            startActivity(lcMainActivity)
        }
        if (BillNo == ""){
            preferencesEditor!!.putString("CustomerNameSelect",Name)
            // apply() updates the in-memory preferences at once, so the reads just below already
            // see these values, and the balance line shows only "Rs.".
            preferencesEditor!!.putString("CustomerBalance","")
            preferencesEditor!!.putString("CustomerNameID",PartyID)
            preferencesEditor!!.apply()

            val dialog = Dialog(this)
            dialog.setContentView(R.layout.activity_receipt)
            val window = dialog.window
            if (window != null) {window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))}
            dialog.findViewById<TextView>(R.id.tvReceiptCustomer).text = mPreferences!!.getString("CustomerNameSelect","Customer")
            dialog.findViewById<TextView>(R.id.tvReceiptBalance).text = "Rs."+mPreferences!!.getString("CustomerBalance","Balance")

            var lnPartyid = mPreferences!!.getString("CustomerNameID","PartyID").toString()
            // Prefills the amount from this party's existing receipt, using the first row if there
            // are several.
            rsReceipt = db.rawQuery("SELECT nreceived FROM Receipt WHERE npartyid = ?", arrayOf(lnPartyid))
            if(rsReceipt.count == 0) {
                dialog.findViewById<EditText>(R.id.edReceivedAmount).setText("")
            }
            else{
                if (rsReceipt.moveToFirst()) {
                    dialog.findViewById<EditText>(R.id.edReceivedAmount).setText(rsReceipt.getString(0))
                }
            }
            rsReceipt.close()

            // Saving replaces the party's receipt instead of adding to it.
            dialog.findViewById<Button>(R.id.btReceiptSave).setOnClickListener {
                var lcCustomerName = mPreferences!!.getString("CustomerNameSelect","Customer").toString()
                lnPartyid = mPreferences!!.getString("CustomerNameID","PartyID").toString()
                lnReceived = dialog.findViewById<EditText>(R.id.edReceivedAmount).text.toString()
                // An empty field counts as 0, which takes the delete-only path.
                if (lnReceived == ""){lnReceived = "0"}
                if (lnReceived.toDouble() > 0) {
                    // SQLite column names are case-insensitive, so nPartyid matches npartyid.
                    // Deleting first leaves at most one row per party from this dialog. The
                    // inserted row has no ctype, so OfflineReceipt counts it under the other
                    // total.
                    db.execSQL("DELETE FROM Receipt WHERE nPartyid = ?", arrayOf<Any>(lnPartyid))
                    db.execSQL("INSERT INTO Receipt (ccustomer, npartyid, nreceived) VALUES (?, ?, ?)", arrayOf<Any>(lcCustomerName, lnPartyid, lnReceived))
                }
                else
                {
                    // A zero or negative amount removes the party's receipt.
                    db.execSQL("DELETE FROM Receipt WHERE nPartyid = ?", arrayOf<Any>(lnPartyid))
                }
                // The list on screen is not reloaded, so the receipts button has to be pressed
                // again to see the change.
                dialog.dismiss()
            }
            dialog.show()
        }
    }
}
