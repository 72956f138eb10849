/*
 * Gates entry to the order screens on a device activation kept in shared preferences. On create it
 * reads the stored device profile and display flags. When no device name is stored it asks for a
 * four-digit code in a dialog; when one is stored it revalidates the serial number once seven or
 * more days have passed since the last check date. Validation posts the serial number, a timestamp
 * and the code to a server, and on a success reply writes the returned profile back to preferences
 * and reloads the fields. The login button saves the three checkbox choices and opens the main
 * menu, while the config and exit buttons open settings or close the screen.
 */
package com.example.order02

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Endpoint that ConnectDevices reads when it builds its POST request.
     */
    var URL_VALIDATE_DEVICES: String = "https://orders.example/PHP/loginphp/Validatedevices2.php"

    /**
     * Holds Build.VERSION.SDK_INT, set in onCreate, and picks between dark-text styling and the
     * background-image styling.
     */
    var lnAndroidVersion: Int = 0
    var mPreferences: SharedPreferences? = null
    /**
     * Every read and write here goes through this one file name, so changing it makes the stored
     * activation look missing and the activation dialog appears again.
     */
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"
    /**
     * Created from mPreferences in onCreate. ConnectDevices and the button handlers write through
     * it, so it must exist before they run.
     */
    var preferencesEditor: SharedPreferences.Editor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)


        // Timestamp with seconds, kept in lcDeviceSqlDateTime. It is sent as sqldatetime and
        // stored as SignedInDateTime on success.
        val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
        val currentDateAndTime = sdf.format(Date())

        lcDeviceSqlDateTime = currentDateAndTime

        mPreferences = getSharedPreferences(sharedprofFile, MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()

        // Each key falls back to a marker default, which lets the code tell "never stored" from a
        // real value. For example, SignedInDeviceName still reading "Device" means no validation
        // has succeeded yet.
        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredDateTime = mPreferences!!.getString("SignedInDateTime", "DateTime").toString()
        lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
        lcStoredLastCheckDate = mPreferences!!.getString("SignedInDeviceLastCheckDate", "LastCheckDate").toString()

        lcStoredShowPcePerUnit = mPreferences!!.getString("ShowPcePerUnit", "NO").toString()
        lcStoredShowRate = mPreferences!!.getString("ShowRate", "NO").toString()
        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()

        // Day-only format used both to store the check date and to measure the gap, so the time of
        // day never enters the seven-day count.
        val sdf1 = SimpleDateFormat("dd/MM/yyyy")
        val currentDateAndTime1 = sdf1.format(Date())

        // On a first run with no check date, today becomes the check date and the seven-day count
        // starts from now.
        if (lcStoredLastCheckDate == "LastCheckDate")
        {
            lcStoredLastCheckDate = currentDateAndTime1
            preferencesEditor!!.putString("SignedInDeviceLastCheckDate", lcStoredLastCheckDate )
        }

        // The "Device" default means no successful validation has saved a device name, so the
        // activation dialog is shown instead of a recheck.
        if (lcStoredCustomerCode == "Device")
        {
            showdialog()
        }
        else
        {
            //RECHECK DEVICE AFTER EVERY 7 DAYS
            val date1: Date = sdf1.parse(lcStoredLastCheckDate)
            val date2: Date = sdf1.parse(currentDateAndTime1)
            // Both dates parse to midnight, so dividing the millisecond gap by 86,400,000 gives
            // whole days. For example, a 604,800,000 ms gap gives 7.
            val differenceInMillis = Math.abs(date2.getTime() - date1.getTime())
            val differenceDates = differenceInMillis / (24 * 60 * 60 * 1000)
            val lnDaysDifference = differenceDates.toString()

            // The day count round-trips through a string before the comparison, and any value of 7
            // or more triggers a recheck.
            if (Integer.parseInt(lnDaysDifference) >= 7)
            {
                // Revalidation reuses the stored serial, and today's date is set before the
                // request so a success reply stores it as the new check date.
                lcDeviceSerialNo = lcStoredDeviceSerialNo
                lcStoredLastCheckDate = currentDateAndTime1
                ConnectDevices()
            }
        }

        lnAndroidVersion = Build.VERSION.SDK_INT
        // Up to API 23 the text is black on the default background; newer versions get the
        // background3 image with white text.
        if (lnAndroidVersion <= Build.VERSION_CODES.M) {
            findViewById<TextView>(R.id.CompanyName).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.Welcome).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.Contact).setTextColor(Color.BLACK)
            findViewById<CheckBox>(R.id.chkPcsPerUnit).setTextColor(Color.BLACK)
            findViewById<CheckBox>(R.id.chkRate).setTextColor(Color.BLACK)
            findViewById<CheckBox>(R.id.chkStock).setTextColor(Color.BLACK)
        } else {
            findViewById<ConstraintLayout>(R.id.loginForm).setBackgroundResource(R.drawable.background3)
            findViewById<TextView>(R.id.CompanyName).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.Welcome).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.Contact).setTextColor(Color.WHITE)
            findViewById<CheckBox>(R.id.chkPcsPerUnit).setTextColor(Color.WHITE)
            findViewById<CheckBox>(R.id.chkRate).setTextColor(Color.WHITE)
            findViewById<CheckBox>(R.id.chkStock).setTextColor(Color.WHITE)
        }

        // The three flags read here match the earlier read and set the checkboxes, which only turn
        // on for the exact string "YES".
        mPreferences = getSharedPreferences(sharedprofFile, MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()

        lcStoredShowPcePerUnit = mPreferences!!.getString("ShowPcePerUnit", "NO").toString()
        lcStoredShowRate = mPreferences!!.getString("ShowRate", "NO").toString()
        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()

        if (lcStoredShowPcePerUnit == "YES")
        {
            findViewById<CheckBox>(R.id.chkPcsPerUnit).setChecked(true)
        }
        if (lcStoredShowRate == "YES")
        {
            findViewById<CheckBox>(R.id.chkRate).setChecked(true)
        }
        if (lcStoredShowStock == "YES")
        {
            findViewById<CheckBox>(R.id.chkStock).setChecked(true)
        }

        findViewById<Button>(R.id.btnConfig).setOnClickListener {
            val lcMainMenu: Intent = Intent(this , Config::class.java)
            startActivity(lcMainMenu)
        }

        findViewById<Button>(R.id.loginbutton).setOnClickListener {

            // BillNo is reset to "0" on every login, before the main menu opens.
            preferencesEditor!!.putString("BillNo", "0")
            preferencesEditor!!.apply()

            // Each checkbox maps to "YES" or "NO" and is saved, so the next onCreate restores the
            // same ticks.
            if (findViewById<CheckBox>(R.id.chkPcsPerUnit).isChecked)
            { lcStoredShowPcePerUnit = "YES" }
            else
            { lcStoredShowPcePerUnit = "NO" }

            if (findViewById<CheckBox>(R.id.chkRate).isChecked)
            { lcStoredShowRate = "YES" }
            else
            { lcStoredShowRate = "NO" }

            if (findViewById<CheckBox>(R.id.chkStock).isChecked)
            { lcStoredShowStock = "YES" }
            else
            { lcStoredShowStock = "NO" }

            preferencesEditor!!.putString("ShowPcePerUnit", lcStoredShowPcePerUnit)
            preferencesEditor!!.putString("ShowRate", lcStoredShowRate)
            preferencesEditor!!.putString("ShowStock", lcStoredShowStock)
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new values when MainActivity starts.
            preferencesEditor!!.apply()

            val lcMainMenu: Intent = Intent(this , MainActivity::class.java)
            startActivity(lcMainMenu)
        }
        findViewById<Button>(R.id.Exit).setOnClickListener { this.finish() }
    }

    /**
     * Posts the serial number, timestamp and entered code through a new Volley queue. The reply is
     * delivered later on the main thread, so the fields it updates are not yet set when this
     * method returns.
     */
    fun ConnectDevices()
    {
        val stringRequest = object : StringRequest(
            Request.Method.POST,
            URL_VALIDATE_DEVICES,
            Response.Listener { response ->
                Log.e("anyText", response)
                // Every key below is read with getString, so a reply missing any of them throws
                // JSONException, which is caught below and leaves preferences unchanged.
                try {

                    val jsonObject = JSONObject(response)
                    val success = jsonObject.getString("success")
                    jsonObject.getString("message")
                    val cname = jsonObject.getString("cname")
                    val cserialno = jsonObject.getString("cserialno")
                    val cstatus = jsonObject.getString("cstatus")
                    val cserver = jsonObject.getString("cserver")
                    val cdbname = jsonObject.getString("cdbname")
                    val cusername = jsonObject.getString("cusername")

                    // Only a success value of "1" stores the returned profile; any other reply
                    // changes nothing.
                    if (success == "1") {
                        lcDeviceSerialNo = cserialno
                        preferencesEditor!!.putString("SignedInDevice", "true")
                        preferencesEditor!!.putString("SignedInDeviceName", cname)
                        preferencesEditor!!.putString("SignedInDeviceStatus", cstatus)
                        preferencesEditor!!.putString("SignedInDeviceServer", cserver)
                        preferencesEditor!!.putString("SignedInDeviceDBName", cdbname)
                        preferencesEditor!!.putString("SignedInDeviceUserName", cusername)
                        // SignedInDateTime gets the timestamp taken in this onCreate, and the
                        // check date is whatever was set before the request was sent.
                        preferencesEditor!!.putString("SignedInDateTime", lcDeviceSqlDateTime)
                        preferencesEditor!!.putString("SignedInDeviceSerialNo", lcDeviceSerialNo)
                        preferencesEditor!!.putString("SignedInDeviceLastCheckDate", lcStoredLastCheckDate)
                        preferencesEditor!!.apply()

                        // Fields are reloaded from preferences after apply, so they match what was
                        // just stored.
                        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
                        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
                        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
                        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
                        lcStoredDateTime = mPreferences!!.getString("SignedInDateTime", "DateTime").toString()
                        lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
                        lcStoredLastCheckDate = mPreferences!!.getString("SignedInDeviceLastCheckDate", "LastCheckDate").toString()

                        lcStoredShowPcePerUnit = mPreferences!!.getString("ShowPcePerUnit", "NO").toString()
                        lcStoredShowRate = mPreferences!!.getString("ShowRate", "NO").toString()
                        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()

                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->

            },

            ) {
            // Volley calls this when it builds the request body, so the fields are sent with their
            // values at that moment. On a revalidation, lcEnteredOTP still holds its "NO" default.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["serialno"] = lcDeviceSerialNo
                params["sqldatetime"] = lcDeviceSqlDateTime
                params["otp"] = lcEnteredOTP
                return params
            }
        }
        // Sets a 100,000 ms initial timeout, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * Builds the activation-code prompt. OK accepts exactly four characters, while any other input
     * or Cancel closes the activity.
     */
    fun showdialog()
    {

        var builder = AlertDialog.Builder(this)
        builder.setTitle("Activation Code")
        // Set up the input
        var input = EditText(this)
        input.setHint("Enter OTP")
        // The phone input type brings up a numeric keypad, but the length check does not require
        // digits.
        input.setInputType(InputType.TYPE_CLASS_PHONE)
        builder.setView(input)


        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { dialog, which ->
                lcActivationCode = input.text.toString()
                // For example, "1234" passes and starts validation, while "123" or an empty entry
                // closes the screen.
                if (lcActivationCode != "" && lcActivationCode.length == 4) {
                    lcEnteredOTP = lcActivationCode
                    // A null serial from DeviceInfo becomes an empty string before the request is
                    // sent.
                    lcDeviceSerialNo = DeviceInfo.getSerialNumber() ?: ""
                    ConnectDevices()
                    Toast.makeText(this, "Activation Success", Toast.LENGTH_LONG).show()
                }
                else
                {
                    Toast.makeText(this, "Activation Code is Invalid", Toast.LENGTH_LONG).show()
                    this.finish()
                }
            })
        builder.setNegativeButton("Cancel",
            DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
                this.finish()
            })

        builder.show()
    }

    /**
     * Sent as serialno. It is set from the stored value or from DeviceInfo before ConnectDevices
     * runs.
     */
    var lcDeviceSerialNo: String = ""
    var lcDeviceSqlDateTime: String = ""

    /**
     * Sent as otp, and stays "NO" unless the dialog accepted a code.
     */
    var lcEnteredOTP: String = "NO"
    var lcActivationCode: String = ""

    /**
     * Copies of the stored profile and display flags, refilled from preferences in onCreate and
     * after a successful validation.
     */
    var lcStoredUserName: String = ""
    var lcStoredServer: String = ""
    var lcStoredDBName: String = ""
    var lcStoredCustomerCode: String = ""
    var lcStoredDateTime: String = ""
    var lcStoredDeviceSerialNo: String = ""
    var lcStoredLastCheckDate: String = ""
    var lcStoredShowPcePerUnit: String = ""
    var lcStoredShowRate: String = ""
    var lcStoredShowStock: String = ""

}
