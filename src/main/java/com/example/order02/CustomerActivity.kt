/*
 * Shows routes and customers from the local SQLite database and lets the user filter customers by
 * route or by name. Tapping a customer starts a new bill, and tapping a balance opens a receipt
 * dialog. The SharedPreferences file carries state across launches and screens: the chosen route,
 * customer, party id, bill number and balance. When ShowStock is "YES" and a network is present, a
 * POST request fetches stock levels and writes them into the Product table in the background while
 * the lists are built.
 */
package com.example.order02

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONArray
import org.json.JSONException

/**
 * The activity passes itself to RouteAdapter and CustomerAdapter, so route, customer and balance
 * taps call back into the methods below.
 */
class CustomerActivity : AppCompatActivity(),  RouteAdapter.OnRouteNameClickListener, CustomerAdapter.OnCustomerNameClickListener {

    /**
     * Opened once in onCreate and shared by every query, update and delete in this class.
     */
    lateinit var db : SQLiteDatabase

    lateinit var rsRoute: Cursor
    /**
     * Reassigned by each method that lists customers; only CustomerSearch closes it.
     */
    lateinit var rsCustomer: Cursor
    lateinit var rsProduct: Cursor
    lateinit var rsReceipt: Cursor
    /**
     * Set in onCreate before any other method runs; the `!!` uses below depend on that order.
     */
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    private lateinit var RouteRecyclerView : RecyclerView
    private lateinit var CustomerRecyclerView: RecyclerView
    private lateinit var CustomerArrayList: ArrayList<Customer>
    private lateinit var RouteArrayList: ArrayList<Route>
    var progressBar: ProgressBar? = null
    var URL_PRODUCTS = "https://agency-server.example/php/agency/product.php"
    /**
     * The four stored values are read once in onCreate and sent as POST parameters by
     * LoadProductData.
     */
    var lcStoredCustomerCode = ""
    var lcStoredServer = ""
    var lcStoredDBName = ""
    var lcStoredUserName = ""
    var lcStoredShowStock = ""
    /**
     * "Route" is the default text and means that no route has been chosen.
     */
    var lcRouteName = ""
    /**
     * Overwritten for each element of the stock reply; only the last element's values remain
     * afterwards.
     */
    var lnProdID= ""
    var lnStock= ""
    var lcCustomerName= ""
    var lnPartyid= ""
    var lnReceived= ""
    var lcType= ""
    /**
     * Name of the preferences file that holds every key this class reads and writes.
     */
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"

