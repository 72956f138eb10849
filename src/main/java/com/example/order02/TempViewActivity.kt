/*
 * Lists the current bill's sales order rows from the local SQLite database with a running total,
 * lets the user change quantities, and uploads the bill or receipts to a server. onCreate opens
 * the database, copies the signed-in device settings from shared preferences, and loads the list
 * through getTempData, which ends by calling CalculateTotal to fill the total label. Saving runs
 * SaveData, which turns the sales and free rows of the preference "BillNo" into parallel JSON
 * arrays that SubmitOrderData posts with Volley. Delete buttons go through showDialog and
 * onDialogChoice to DeleteReceiptData or DeleteSalesData, which change local tables and then start
 * other activities. Every method reads mPreferences and db, so none may run before onCreate has
 * set them.
 */
package com.example.order02

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONArray
import org.json.JSONObject

/**
 * The adapter calls back into onQtyClick through TempAdapter.OnQtyClickListener when a row's
 * quantity is edited.
 */
class TempViewActivity : AppCompatActivity(),TempAdapter.OnQtyClickListener {

    private lateinit var tempRecyclerView: RecyclerView
    /**
     * getTempData clears and refills this list on each load and passes it to a new TempAdapter.
     */
    var tempArrayList : ArrayList<Temp> = ArrayList()

    //VolleyURL
    var URL_SAVE_ORDER_LIST = "https://orders.example/php/agency/UploadOrder7.php"
    /**
     * Both endpoints are posted to as form fields, and their replies are parsed as JSON objects
     * with "success" and "message" string fields.
     */
    var URL_SAVE_RECEIPT_LIST = "https://orders.example/php/agency/UploadReceipt1.php"

    //Shared preferences
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"
    /**
     * Set once in onCreate; every later read uses !!, so it throws if used before onCreate.
     */
    var mPreferences : SharedPreferences? = null
    /**
     * Shared by the floating button listener and ClearCustomerName; both commit with apply(),
     * which writes in the background.
     */
    var preferencesEditor : SharedPreferences.Editor? = null

    /**
     * These values are copied from preferences once in onCreate. When a key is absent they keep
     * placeholder defaults such as "Server", and those are still sent with each upload.
     */
    var lcStoredCustomerCode = ""
    var lcStoredServer = ""
    var lcStoredDBName = ""
    var lcStoredUserName = ""
    var lcStoredDeviceSerialNo = ""

    //Database
    lateinit var db: SQLiteDatabase
    /**
     * Reused by SaveData and getTempData; each closes it as soon as its loop ends.
     */
    lateinit var rsTempData : Cursor
    lateinit var rsTempTotal : Cursor
    lateinit var rsReceiptReport : Cursor


