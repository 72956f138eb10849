/*
 * An order-taking screen that lists companies across the top and their products below, and records
 * quantities and free-goods entries for the current bill in a local SQLite database. Preferences
 * supply the signed-in device details, the selected customer, the bill number and three display
 * flags. Every product list is rebuilt the same way: a Product query fills the shared
 * ProductArrayList, and a new ProductAdapter is built over it. Quantity taps write Salesorder rows
 * and mirror them into Product, then recompute the bill total. The refresh button either downloads
 * four tables over HTTP POST or reloads the lists.
 */
package com.example.order02

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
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
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONArray
import org.json.JSONException

/**
 * The adapters call back into onCompanyClick, onQtyClick and onFreeClick, so this activity is the
 * only place where a tap in either list turns into a database write.
 */
class MainActivity : AppCompatActivity(), CompanyAdapter.OnCompanyNameClickListener,
    ProductAdapter.OnQtyClickListener {
    /**
     * The one database handle for every query and write in the activity. It is set in onCreate
     * before any list or total is built.
     */
    lateinit var db: SQLiteDatabase
    /**
     * Created once in onCreate and reused. Only onCompanyClick writes through it.
     */
    var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * Every key read here comes from this preferences file: the sign-in details,
     * CustomerNameSelect, CustomerNameID, BillNo and CompanyNameSelect.
     */
    var mPreferences: SharedPreferences? = null
    /**
     * These cursor fields are overwritten by each query that uses them, so their contents stay
     * valid only within the method that just ran the query.
     */
    lateinit var rsCompany: Cursor
    lateinit var rsProduct: Cursor
    lateinit var rsCustomer: Cursor
    lateinit var rsSales: Cursor
    /**
     * LoadProductData and LoadCustomerData show it. Each of them hides it again on success, on a
     * parse failure and on a network error.
     */
    var progressBar: ProgressBar? = null

    /**
     * Each endpoint is POSTed the same four sign-in fields by its Load method, and its reply is
     * parsed as a JSON array of row objects.
     */
    var URL_PRODUCTS = "http://orders.example/php/agency/product2.php"
    var URL_COMPANY = "http://orders.example/php/agency/company.php"
    var URL_CUSTOMER = "http://orders.example/php/agency/customer3.php"
    var URL_ROUTE = "http://orders.example/php/agency/route.php"
    /**
     * The name of the shared-preferences file that mPreferences opens.
     */
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"

    private lateinit var CompanyRecyclerView: RecyclerView
    private lateinit var ProductRecyclerView: RecyclerView
    /**
     * Rebuilt from the CompanyName table by getCompanyData and shown in the horizontal list.
     */
    private lateinit var CompanyArrayList: ArrayList<Company>
    /**
     * Shared by all four product loaders and by the search watcher. Each of them clears it first,
     * so it only ever holds the result of the latest query.
     */
    private lateinit var ProductArrayList: ArrayList<Product>

    lateinit var rsFree: Cursor
    lateinit var rsPurRate: Cursor
    /**
     * Holds the SignedInDeviceName preference, which is sent as the devicecode POST field.
     */
    var lcStoredCustomerCode: String = ""
    var lcStoredServer: String = ""
    var lcStoredDBName: String = ""
    var lcStoredUserName: String = ""
    var lcStoredDateTime: String = ""
    var lcStoredDeviceSerialNo: String = ""
    var lcStoredLastCheckDate: String = ""
    /**
     * These three display flags default to "NO" and are handed unchanged to every ProductAdapter
     * this activity builds.
     */
    var lcStoredShowPcePerUnit: String = ""
    var lcStoredShowRate: String = ""
    var lcStoredShowStock: String = ""
    /**
     * Holds the nopurrate of the product whose free dialog was opened last, with an empty value
     * turned into "0". Saving with a blank rate falls back to it.
     */
    var lcPrevPurRate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Connectivity is checked once here. The refresh click handler captures this value, so a
        // network that drops or returns after onCreate is not noticed until the activity is
        // created again.
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val lcNetworkInfo = connectivityManager.allNetworkInfo
        val internet = NetCheck.haveNetwork(lcNetworkInfo)

        mPreferences = getSharedPreferences(sharedprofFile, Context.MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()

        val dbHelper = MyHelper(applicationContext)
        db = dbHelper.readableDatabase
        progressBar = findViewById<ProgressBar>(R.id.prograss)
        progressBar!!.visibility = View.GONE
        val CustomerIDSelect = findViewById<Button>(R.id.tvCustomerName)
        // The button shows the selected customer's name, or "Customer". onQtyClick, onFreeClick
        // and CalculateTotal compare against that literal to decide whether a customer is chosen.
        CustomerIDSelect.text = mPreferences!!.getString("CustomerNameSelect", "Customer")

        // Each key falls back to a placeholder word when it is missing, and that placeholder is
        // then sent to the server as-is.
        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredDateTime = mPreferences!!.getString("SignedInDateTime", "DateTime").toString()
        lcStoredDeviceSerialNo =
            mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
        lcStoredLastCheckDate =
            mPreferences!!.getString("SignedInDeviceLastCheckDate", "LastCheckDate").toString()
        lcStoredShowPcePerUnit =
            mPreferences!!.getString("ShowPcePerUnit", "NO").toString()
        lcStoredShowRate =
            mPreferences!!.getString("ShowRate", "NO").toString()
        lcStoredShowStock =
            mPreferences!!.getString("ShowStock", "NO").toString()

        ProductRecyclerView = findViewById(R.id.recyclerView)
        ProductRecyclerView.layoutManager = LinearLayoutManager(this)
        ProductRecyclerView.setHasFixedSize(true)

        CompanyRecyclerView = findViewById(R.id.recyclerViewMenu)
        // Companies scroll sideways as a menu strip, and products scroll vertically below it.
        CompanyRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        CompanyRecyclerView.setHasFixedSize(true)

        ProductArrayList = ArrayList()
        CompanyArrayList = ArrayList()

        val btSummary = findViewById<Button>(R.id.btSummary)
        btSummary.setOnClickListener {
            val intent = Intent(this, TempViewActivity::class.java)
            startActivity(intent)
        }
        val CustomerName = findViewById<Button>(R.id.tvCustomerName)
        CustomerName.setOnClickListener {
            val intent = Intent(this, CustomerActivity::class.java)
            startActivity(intent)
        }

        // The order matters. CalculateTotal prices the bill from Product.npurrate as it stands
        // before showBillDetails resets it. showBillDetails must then run before the product list
        // is built, so the quantities and rates shown come from the current bill.
        getCompanyData()
        CalculateTotal()
        showBillDetails()

        val CompanyName = mPreferences!!.getString("CompanyNameSelect", "Company")
        val lcCompanyName = CompanyName.toString()
        // A company chosen in an earlier session, stored by onCompanyClick, reopens the list
        // filtered to that company. Otherwise every product is listed.
        if (lcCompanyName != "Company") {
            Toast.makeText(this, lcCompanyName, Toast.LENGTH_LONG).show()
        }
        if (lcCompanyName != "Company") {
            LastSelectedProduct()
        } else {
            getProductData()
        }

        // The refresh button's text holds its mode: "D" downloads, "C" dials the customer
        val btRefresh = findViewById<Button>(R.id.btRefresh)
        // The summary button still reads "Summary" only while CalculateTotal has not written a
        // total, which happens when no customer is selected. With a customer selected,
        // CalculateTotal sets the refresh text to "C". For example, summary "Rs.250" with refresh
        // "C" takes the dial branch.
        btRefresh.setOnClickListener {
            val btSummary = findViewById<Button>(R.id.btSummary)
            if (btSummary.text == "Summary") {
                if (internet) {
                    // The four downloads run independently. Each one replaces its own table in its
                    // own callback, so the lists are not rebuilt here. Switching the text to "R"
                    // makes the next tap reload the lists from the freshly filled tables and go
                    // back to "D".
                    if (btRefresh.text == "D") {
                        btRefresh.setBackgroundResource(R.drawable.refresh)
                        Toast.makeText(this, "Downloading. Please Wait.", Toast.LENGTH_LONG).show()
                        LoadCompanyData()
                        LoadProductData()
                        LoadCustomerData()
                        LoadRouteData()
                        btRefresh.text = "R"
                    } else {
                        btRefresh.setBackgroundResource(R.drawable.download)
                        // This is the reload half of the toggle. It rebuilds the company strip and
                        // the full product list from whatever the tables now hold.
                        getCompanyData()
                        getProductData()
                        btRefresh.text = "D"
                    }
                } else if (!internet) {
                    Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
                }
            } else if (btRefresh.text == "C") {
                // The phone number comes from the locally downloaded Customer table, matched on
                // the saved party id.
                val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
                rsCustomer =
                    db.rawQuery(
                        "Select cphone from customer where npartyid = ?",
                        arrayOf(CustomerID.toString())
                    )
                // A missing row or a NULL phone both become an empty string, which then fails the
                // length test below.
                var CustomerPhone = if (rsCustomer.moveToFirst()) rsCustomer.getString(0).orEmpty() else ""
                rsCustomer.close()
                // Only the first ten characters are dialled. For example, "9876543210, 0421"
                // becomes "9876543210", while a 9-character value is not dialled at all.
                // ACTION_DIAL only opens the dialler with the number filled in.
                if (CustomerPhone.length >= 10) {
                    CustomerPhone = CustomerPhone.substring(0, 10)
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + CustomerPhone))
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "No Phone Number", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this, "No Phone Number", Toast.LENGTH_LONG).show()
            }
        }

        val edProductSearch = findViewById<EditText>(R.id.edProductSearch)
        edProductSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every keystroke re-runs the search query and replaces the adapter. The clear here is
            // repeated inside ProductSearch.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                ProductArrayList.clear()
                ProductSearch()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * Lists products whose name contains the trimmed search text anywhere. A blank box becomes the
     * pattern "%%", which matches every non-NULL name. The term is bound as a parameter, so quotes
     * are literal, but % and _ typed by the user still act as LIKE wildcards.
     */
    private fun ProductSearch() {
        val lcProductSearch = findViewById<EditText>(R.id.edProductSearch)
        val lcSearch = lcProductSearch.text.toString().trim()
        ProductArrayList.clear()
        rsProduct =
            db.rawQuery(
                "SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product WHERE cname LIKE ? ORDER BY norderby, cname",
                arrayOf("%" + lcSearch + "%")
            )
        // This mapping is repeated in all four product loaders. Column 4 (nperunit) gets a "Qty.
        // N" label unless it is exactly "1". Column 7 is the rate rounded by SQLite ROUND, which
        // returns a real, so 45.6 shows as "Rs. 46.0" and a zero rate shows nothing. nstock is
        // passed twice, and nqty is parsed as a Double.
        if (rsProduct.moveToFirst()) {
            do {
                var lcPerUnit = ""
                if (rsProduct.getString(4) != "1") {
                    lcPerUnit = "Qty. " + rsProduct.getString(4)
                }
                var lnpurrate = ""
                if (rsProduct.getString(7).toDouble() > 0) {
                    lnpurrate = "Rs. " + rsProduct.getString(7)
                }
                ProductArrayList.add(
                    Product(
                        rsProduct.getString(0),
                        rsProduct.getString(1),
                        rsProduct.getString(2),
                        rsProduct.getString(3),
                        rsProduct.getString(4),
                        rsProduct.getString(5),
                        lcPerUnit,
                        rsProduct.getString(5),
                        rsProduct.getString(6).toDouble(),
                        lnpurrate
                    )
                )
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()
        // A new adapter is built over the same list object each time, so the previous adapter's
        // rows are replaced rather than updated in place.
        val adapter =
            ProductAdapter(
                ProductArrayList,
                this,
                lcStoredShowPcePerUnit,
                lcStoredShowRate,
                lcStoredShowStock
            )
        ProductRecyclerView.adapter = adapter
    }

    /**
     * Lists every product, ordered by norderby and then by name. Its row mapping matches
     * ProductSearch and LastSelectedProduct.
     */
    private fun getProductData() {
        ProductArrayList.clear()
        rsProduct =
            db.rawQuery(
                "SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product ORDER BY norderby, cname",
                null
            )
        if (rsProduct.moveToFirst()) {
            do {
                var lcPerUnit = ""
                if (rsProduct.getString(4) != "1") {
                    lcPerUnit = "Qty. " + rsProduct.getString(4)
                }
                var lnpurrate = ""
                if (rsProduct.getString(7).toDouble() > 0) {
                    lnpurrate = "Rs. " + rsProduct.getString(7)
                }
                ProductArrayList.add(
                    Product(
                        rsProduct.getString(0),
                        rsProduct.getString(1),
                        rsProduct.getString(2),
                        rsProduct.getString(3),
                        rsProduct.getString(4),
                        rsProduct.getString(5),
                        lcPerUnit,
                        rsProduct.getString(5),
                        rsProduct.getString(6).toDouble(),
                        lnpurrate
                    )
                )
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()
        val adapter =
            ProductAdapter(
                ProductArrayList,
                this,
                lcStoredShowPcePerUnit,
                lcStoredShowRate,
                lcStoredShowStock
            )
        ProductRecyclerView.adapter = adapter
    }

    /**
     * Makes the Product table reflect one bill. It first resets every product to quantity 0 and
     * its downloaded rate nopurrate, then copies each Salesorder line of the saved BillNo onto the
     * matching product. For example, a line with nid 7, qty 3, uom "Cs" and rate 120 gives product
     * 7 those values, while all other products stay at 0 and their original rate.
     */
    fun showBillDetails() {
        var lnProdID: String
        var lnRecdQty: String
        var lcUOM: String
        var lnPurRate: String
        val BillNo = mPreferences!!.getString("BillNo", "BillNo")
        // Without this reset, quantities and rates from a previous bill would stay on products
        // that the current bill does not contain.
        db.execSQL("UPDATE Product SET nqty = 0.0, npurrate = nopurrate")
        rsProduct =
            db.rawQuery("Select nid, nqty, cuom, npurrate From Salesorder Where nbillno = ?", arrayOf(BillNo.toString()))
        if (rsProduct.moveToFirst()) {
            do {
                lnProdID = rsProduct.getString(0)
                lnRecdQty = rsProduct.getString(1)
                lcUOM = rsProduct.getString(2)
                lnPurRate = rsProduct.getString(3)
                // The quantity and rate are bound through sqlNumber, so whole numbers bind as
                // integers and the rest as reals. Text that is neither makes sqlNumber throw.
                db.execSQL(
                    "UPDATE Product SET cuom = ?, nqty = ?, npurrate = ? Where nid = ?",
                    arrayOf<Any?>(lcUOM, sqlNumber(lnRecdQty), sqlNumber(lnPurRate), lnProdID)
                )
            } while (rsProduct.moveToNext())
        }
    }

    /**
     * Rebuilds the list for the company saved under CompanyNameSelect. The company strip holds
     * CompanyName.cname, and products are matched on ccompanyid against that same name, so a
     * product's ccompanyid has to carry the company's name to appear.
     */
    fun LastSelectedProduct() {
        ProductArrayList.clear()
        val CompanyName = mPreferences!!.getString("CompanyNameSelect", "Company")
        val lcCompanyName = CompanyName.toString()
        rsProduct =
            db.rawQuery(
                "SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product WHERE ccompanyid = ? ORDER BY norderby,cname",
                arrayOf(lcCompanyName)
            )
        if (rsProduct.moveToFirst()) {
            do {
                var lcPerUnit = ""
                if (rsProduct.getString(4) != "1") {
                    lcPerUnit = "Qty. " + rsProduct.getString(4)
                }
                var lnpurrate = ""
                if (rsProduct.getString(7).toDouble() > 0) {
                    lnpurrate = "Rs. " + rsProduct.getString(7)
                }
                ProductArrayList.add(
                    Product(
                        rsProduct.getString(0),
                        rsProduct.getString(1),
                        rsProduct.getString(2),
                        rsProduct.getString(3),
                        rsProduct.getString(4),
                        rsProduct.getString(5),
                        lcPerUnit,
                        rsProduct.getString(5),
                        rsProduct.getString(6).toDouble(),
                        lnpurrate
                    )
                )
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()
        val adapter =
            ProductAdapter(
                ProductArrayList,
                this,
                lcStoredShowPcePerUnit,
                lcStoredShowRate,
                lcStoredShowStock
            )
        ProductRecyclerView.adapter = adapter
    }

    /**
     * Replaces the Product table with the server's list. The reply must be a JSON array of
     * objects, each having every key read below.
     */
    private fun LoadProductData() {
        // One ContentValues is reused for every row. Every key is put again on each pass, so no
        // value carries over from the previous object.
        val cv = ContentValues()
        progressBar!!.visibility = View.VISIBLE
        val stringRequest = object : StringRequest(Request.Method.POST,
            URL_PRODUCTS,
            Response.Listener { response ->
                try {
                    val jsonArray = JSONArray(response)
                    // The old rows go only once the reply has parsed, so a failed download keeps them.
                    db.delete("Product", "1", null)
                    // If an object lacks a key, getString throws partway through the loop. Rows
                    // inserted before it stay, so the table then holds only part of the list.
                    for (i in 0 until jsonArray.length()) {
                        val `object` = jsonArray.getJSONObject(i)
                        cv.put("ccompanyid", `object`.getString("ccompanyid"))
                        cv.put("cname", `object`.getString("cname"))
                        cv.put("cuom", `object`.getString("cuom"))
                        // The unit goes into both cuom and cduom, and the rate into both npurrate
                        // and nopurrate. nopurrate keeps the downloaded rate that showBillDetails
                        // restores and the free dialog falls back to, while npurrate can be
                        // overridden per bill.
                        cv.put("cduom", `object`.getString("cuom"))
                        cv.put("nid", `object`.getString("nid"))
                        cv.put("nopurrate", `object`.getString("npurrate"))
                        cv.put("npurrate", `object`.getString("npurrate"))
                        cv.put("nperunit", `object`.getString("nperunit"))
                        cv.put("nstock", `object`.getString("nstock"))
                        cv.put("nqty", `object`.getString("nqty"))
                        cv.put("norderby", `object`.getString("norderby"))
                        db.insert("Product", null, cv)
                    }
                    progressBar!!.visibility = View.GONE
                } catch (e: JSONException) {
                    progressBar!!.visibility = View.GONE
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                progressBar!!.visibility = View.GONE
                Toast.makeText(
                    applicationContext,
                    "Registration Error !2$error",
                    Toast.LENGTH_LONG
                ).show()
            }) {
            // Volley calls this when it builds the form body, so the stored sign-in values are
            // read at send time, not when the request is created.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["devicecode"] = lcStoredCustomerCode
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName
                return params
            }
        }
        // Each attempt may take up to 100000 ms (100 s), with Volley's default retry count and
        // backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            100000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Each Load method creates its own request queue, so the four downloads started together
        // do not share one.
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * Fills the horizontal strip with every CompanyName row, in table order.
     */
    private fun getCompanyData() {
        CompanyArrayList.clear()
        rsCompany = db.rawQuery("SELECT cname FROM CompanyName", null)
        if (rsCompany.moveToFirst()) {
            do {
                CompanyArrayList.add(Company(rsCompany.getString(0)))
            } while (rsCompany.moveToNext())
        }
        val adapter = CompanyAdapter(CompanyArrayList, this)
        CompanyRecyclerView.adapter = adapter
    }

    /**
     * Replaces the CompanyName table. Unlike the product and customer downloads, it does not touch
     * the progress bar.
     */
    private fun LoadCompanyData() {
        val cv = ContentValues()
        val stringRequest = object : StringRequest(Request.Method.POST,
            URL_COMPANY,
            Response.Listener { response ->
                try {
                    val jsonArray = JSONArray(response)
                    // A where clause of "1" is always true, so every row is deleted. As with
                    // products, this happens only after the reply has parsed as an array.
                    db.delete("CompanyName", "1", null)
                    for (i in 0 until jsonArray.length()) {
                        val `object` = jsonArray.getJSONObject(i)
                        cv.put("cname", `object`.getString("cname"))
                        db.insert("CompanyName", null, cv)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(
                    applicationContext,
                    "Registration Error !2$error",
                    Toast.LENGTH_LONG
                ).show()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["devicecode"] = lcStoredCustomerCode
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName
                return params
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            100000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * Replaces the Customer table, including the cphone used by the dial branch and the npartyid
     * that CalculateTotal writes camount against.
     */
    private fun LoadCustomerData() {
        val cv = ContentValues()
        progressBar!!.visibility = View.VISIBLE
        val stringRequest = object : StringRequest(Request.Method.POST,
            URL_CUSTOMER,
            Response.Listener { response ->
                try {
                    val jsonArray = JSONArray(response)
                    db.delete("Customer", "1", null)
                    for (i in 0 until jsonArray.length()) {
                        val `object` = jsonArray.getJSONObject(i)
                        cv.put("cname", `object`.getString("cname"))
                        cv.put("cgroupid", `object`.getString("cgroupid"))
                        cv.put("ccity", `object`.getString("ccity"))
                        cv.put("npartyid", `object`.getString("npartyid"))
                        cv.put("cphone", `object`.getString("cphone"))
                        cv.put("nbalance", `object`.getString("nbalance"))
                        db.insert("Customer", null, cv)
                    }
                    progressBar!!.visibility = View.GONE
                } catch (e: JSONException) {
                    progressBar!!.visibility = View.GONE
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                progressBar!!.visibility = View.GONE
                Toast.makeText(
                    applicationContext,
                    "Registration Error !2$error",
                    Toast.LENGTH_LONG
                ).show()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["devicecode"] = lcStoredCustomerCode
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName
                return params
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            100000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * Replaces the Route table with id and name pairs. Nothing else in this activity reads that
     * table.
     */
    private fun LoadRouteData() {
        val cv = ContentValues()
        val stringRequest = object : StringRequest(
            Request.Method.POST,
            URL_ROUTE,
            Response.Listener { response ->
                try {
                    val jsonArray = JSONArray(response)
                    db.delete("Route", "1", null)
                    for (i in 0 until jsonArray.length()) {
                        val `object` = jsonArray.getJSONObject(i)
                        cv.put("nid", `object`.getString("nid"))
                        cv.put("cname", `object`.getString("cname"))
                        db.insert("Route", null, cv)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(
                    applicationContext,
                    "Registration Error !2$error",
                    Toast.LENGTH_LONG
                ).show()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["devicecode"] = lcStoredCustomerCode
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName
                return params
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            100000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * Saves the tapped company so that the next onCreate reopens on it through
     * LastSelectedProduct. It then lists that company's products with the same mapping as the
     * other loaders. apply writes the preference asynchronously.
     */
    override fun onCompanyClick(company: Company, position: Int) {
        ProductArrayList.clear()
        val lcCompanySelect = company.cname
        preferencesEditor!!.putString("CompanyNameSelect", lcCompanySelect)
        preferencesEditor!!.apply()
        rsProduct =
            db.rawQuery(
                "SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product WHERE ccompanyid = ? ORDER BY norderby,cname",
                arrayOf(lcCompanySelect.toString())
            )
        if (rsProduct.moveToFirst()) {
            do {
                var lcPerUnit = ""
                if (rsProduct.getString(4) != "1") {
                    lcPerUnit = "Qty. " + rsProduct.getString(4)
                }
                var lnpurrate = ""
                if (rsProduct.getString(7).toDouble() > 0) {
                    lnpurrate = "Rs. " + rsProduct.getString(7)
                }
                ProductArrayList.add(
                    Product(
                        rsProduct.getString(0),
                        rsProduct.getString(1),
                        rsProduct.getString(2),
                        rsProduct.getString(3),
                        rsProduct.getString(4),
                        rsProduct.getString(5),
                        lcPerUnit,
                        rsProduct.getString(5),
                        rsProduct.getString(6).toDouble(),
                        lnpurrate
                    )
                )
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()
        val adapter =
            ProductAdapter(
                ProductArrayList,
                this,
                lcStoredShowPcePerUnit,
                lcStoredShowRate,
                lcStoredShowStock
            )
        ProductRecyclerView.adapter = adapter
    }

    /**
     * The adapter passes its list and the tapped position. The quantity is taken from that Product
     * object, not from the database. With a customer selected, the tap becomes a Salesorder
     * insert, update or delete for the saved bill, is mirrored into Product, and the total is
     * recomputed. Without a customer, only the two buttons change.
     */
    override fun onQtyClick(name: ArrayList<Product>, position: Int) {
        val lcCustomerSelect = findViewById<Button>(R.id.tvCustomerName)
        if (lcCustomerSelect.text != "Customer") {
            val CustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer")
            val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
            val BillNo = mPreferences!!.getString("BillNo", "No")
            val lcCustomerName = CustomerName.toString()
            val lcCustomerID = CustomerID.toString()
            val lnProdID = name[position].nid!!
            val lnQty = name[position].nqty!!
            val lcUOM = name[position].cuom!!
            var lnPurRate = ""

            // The line's rate is taken from Product when the line is first added. The update
            // branch below changes only the unit and quantity, so a stored rate survives later
            // quantity changes.
            rsPurRate = db.rawQuery("SELECT npurrate FROM Product WHERE nid = ?", arrayOf(lnProdID))
            if (rsPurRate.count != 0) {
                if (rsPurRate.moveToFirst()) {
                    lnPurRate = rsPurRate.getString(0)
                }
            }
            rsPurRate.close()

            // A bill number of "0" means no bill is open, so nothing is written. The rate lookup
            // above has already run by then.
            if (BillNo == "0") {
                return
            }

            rsProduct =
                db.rawQuery(
                    "SELECT ccustomer, nid, nqty FROM Salesorder WHERE nid = ? AND nBillNo = ?",
                    arrayOf(lnProdID, BillNo.toString())
                )
            // Without an existing line, a positive quantity inserts one. With an existing line, a
            // positive quantity updates it and zero or less deletes it. With no line and no
            // quantity, nothing happens. For example, tapping a product from 2 down to 0 removes
            // its line.
            if (rsProduct.count == 0) {
                if (lnQty > 0) {
                    db.execSQL("INSERT INTO Salesorder (ccustomer, nid, nqty, npartyid, cuom, nbillno, npurrate) VALUES (?,?,?,?,?,?,?)", arrayOf<Any?>(lcCustomerName, lnProdID, lnQty, lcCustomerID, lcUOM, sqlNumber(BillNo), sqlNumber(lnPurRate)))
                }
            } else {
                if (lnQty > 0) {
                    db.execSQL("UPDATE Salesorder SET cuom = ?, nqty = ? WHERE nid = ? AND nBillNo = ?", arrayOf<Any?>(lcUOM, lnQty, sqlNumber(lnProdID), sqlNumber(BillNo)))
                } else {
                    db.execSQL("DELETE FROM Salesorder WHERE nid = ? AND nBillNo = ?", arrayOf<Any?>(sqlNumber(lnProdID), sqlNumber(BillNo)))
                }
            }
            rsProduct.close()
            // Product.nqty is kept equal to the bill line, matching what showBillDetails would
            // rebuild, so the list and the bill agree without a reload.
            if (lnQty > 0) {
                db.execSQL("UPDATE Product SET nqty = ?, cuom = ? WHERE nid = ?", arrayOf<Any?>(lnQty, lcUOM, sqlNumber(lnProdID)))
            } else {
                db.execSQL("UPDATE Product SET nqty = 0.0 WHERE nid = ?", arrayOf<Any?>(sqlNumber(lnProdID)))
            }
            CalculateTotal()
        } else {
            // The whole Salesorder table is checked, across every bill. Any row at all shows
            // "Rs.0" and the phone icon. Only this branch and the empty-table branch change the
            // button text that the refresh handler reads.
            rsSales = db.rawQuery("SELECT * FROM Salesorder", null)
            if (rsSales.count != 0) {
                val btSummary = findViewById<Button>(R.id.btSummary)
                btSummary.text = "Rs.0"
                val btRefresh = findViewById<Button>(R.id.btRefresh)
                btRefresh.setBackgroundResource(R.drawable.phonecall)
            } else {
                val btSummary = findViewById<Button>(R.id.btSummary)
                btSummary.text = "Summary"
                val btRefresh = findViewById<Button>(R.id.btRefresh)
                btRefresh.setBackgroundResource(R.drawable.download)
                btRefresh.text = "D"
            }
            rsSales.close()
        }
    }

    /**
     * The free dialog opens only when a customer is selected and the bill number is not "0".
     * Otherwise the customer picker opens. The dialog is prefilled with the product name, its
     * current rate, and any free entry this bill already holds for the product.
     */
    override fun onFreeClick(name: ArrayList<Product>, adapterPosition: Int) {
        val lcCustomerSelect = findViewById<Button>(R.id.tvCustomerName)
        val lnBillNo = mPreferences!!.getString("BillNo", "No")
        if (lcCustomerSelect.text != "Customer" && lnBillNo.toString() != "0") {
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.activity_free)
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            val tvFreeProduct = dialog.findViewById<TextView>(R.id.tvFreeProduct)
            val lcFreeProduct = name[adapterPosition].cname!!
            tvFreeProduct.text = lcFreeProduct

            val lcCustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer").toString()
            val lnPartyid = mPreferences!!.getString("CustomerNameID", "PartyID").toString()
            val lnProdID = name[adapterPosition].nid!!

            // The rate field shows the current npurrate. nopurrate is kept as the fallback for a
            // blank rate, with an empty value replaced by "0".
            rsPurRate =
                db.rawQuery("SELECT npurrate, nopurrate FROM Product WHERE nid = ?", arrayOf(lnProdID))
            if (rsPurRate.count != 0) {
                if (rsPurRate.moveToFirst()) {
                    val edSalRate = dialog.findViewById<EditText>(R.id.edSalRate)
                    edSalRate.setText(rsPurRate.getString(0))
                    lcPrevPurRate = rsPurRate.getString(1)
                    if (lcPrevPurRate == "") {
                        lcPrevPurRate = "0"
                    }
                }
            }
            rsPurRate.close()

            // A saved free row for this bill and product prefills the quantity, the discount
            // percentage and the FREE or MAIN label.
            rsFree =
                db.rawQuery("SELECT nqty, ndiscper, cfree FROM Freeorder WHERE nbillno = ? AND nid = ?", arrayOf(lnBillNo.toString(), lnProdID))
            if (rsFree.count != 0) {
                if (rsFree.moveToFirst()) {
                    val edFreeQty = dialog.findViewById<EditText>(R.id.edFreeQty)
                    edFreeQty.setText(rsFree.getString(0))
                    val edDiscPer = dialog.findViewById<EditText>(R.id.edDiscPer)
                    edDiscPer.setText(rsFree.getString(1))
                    val btMainFree = dialog.findViewById<Button>(R.id.btMainFree)
                    btMainFree.text = rsFree.getString(2)
                }
            }
            rsFree.close()

            val btFreeSave = dialog.findViewById<Button>(R.id.btFreeSave)
            btFreeSave.setOnClickListener {
                if (lnBillNo == "0") {
                    Toast.makeText(this, "Invalid Bill Number.", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } else if (dialog.findViewById<EditText>(R.id.edSalRate).text.toString() == "" && dialog.findViewById<EditText>(
                        R.id.edFreeQty
                    ).text.toString() == "" && dialog.findViewById<EditText>(R.id.edDiscPer).text.toString() == ""
                ) {
                    db.execSQL("DELETE FROM Freeorder WHERE nbillno = ? AND nid = ?", arrayOf<Any?>(sqlNumber(lnBillNo), sqlNumber(lnProdID)))
                    dialog.dismiss()
                } else {
                    // Blank fields are filled before reading: quantity and discount become 0, and
                    // the rate becomes lcPrevPurRate. For example, entering only a quantity of 2
                    // saves qty 2, discount 0 and the original downloaded rate.
                    if (dialog.findViewById<EditText>(R.id.edFreeQty).text.toString() == "") {
                        dialog.findViewById<EditText>(R.id.edFreeQty).setText("0")
                    }
                    if (dialog.findViewById<EditText>(R.id.edDiscPer).text.toString() == "") {
                        dialog.findViewById<EditText>(R.id.edDiscPer).setText("0")
                    }
                    if (dialog.findViewById<EditText>(R.id.edSalRate).text.toString() == "") {
                        dialog.findViewById<EditText>(R.id.edSalRate).setText(lcPrevPurRate)
                    }
                    // These read the fields after the blanks have been filled, so sqlNumber always
                    // sees the filled values.
                    val lnQty = dialog.findViewById<EditText>(R.id.edFreeQty).text
                    val lcFree = dialog.findViewById<Button>(R.id.btMainFree).text
                    val lnDiscPer = dialog.findViewById<EditText>(R.id.edDiscPer).text
                    val lnSalRate = dialog.findViewById<EditText>(R.id.edSalRate).text

                    // The chosen rate is written to both Product and this bill's sales line.
                    // showBillDetails later copies the line's rate back onto the product, so the
                    // override persists for this bill.
                    db.execSQL("UPDATE Product SET npurrate = ? WHERE nid = ?", arrayOf<Any?>(sqlNumber(lnSalRate), sqlNumber(lnProdID)))
                    db.execSQL("UPDATE SalesOrder SET npurrate = ? WHERE nbillno = ? AND nid = ?", arrayOf<Any?>(sqlNumber(lnSalRate), sqlNumber(lnBillNo), sqlNumber(lnProdID)))

                    // Deleting before inserting keeps at most one Freeorder row for each bill and
                    // product.
                    db.execSQL("DELETE FROM Freeorder WHERE nbillno = ? AND nid = ?", arrayOf<Any?>(sqlNumber(lnBillNo), sqlNumber(lnProdID)))
                    db.execSQL("INSERT INTO Freeorder (ccustomer, nid, nqty, npartyid, nbillno, cfree, ndiscper) VALUES (?,?,?,?,?,?,?)", arrayOf<Any?>(lcCustomerName, lnProdID, sqlNumber(lnQty), lnPartyid, sqlNumber(lnBillNo), lcFree.toString(), sqlNumber(lnDiscPer)))
                    dialog.dismiss()
                }
            }

            // Toggles the label between FREE and MAIN. The label's current text is what gets
            // stored in cfree.
            val btMainFree = dialog.findViewById<Button>(R.id.btMainFree)
            btMainFree.setOnClickListener {
                if (btMainFree.text == "FREE") {
                    btMainFree.text = "MAIN"
                } else {
                    btMainFree.text = "FREE"
                }
            }
            dialog.show()
        } else {
            val intent = Intent(this, CustomerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * With a customer selected, this switches the refresh button to dial mode and totals the bill.
     * "Cs" lines count rate × qty, and other lines count rate × qty / nperunit. For example, a
     * rate of 120 gives 2 Cs = 240 and 6 Pcs with nperunit 12 = 60, for "Rs.300". The total is
     * stored on the customer as camount.
     */
    private fun CalculateTotal() {
        var lnTotal = 0.0
        val lcCustomerSelect = findViewById<Button>(R.id.tvCustomerName)
        if (lcCustomerSelect.text != "Customer") {
            val btRefresh = findViewById<Button>(R.id.btRefresh)
            btRefresh.setBackgroundResource(R.drawable.phonecall)
            btRefresh.text = "C"
            val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
            val BillNo = mPreferences!!.getString("BillNo", "BillNo")

            // The rate comes from Product.npurrate, not from the sales line, so the total follows
            // whatever rate Product holds when this runs.
            rsProduct =
                db.rawQuery(
                    "SELECT Salesorder.cuom, (Product.npurrate * Salesorder.nqty) As ncstotal, (Product.npurrate * Salesorder.nqty) / Product.nperunit As npctotal FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid WHERE Salesorder.nbillno = ?",
                    arrayOf(BillNo.toString())
                )
            if (rsProduct.moveToFirst()) {
                do {
                    if (rsProduct.getString(0) == "Cs") {
                        lnTotal += rsProduct.getDouble(1)
                    } else {
                        lnTotal += rsProduct.getDouble(2)
                    }
                } while (rsProduct.moveToNext())
            }
            rsProduct.close()
            val btSummary = findViewById<Button>(R.id.btSummary)
            // "%.0f" rounds to whole rupees, so 299.6 shows as "Rs.300".
            btSummary.text = "Rs." + String.format("%.0f", lnTotal)

            val lcTotal = "Rs." + String.format("%.0f", lnTotal)
            // The formatted string is compared, so any total that rounds to zero counts as empty.
            // For example, 0.4 becomes "Rs.0" and the customer's camount is cleared to ''.
            if (lcTotal == "Rs.0") {
                db.execSQL("UPDATE Customer SET camount = '' WHERE npartyid = ?", arrayOf<Any?>(CustomerID.toString()))
            } else {
                db.execSQL("UPDATE Customer SET camount = ? WHERE npartyid = ?", arrayOf<Any?>(lcTotal, CustomerID.toString()))
            }
            // Every line of this bill is marked 'P' in nonline each time the total is
            // recalculated.
            db.execSQL("UPDATE Salesorder SET nonline = 'P' WHERE nbillno = ?", arrayOf<Any?>(sqlNumber(BillNo)))

        } else {
            Toast.makeText(this, "Please Customer Name", Toast.LENGTH_LONG).show()
        }
    }

    private fun sqlNumber(value: CharSequence?): Any? {
        val text = value?.toString()?.trim() ?: return null
        return text.toLongOrNull() ?: text.toDouble()
    }
}