    @SuppressLint("ShowToast", "CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)

        // Connectivity is checked only here, so a network that appears or drops later does not
        // change whether stock is refreshed.
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val lcNetworkInfo = connectivityManager.allNetworkInfo
        val internet = NetCheck.haveNetwork(lcNetworkInfo)

        val dbHelper= MyHelper(applicationContext)
        db = dbHelper.readableDatabase

        progressBar = findViewById(R.id.prograss)
        progressBar!!.visibility = View.GONE

        mPreferences = getSharedPreferences(sharedprofFile, MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()

        // Each default shown here is what is stored and sent if sign-in never saved that key.
        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()

        CustomerRecyclerView = findViewById(R.id.recyclerView)
        CustomerRecyclerView.layoutManager = LinearLayoutManager(this)
        CustomerRecyclerView.setHasFixedSize(true)
        RouteRecyclerView = findViewById(R.id.recyclerViewMenu)
        // Routes scroll horizontally above the vertical customer list.
        RouteRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        RouteRecyclerView.setHasFixedSize(true)

        CustomerArrayList = arrayListOf()
        RouteArrayList = arrayListOf()

        // Restores the route saved by onRouteClick, even from an earlier launch.
        lcRouteName = mPreferences!!.getString("RouteNameSelect", "Route").toString()
        if( lcRouteName != "Route" ) {
            Toast.makeText(this, lcRouteName, Toast.LENGTH_LONG).show()
        }
        getRouteData()

        // The stock request is asynchronous, so the customer list below fills without waiting for
        // it.
        if( lcStoredShowStock == "YES" ) {
            if( internet ) {
                LoadProductData()
            } else if ( !internet ) {
                Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
            }
        }

        // A saved route shows only that route's customers; otherwise every customer is listed.
        if ( lcRouteName != "Route" ) {
            LastSelectedRoute()
        } else {
            getCustomerData()
        }

        val edCustomerSearch = findViewById<EditText>(R.id.edCustomerSearch)
        edCustomerSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Every text change clears the list and reruns the search.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                CustomerArrayList.clear()
                CustomerSearch()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
    }

    private fun CustomerSearch() {
        val lcCustomerSearch = findViewById<EditText>(R.id.edCustomerSearch).text.toString().trim()
        // Read again from preferences because onRouteClick may have changed the route since
        // onCreate.
        lcRouteName = mPreferences!!.getString("RouteNameSelect", "Route").toString()
        CustomerArrayList.clear()
        // The search text is bound inside %…%, so it matches anywhere in the name, and an empty
        // search lists the whole route. With no route chosen, every customer is searched.
        rsCustomer = if (lcRouteName == "Route") db.rawQuery("SELECT cname, cgroupid, ccity, npartyid, camount, nbalance FROM Customer WHERE cname LIKE ? ORDER BY cname", arrayOf("%$lcCustomerSearch%"))
        else db.rawQuery("SELECT cname, cgroupid, ccity, npartyid, camount, nbalance FROM Customer WHERE cgroupid = ? AND cname LIKE ? ORDER BY cname", arrayOf(lcRouteName, "%$lcCustomerSearch%"))
        if( rsCustomer.moveToFirst()) {
            do {
                var lcBalance = ""
                // Only the exact text "0" is blanked: "0" shows as empty, while "150" and "0.0"
                // are shown as they are.
                if( rsCustomer.getString(5) != "0")  lcBalance = rsCustomer.getString(5)
                val customer = Customer(rsCustomer.getString(0), rsCustomer.getString(1), rsCustomer.getString(2), rsCustomer.getString(3), rsCustomer.getString(4), lcBalance)
                CustomerArrayList.add(customer)
            } while (rsCustomer.moveToNext())
        }
        rsCustomer.close()
        CustomerRecyclerView.adapter = CustomerAdapter(CustomerArrayList, this)
    }

    /**
     * Appends without clearing the list first, so it relies on being called only from onCreate
     * while CustomerArrayList is still empty.
     */
    private fun getCustomerData() {
        rsCustomer = db.rawQuery("SELECT cname, cgroupid, ccity, npartyid, camount, nbalance FROM Customer ORDER BY cname", null)
        if( rsCustomer.moveToFirst()) {
            do {
                var lcBalance = ""
                if( rsCustomer.getString(5) != "0")  lcBalance = rsCustomer.getString(5)
                val customer = Customer(rsCustomer.getString(0), rsCustomer.getString(1), rsCustomer.getString(2), rsCustomer.getString(3), rsCustomer.getString(4), lcBalance)
                CustomerArrayList.add(customer)
            } while (rsCustomer.moveToNext())
        }
        CustomerRecyclerView.adapter = CustomerAdapter(CustomerArrayList, this)
    }

    private fun getRouteData() {
        rsRoute = db.rawQuery("SELECT nid, cname FROM Route ORDER BY cname", null)
        if( rsRoute.moveToFirst()) {
            do {
                val route = Route( rsRoute.getString(0), rsRoute.getString(1))
                RouteArrayList.add(route)
            } while (rsRoute.moveToNext())
        }
        // The adapter holds the same list object, so route taps receive Route items from
        // RouteArrayList.
        RouteRecyclerView.adapter = RouteAdapter(RouteArrayList, this)
    }

    /**
     * Saves the tapped route, then lists the customers whose cgroupid equals the route's cname.
     */
    override fun onRouteClick(route: Route, position: Int) {
        CustomerArrayList.clear()
        val lcRouteSelect =  route.cname
        preferencesEditor!!.putString("RouteNameSelect", lcRouteSelect)
        // apply writes to disk in the background, but the in-memory value is updated at once, so
        // CustomerSearch sees the new route right away.
        preferencesEditor!!.apply()
        rsCustomer = db.rawQuery("SELECT cname, cgroupid, ccity, npartyid, camount, nbalance FROM Customer WHERE cgroupid = ? ORDER BY cname", arrayOf(lcRouteSelect))
        if( rsCustomer.moveToFirst()) {
            do {
                var lcBalance = ""
                if( rsCustomer.getString(5) != "0")  lcBalance = rsCustomer.getString(5)
                val customer = Customer(rsCustomer.getString(0), rsCustomer.getString(1), rsCustomer.getString(2), rsCustomer.getString(3), rsCustomer.getString(4), lcBalance)
                CustomerArrayList.add(customer)
            } while (rsCustomer.moveToNext())
        }
        CustomerRecyclerView.adapter = CustomerAdapter(CustomerArrayList, this)
    }

    /**
     * Same query as onRouteClick, but the route comes from preferences instead of a tap.
     */
    fun LastSelectedRoute() {
        CustomerArrayList.clear()
        // This local value shadows the lcRouteName field, so the field is not updated here.
        val lcRouteName = mPreferences!!.getString("RouteNameSelect", "Route").toString()
        rsCustomer = db.rawQuery("SELECT cname, cgroupid, ccity, npartyid, camount, nbalance FROM Customer WHERE cgroupid = ? ORDER BY cname", arrayOf(lcRouteName))
        if( rsCustomer.moveToFirst()) {
            do {
                var lcBalance = ""
                if( rsCustomer.getString(5) != "0")  lcBalance = rsCustomer.getString(5)
                val customer = Customer(rsCustomer.getString(0), rsCustomer.getString(1), rsCustomer.getString(2), rsCustomer.getString(3), rsCustomer.getString(4), lcBalance)
                CustomerArrayList.add(customer)
            } while (rsCustomer.moveToNext())
        }
        CustomerRecyclerView.adapter = CustomerAdapter(CustomerArrayList, this)
    }

    // Fetches current stock levels from the server and stores them in the local Product table
    private fun LoadProductData() {
        progressBar!!.visibility = View.VISIBLE
        // The reply is expected to be a JSON array of objects, each with "nid" and "nstock".
        val stringRequest: StringRequest = object : StringRequest( Method.POST, URL_PRODUCTS, Response.Listener { response ->
            try {
                val jsonArray = JSONArray(response)
                for (i in 0 until jsonArray.length()) {
                    val product = jsonArray.getJSONObject(i)
                    lnProdID = product.getString("nid")
                    lnStock = product.getString("nstock")
                    // A nid with no matching Product row updates nothing and does not raise an
                    // error.
                    db.execSQL("UPDATE Product SET nstock = ? WHERE Product.nid = ?", arrayOf(lnStock, lnProdID))
                }
                // Hidden only after every row has been applied, or when the reply is not a list.
                progressBar!!.visibility = View.GONE
            } catch (e: JSONException) {
                // Rows updated before the bad element keep their new stock, and the rest are
                // skipped.
                progressBar!!.visibility = View.GONE
                e.printStackTrace()
            }
        }, Response.ErrorListener { error -> progressBar!!.visibility = View.GONE
            Toast.makeText(applicationContext, "Registration Error !2$error", Toast.LENGTH_LONG).show() }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["devicecode"] = lcStoredCustomerCode
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName
                return params
            }
        }
        // The timeout is 100000 ms (100 s), with Volley's default retry count and backoff.
        stringRequest.retryPolicy = DefaultRetryPolicy( 100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // A new request queue is created on each call.
        Volley.newRequestQueue(this).add(stringRequest)
    }

    /**
     * Starts a bill for the tapped customer: it saves the customer and the next bill number, then
     * clears the working product quantities.
     */
    override fun onCustomerClick(customer: Customer, position: Int) {
        val lcCustomerNameSelect =  customer.cname
        val lcCustomerNameID =  customer.npartyid.toString()
        rsProduct = db.rawQuery("Select MAX(nBillNo) As nBillNo From Salesorder", null)
        rsProduct.moveToFirst()
        // The next number is one above the highest saved bill, e.g. a maximum of 41 gives bill 42.
        val lnMaxBillNo = rsProduct.getInt(0) +1
        preferencesEditor!!.putString("CustomerNameSelect", lcCustomerNameSelect)
        preferencesEditor!!.putString("CustomerNameID", lcCustomerNameID)
        preferencesEditor!!.putString("BillNo", lnMaxBillNo.toString())
        preferencesEditor!!.apply()
        Toast.makeText(this, "Bill No : $lnMaxBillNo", Toast.LENGTH_LONG).show()
        // Resets every Product row: quantity to 0, unit to cduom and purchase rate to nopurrate,
        // so the new bill starts empty.
        db.execSQL("UPDATE Product SET nqty = 0.0, cuom = cduom, npurrate = nopurrate" )
        // Preferences are applied before MainActivity starts, so reads there get the new values.
        val lcMainActivity = Intent(this, MainActivity::class.java)
        startActivity(lcMainActivity)
    }

    @SuppressLint("SetTextI18n")
    override fun onBalanceClick(customer: Customer, adapterPosition: Int) {
        preferencesEditor!!.putString("CustomerNameSelect", customer.cname)
        preferencesEditor!!.putString("CustomerBalance", customer.nbalance)
        preferencesEditor!!.putString("CustomerNameID", customer.npartyid)
        preferencesEditor!!.apply()
        var lnPartyid = ""
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.activity_receipt)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvReceiptCustomer = dialog.findViewById<TextView>(R.id.tvReceiptCustomer)
        // Reads back the values stored just above, so the dialog shows this customer's name and
        // balance.
        tvReceiptCustomer.text = mPreferences!!.getString("CustomerNameSelect", "Customer")
        val tvReceiptBalance = dialog.findViewById<TextView>(R.id.tvReceiptBalance)
        tvReceiptBalance.text = "Rs." + mPreferences!!.getString("CustomerBalance", "Balance")
        lnPartyid = mPreferences!!.getString("CustomerNameID", "PartyID").toString()
        rsReceipt = db.rawQuery( "SELECT nreceived, ctype FROM Receipt WHERE npartyid = ?", arrayOf(lnPartyid) )
        // With a saved receipt, its amount and type are filled in; otherwise the amount field is
        // left empty.
        if( rsReceipt.count == 0 ) {
            dialog.findViewById<EditText>(R.id.edReceivedAmount).setText("")
        }
        else
        if( rsReceipt.moveToFirst() ) {
            dialog.findViewById<EditText>(R.id.edReceivedAmount).setText( rsReceipt.getString(0) )
            dialog.findViewById<Button>(R.id.btType).text = rsReceipt.getString(1)

        }

        dialog.findViewById<Button>(R.id.btType).setOnClickListener {
            // Any label other than "CASH" switches to "CASH", so the button only ever toggles
            // between the two values.
            if (dialog.findViewById<Button>(R.id.btType).text == "CASH") dialog.findViewById<Button>(R.id.btType).text = "ONLINE"
            else dialog.findViewById<Button>(R.id.btType).text = "CASH"
        }

        dialog.findViewById<Button>(R.id.btReceiptSave).setOnClickListener {
            lcCustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer").toString()
            lnPartyid = mPreferences!!.getString("CustomerNameID", "PartyID").toString()
            lnReceived = dialog.findViewById<EditText>(R.id.edReceivedAmount).text.toString()
            lcType = dialog.findViewById<Button>(R.id.btType).text.toString()
            // An empty field counts as 0. The amount may have a decimal part, e.g. 12.50.
            if( lnReceived == "" ) lnReceived = "0"
            // An amount of 12.50 deletes the old row and saves the new one; an amount of 0 or
            // below only deletes.
            if (lnReceived.toDouble()> 0) {
                // Deleting before inserting replaces the previous receipt instead of adding a
                // second one.
                db.execSQL( "DELETE FROM Receipt WHERE nPartyid = ?", arrayOf(lnPartyid))
                db.execSQL("INSERT INTO Receipt (ccustomer, npartyid, nreceived, ctype) VALUES (?, ?, ?, ?)", arrayOf(lcCustomerName, lnPartyid, lnReceived, lcType) )
            }
            else {
                db.execSQL( "DELETE FROM Receipt WHERE nPartyid = ?", arrayOf(lnPartyid))
            }
            // The dialog closes only through the save button here, after the Receipt table has
            // been updated.
            dialog.dismiss()
        }

        dialog.show()
    }
}