    /**
     * The list and the total are loaded once here. After that they are reloaded only through
     * onQtyClick, or refreshed by the delete paths.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temp_view)

        //Opening the app's database
        val dbHelper = MyHelper(applicationContext)
        db = dbHelper.readableDatabase


        //Shared Preferences
        mPreferences = this.getSharedPreferences(sharedprofFile, Context.MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()

        var txtCustomerName = findViewById<TextView>(R.id.txtTVCustomerName)
        // "Customer" is the unselected default; the save check below compares the label against
        // this exact text.
        txtCustomerName.setText(mPreferences!!.getString("CustomerNameSelect", "Customer"))

        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()

        tempRecyclerView = findViewById(R.id.recyclerView)
        tempRecyclerView.layoutManager = LinearLayoutManager(this)
        tempRecyclerView.setHasFixedSize(true)
        // This call needs the layout manager set above and mPreferences already loaded. It also
        // writes the total label that the save check reads.
        getTempData()
        tempArrayList = ArrayList()

        var btSave = findViewById<Button>(R.id.btSave)
        btSave.setOnClickListener {

            var cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val lcNetworkInfo = cm.getAllNetworkInfo()
            val internet = NetCheck.haveNetwork(lcNetworkInfo)

            // The order is rejected when no customer is chosen or when the shown total is "Rs.0".
            // Because CalculateTotal rounds with "%.0f", a total of 0.4 also shows "Rs.0" and is
            // refused.
            if (findViewById<TextView>(R.id.txtTVCustomerName).text == "Customer" || findViewById<TextView>(R.id.tvTotalAmount).text == "Rs.0"){
                Toast.makeText(this, "Invalid Order.", Toast.LENGTH_LONG).show()
            }

            else
            {
                // Only with a network reported by NetCheck is SaveData started; offline, nothing
                // is queued for later.
                if (internet) {
                    Toast.makeText(this, "Uploading. Please Wait.", Toast.LENGTH_LONG).show()
                    SaveData()
                } else if (!internet) {
                    Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
                }
            }
        }

        var btReceiptDelete = findViewById<Button>(R.id.btDeleteReceipt)
        btReceiptDelete.setOnClickListener {
            // The title passed here is also the key onDialogChoice matches to pick the action.
            showDialog("DELETE RECEIPT", "Are you Sure to Delete ?")
        }

        var btSalesDelete = findViewById<Button>(R.id.btDeleteSales)
        btSalesDelete.setOnClickListener {
            showDialog("DELETE SALES", "Are you Sure to Delete All ?")
        }

        var btReport = findViewById<Button>(R.id.btReport)
        btReport.setOnClickListener {
            val intent = Intent(this, SalesReportActivity::class.java)
            startActivity(intent)
        }

        //Going to Customer Activity
        var btTVCustomer = findViewById<FloatingActionButton>(R.id.fabTempView)
        btTVCustomer.setOnClickListener {
            // Resets the selected customer to the same defaults ClearCustomerName writes, so
            // CustomerActivity starts with no customer chosen.
            preferencesEditor!!.putString("CustomerNameSelect", "Customer")
            preferencesEditor!!.putString("CustomerNameID", "ID")
            preferencesEditor!!.apply()
            val intent = Intent(this, CustomerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Builds parallel lists, one entry per row, so index i in every list describes the same row.
     * The customer name is repeated for each row. For example, two sales rows plus one free row
     * give seven lists of length three.
     */
    private fun SaveData() {
        val CustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer")
        val BillNo = mPreferences!!.getString("BillNo", "BillNo")

        val lcCustomerName = CustomerName.toString()

        // The UNION ALL pads each side to the same six columns. Sales rows get an empty cfree, a 0
        // discount and their own npurrate, while free rows keep cfree and ndiscper but carry a
        // rate of 0. Rows with nqty 0 and rows of other bills are left out.
        rsTempData = db.rawQuery("SELECT Salesorder.nid, Salesorder.nqty, Salesorder.cuom, '' As cfree, 0000.00 As ndiscper, npurrate FROM Salesorder WHERE Salesorder.nqty != 0 and Salesorder.nbillno = ? UNION ALL SELECT Freeorder.nid, Freeorder.nqty, Freeorder.cuom, Freeorder.cfree, Freeorder.ndiscper, 0000.00 As npurrate FROM Freeorder WHERE Freeorder.nqty != 0 and Freeorder.nbillno = ?", arrayOf(BillNo.toString(), BillNo.toString()))

        var OrderName = ArrayList<String>()
        var OrderID = ArrayList<String>()
        var OrderQty = ArrayList<String>()
        var OrderUOM = ArrayList<String>()
        var OrderFree = ArrayList<String>()
        var OrderDiscPer = ArrayList<String>()
        var OrderPurRate = ArrayList<String>()


        if (rsTempData.moveToFirst()) {
            do {
                OrderName.add(lcCustomerName)
                OrderID.add(rsTempData.getString(0))
                OrderQty.add(rsTempData.getString(1))
                // A null unit becomes "" so that its JSON array entry is still a string.
                OrderUOM.add(rsTempData.getString(2) ?: "")
                OrderFree.add(rsTempData.getString(3))
                OrderDiscPer.add(rsTempData.getString(4))
                OrderPurRate.add(rsTempData.getString(5))

            } while (rsTempData.moveToNext())
        }
        rsTempData.close()

        Log.d("OrderName", OrderName.toString())
        Log.d("OrderID", OrderID.toString())
        Log.d("OrderQty", OrderQty.toString())
        Log.d("OrderUOM", OrderUOM.toString())


        // Each list is serialised on its own, for example ["12","5"], and sent as a separate form
        // field; the server must pair entries by position.
        val jsonArrayOrderName = JSONArray()
        for (OName in OrderName) {
            jsonArrayOrderName.put(OName)
        }

        val jsonArrayOrderID = JSONArray()
        for (OID in OrderID) {
            jsonArrayOrderID.put(OID)
        }

        val jsonArrayOrderQty = JSONArray()
        for (OQty in OrderQty) {
            jsonArrayOrderQty.put(OQty)
        }
        val jsonArrayOrderUOM = JSONArray()
        for (OUOM in OrderUOM) {
            jsonArrayOrderUOM.put(OUOM)
        }

        val jsonArrayOrderFree = JSONArray()
        for (OFree in OrderFree) {
            jsonArrayOrderFree.put(OFree)
        }
        val jsonArrayOrderDiscPer = JSONArray()
        for (ODiscPer in OrderDiscPer) {
            jsonArrayOrderDiscPer.put(ODiscPer)
        }

        val jsonArrayOrderPurRate = JSONArray()
        for (OPurRate in OrderPurRate) {
            jsonArrayOrderPurRate.put(OPurRate)
        }

        val Name = jsonArrayOrderName.toString()
        val ID = jsonArrayOrderID.toString()
        val Qty = jsonArrayOrderQty.toString()
        val UOM = jsonArrayOrderUOM.toString()
        val Free = jsonArrayOrderFree.toString()
        val DiscPer = jsonArrayOrderDiscPer.toString()
        val PurRate = jsonArrayOrderPurRate.toString()

        SubmitOrderData(Name, ID, Qty, UOM, Free, DiscPer, PurRate)

    }

