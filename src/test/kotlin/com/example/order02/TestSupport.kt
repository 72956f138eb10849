/*
 * Gives tests the app's own preferences and database, a way to run main-looper work, and readers
 * for table rows and laid-out list rows. It also fills the tables and preferences the way a
 * download and a chosen customer would. await is the synchronisation point: Volley delivers
 * replies on the main looper, so nothing it returns is applied until idle() runs.
 */
package com.example.order02

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/** The app's own preferences file and database, as its screens open them. */
fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("com.example.firebaserecyclerviewkotlin", Context.MODE_PRIVATE)

/**
 * Opens through the app's MyHelper, so the tables have the app's own schema when tests write to
 * them.
 */
fun db(): SQLiteDatabase = MyHelper(RuntimeEnvironment.getApplication()).writableDatabase

/**
 * Runs everything queued on the main looper, including Volley callbacks and posted adapter
 * updates.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Every cell is read with getString, so numbers compare as text, such as "0", and a NULL cell
 * gives null. An empty result gives an empty list, and use closes the cursor.
 */
fun query(sql: String, vararg args: String): List<List<String?>> = db().rawQuery(sql, args).use { c ->
    generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
}

/** Lays the list out on a phone-sized screen and returns its rows. */
fun rows(list: RecyclerView): List<View> {
    // Idling first lets pending adapter changes land before the list is laid out.
    idle()
    // Exact specs of 1080 × 5000 give the list room for many rows. Only rows that fit are laid out
    // as children, so a longer list would be cut short.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 5000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * nextStartedActivity consumes the intent, so a second call returns the next one or null.
 */
fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

/** Volley answers on the main looper: idle it until the condition holds. */
fun await(condition: () -> Boolean) {
    // Allows up to 20 seconds. The 20 ms sleep between idles lets Volley's network threads finish
    // before the next idle delivers their replies.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
    // One last idle settles anything delivered as the condition turned true. check then throws
    // IllegalStateException("timed out") if the condition still fails.
    idle()
    check(condition()) { "timed out" }
}

/** A connected WIFI network, as NetCheck looks for it (Robolectric's own entries have no type name). */
fun online() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI")
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
}

/** Two companies, three products, two routes and three customers, as a download leaves them. */
fun seed() {
    val db = db()
    db.execSQL("INSERT INTO CompanyName (cname) VALUES ('Alpha'), ('Beta')")
    // Each row holds company, name, unit, id, stock, rate, pieces per unit and order. The unit
    // fills both cuom and cduom, the rate fills both nopurrate and npurrate, and nqty starts at 0.
    val products = listOf(
        arrayOf("Alpha", "Biscuits", "Pcs", "101", "1", "120", "12", "1"),
        arrayOf("Alpha", "Rusk", "Cs", "102", "2", "300", "10", "2"),
        arrayOf("Beta", "Cola", "Pcs", "201", "3", "480", "24", "1"))
    for (p in products) db.execSQL("INSERT INTO Product (ccompanyid, cname, cuom, cduom, nid, nstock, nqty, nopurrate, npurrate, nperunit, norderby) VALUES (?,?,?,?,?,?,0,?,?,?,?)",
        arrayOf(p[0], p[1], p[2], p[2], p[3], p[4], p[5], p[5], p[6], p[7]))
    db.execSQL("INSERT INTO Route (nid, cname) VALUES ('1','North'), ('2','South')")
    // 'Bala Traders' has a four-digit phone number and a zero balance, unlike the other two
    // customers.
    db.execSQL("INSERT INTO Customer (cname, cgroupid, ccity, npartyid, camount, cphone, nbalance) VALUES " +
        "('Anand Stores','North','Hilltown','501','','98450012345',1500), ('Bala Traders','North','Hilltown','502','','9845',0), " +
        "('City Mart','South','Riverside','503','','9900112233',250)")
}

/** A chosen customer with an open bill, as CustomerActivity leaves them. */
fun chooseCustomer(name: String = "Anand Stores", id: String = "501", bill: String = "1") {
    // commit writes synchronously, so an activity built right after this reads these values.
    prefs().edit().putString("CustomerNameSelect", name).putString("CustomerNameID", id).putString("BillNo", bill).commit()
}