    /**
     * Posts the serialised arrays together with the customer, bill and device fields. A success
     * value of "1" marks the bill's rows locally; any other value shows the server's message.
     */
    private fun SubmitOrderData(Name:String, ID:String, Qty:String, UOM:String, Free:String, DiscPer:String, PurRate:String){

        val CustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer")
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
        val BillNo = mPreferences!!.getString("BillNo", "BillNo")

        val lcCustomerID = CustomerID.toString()
        val lcCustomerName = CustomerName.toString()


        val stringRequest = object : StringRequest(Request.Method.POST, URL_SAVE_ORDER_LIST,
            Response.Listener { response ->

                Log.e("response", response)

                try {
                    val jsonObject = JSONObject(response)
                    val success = jsonObject.getString("success")
                    val message = jsonObject.getString("message")

                    if (success == "1") {
                        // Only Salesorder rows of this bill have nonline cleared; Freeorder rows
                        // are not touched here.
                        db.execSQL("UPDATE Salesorder SET nonline = '' WHERE Salesorder.nbillno = ?", arrayOf<Any>(BillNo.toString()))
                    }
                    Toast.makeText(this, if (success == "1") "Saved Successfully" else message, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            , Response.ErrorListener { error ->

                Log.e("sellresponseerror", "" + error)
                Toast.makeText(applicationContext, "Registration Error !2" + error, Toast.LENGTH_LONG).show()
            }) {
            // Volley calls this when it builds the request body. It reads the values captured in
            // this method plus the device fields as they stand at that time.
            override fun getParams(): Map<String, String> {
                //Creating parameters
                val params: MutableMap<String, String> = HashMap()
                params["NameSelect"] = lcCustomerName
                params["Name"] = Name
                params["ID"] = ID
                params["Qty"] = Qty
                params["uom"] = UOM
                params["free"] = Free
                params["discper"] = DiscPer
                params["purrate"] = PurRate

                params["devicecode"] = lcStoredDeviceSerialNo
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName
                params["partyid"] = lcCustomerID
                params["billno"] = BillNo.toString()

                return params
            }
        }
        //Adding request to the queue
        stringRequest.setRetryPolicy(DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // Each call creates a new request queue rather than sharing one.
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)

        // The server's answer is shown when it comes. The request still sends the customer name, ID and BillNo read above, because getParams
        // uses those captured values rather than rereading preferences after this reset.
        ClearCustomerName()
    }

    //ALERT DIALOG
    private fun showDialog(lcFrom: String, lcMessageShow: String) {
        // Both buttons share one listener. YES passes lcFrom on, and NO passes a string that
        // matches neither action, so it only closes the dialog.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(lcMessageShow)
        builder.setMessage("Delete Data from Local Mobile Storage.")
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> onDialogChoice(lcFrom)
                    DialogInterface.BUTTON_NEGATIVE -> onDialogChoice("Negative/No button clicked.")
                }
            }
        // Html.fromHtml lets the button labels be shown in green.
        builder.setPositiveButton(Html.fromHtml("<font color = '#008000'>" + "YES" + "</font>"), dialogClickListener);
        builder.setNegativeButton(Html.fromHtml("<font color = '#008000'>" + "NO" + "</font>"), dialogClickListener);
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Declared as a Context extension inside the activity, so the listener lambda calls it with
     * the activity as receiver. Only the two exact titles do anything.
     */
    fun Context.onDialogChoice(message: String){
        if(message == "DELETE RECEIPT") {
            DeleteReceiptData()
        }
        else if(message == "DELETE SALES") {
            DeleteSalesData()
        }
    }

    /**
     * The network check only picks which toast appears; the local delete runs either way.
     */
    private fun DeleteReceiptData() {

        var cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val lcNetworkInfo = cm.getAllNetworkInfo()
        val internet = NetCheck.haveNetwork(lcNetworkInfo)

        if (internet) {
            Toast.makeText(this, "Deleting. Please Wait.", Toast.LENGTH_LONG).show()
        } else if (!internet) {
            Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
        }

        // All receipts are removed, not only those of the current customer or bill.
        db.execSQL("DELETE FROM Receipt")

        CalculateTotal()

        // This also starts SalesReportActivity, and the steps below still run after that call.
        ClearCustomerName()

        // SaveReceiptData runs after the delete above, so it reads the Receipt table as it stands
        // then.
        SaveReceiptData()

            // LoginActivity is started last, so it sits on top of the SalesReportActivity opened
            // by ClearCustomerName.
            val intent =  Intent(this, LoginActivity::class.java)
            startActivity(intent)
    }


    /**
     * Clears every bill, not only the current BillNo. It also zeroes product quantities and blanks
     * customer amounts, so CalculateTotal then finds no rows and shows "Rs.0".
     */
    private fun DeleteSalesData() {

        db.execSQL("DELETE FROM Salesorder")
        db.execSQL("DELETE FROM Freeorder")
        db.execSQL("UPDATE Product SET nqty = 0")
        db.execSQL("UPDATE Customer SET camount = ''")

        CalculateTotal()

        ClearCustomerName()

        val intent =  Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }

    /**
     * Writes the unselected defaults that the save check rejects, and opens SalesReportActivity on
     * every call.
     */
    private fun ClearCustomerName() {

        preferencesEditor!!.putString("CustomerNameSelect", "Customer")
        preferencesEditor!!.putString("CustomerNameID", "ID")
        preferencesEditor!!.apply()

        val intent =  Intent(this, SalesReportActivity::class.java)
        startActivity(intent)
    }

    /**
     * Rebuilds the list from Salesorder rows of the current bill, then sets a new adapter and
     * recalculates the total. It is called from onCreate and after each quantity edit.
     */
    private fun getTempData() {

        tempArrayList.clear()

        val BillNo = mPreferences!!.getString("BillNo", "BillNo")

        // on below line we are creating a
        // cursor with query to read data from database.
        rsTempData = db.rawQuery("SELECT Product.cname, Salesorder.cuom, Salesorder.nid, Salesorder.nqty FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid WHERE Salesorder.nqty != 0 and Salesorder.nbillno = ?", arrayOf(BillNo.toString()))

        if (rsTempData.moveToFirst()) {
            do {
                // on below line we are adding the data from
                // cursor to our array list.
                tempArrayList.add(
                    Temp(
                        rsTempData.getString(0),
                        rsTempData.getString(1),
                        rsTempData.getString(2),
                        rsTempData.getString(3).toDouble()
                    )
                )
            } while (rsTempData.moveToNext())
        }
        rsTempData.close()
        // after adding data to our array list we are
        // passing that array list to our adapter class.
        val tempAdapter = TempAdapter(tempArrayList, this)

        // after passing this array list
        // to our adapter class we are setting
        // our adapter to our recycler view.
        tempRecyclerView.adapter = tempAdapter
        CalculateTotal()
    }

    /**
     * Reads the edited row from the adapter's list and writes its quantity back, then reloads the
     * list and total. The !! reads throw if the row's id or quantity is null.
     */
    override fun onQtyClick(name: ArrayList<Temp>, position: Int) {
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
        val lcCustomerID = CustomerID.toString()

        val lnProdID = name[position].nid!!
        val lnQty = name[position].nqty!!
        // The update matches party id and product id but not the bill number, so matching rows of
        // other bills get the same quantity.
        db.execSQL("UPDATE Salesorder SET nqty = ? WHERE npartyid = ? AND nid = ?", arrayOf<Any>(lnQty, lcCustomerID, lnProdID))
        getTempData()
    }

    /**
     * Collects every Receipt row into four parallel lists with no customer or bill filter,
     * serialises each list as a JSON array, and passes them to SubmitReceiptData.
     */
    private fun SaveReceiptData() {

        rsReceiptReport = db.rawQuery("SELECT Receipt.ccustomer, Receipt.npartyid, Receipt.nreceived, Receipt.ctype FROM Receipt", null)

        var CustomerName = ArrayList<String>()
        var CustomerID = ArrayList<String>()
        var Received = ArrayList<String>()
        var Type = ArrayList<String>()


        if (rsReceiptReport.moveToFirst()) {
            do {
                CustomerName.add(rsReceiptReport.getString(0))
                // toString() turns a null column into the text "null" instead of leaving it null.
                CustomerID.add(rsReceiptReport.getString(1).toString())
                Received.add(rsReceiptReport.getString(2).toString())
                Type.add(rsReceiptReport.getString(3).toString())

            } while (rsReceiptReport.moveToNext())
        }
        rsReceiptReport.close()

        Log.d("CustomerName", CustomerName.toString())
        Log.d("CustomerID", CustomerID.toString())
        Log.d("Received", Received.toString())

        val jsonArrayReceiptName = JSONArray()
        for (RName in CustomerName) {
            jsonArrayReceiptName.put(RName)
        }

        val jsonArrayReceiptID = JSONArray()
        for (RID in CustomerID) {
            jsonArrayReceiptID.put(RID)
        }

        val jsonArrayReceiptAmount = JSONArray()
        for (RReceived in Received) {
            jsonArrayReceiptAmount.put(RReceived)
        }

        val jsonArrayReceiptType = JSONArray()
        for (RType in Type) {
            jsonArrayReceiptType.put(RType)
        }


        val Name = jsonArrayReceiptName.toString()
        val ID = jsonArrayReceiptID.toString()
        val Amount = jsonArrayReceiptAmount.toString()
        val TypeList = jsonArrayReceiptType.toString()

        SubmitReceiptData(Name, ID, Amount, TypeList)

    }

    /**
     * The reply is parsed and its answer shown, but nothing local changes on success.
     */
    private fun SubmitReceiptData(Name:String, ID:String, Amount:String, Type:String){

        val stringRequest = object : StringRequest(Request.Method.POST, URL_SAVE_RECEIPT_LIST,
            Response.Listener { response ->

                Log.e("response", response)

                try {
                    val jsonObject = JSONObject(response)
                    val success = jsonObject.getString("success")
                    val message = jsonObject.getString("message")
                    Toast.makeText(this, if (success == "1") "Deleted Successfully" else message, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            , Response.ErrorListener { error ->

                Log.e("sellresponseerror", "" + error)
                Toast.makeText(applicationContext, "Registration Error !2" + error, Toast.LENGTH_LONG).show()
            }) {
            // Unlike the order upload, no party id or bill number is sent, only the four arrays
            // and the device fields.
            override fun getParams(): Map<String, String> {
                //Creating parameters
                val params: MutableMap<String, String> = HashMap()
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
        //Adding request to the queue
        stringRequest.setRetryPolicy(DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * Sums the current bill's value row by row. A row with unit "Cs" adds npurrate × nqty, and any
     * other unit adds that amount divided by nperunit. For example, a "Cs" row at rate 120 and
     * quantity 2 adds 240, and a "Pcs" row at rate 120, quantity 2 and 12 per unit adds 20, so the
     * total is 260.
     */
    private fun CalculateTotal() {
        val BillNo = mPreferences!!.getString("BillNo", "BillNo")

        rsTempTotal = db.rawQuery("SELECT Salesorder.cuom, (Product.npurrate * Salesorder.nqty) As ncstotal, (Product.npurrate * Salesorder.nqty) / Product.nperunit As npctotal FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid WHERE Salesorder.nqty != 0 and Salesorder.nbillno = ?", arrayOf(BillNo.toString()))

        var lnTotal = 0.0

        if (rsTempTotal.moveToFirst()) {
            do {

                // Case rows use the case total, other units the per-unit total
                if(rsTempTotal.getString(0) == "Cs"){
                    lnTotal = lnTotal + rsTempTotal.getDouble(1)
                }

                else{
                    lnTotal = lnTotal + rsTempTotal.getDouble(2)
                }

            } while (rsTempTotal.moveToNext())
        }
        rsTempTotal.close()
        var tvTotalAmount = findViewById<TextView>(R.id.tvTotalAmount)
        // "%.0f" rounds to a whole number using the default locale, so 259.6 shows as "Rs.260".
        tvTotalAmount.setText("Rs." +  String.format("%.0f", lnTotal))
    }

}
