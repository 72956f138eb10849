/*
 * Lets the user tune two text sizes and previews each on its label. The sizes are kept as strings
 * under "ProductSize" and "PartySize" in a private preferences file. onCreate opens the file and
 * one shared editor, loads or seeds both sizes, then wires every button. Each change updates the
 * in-memory string, the label size and the stored value together. Deactivate asks for
 * confirmation, then wipes the file and closes the screen, while save closes it and opens
 * LoginActivity.
 */
package com.example.order02

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class Config : AppCompatActivity() {

    /**
     * Scratch value shared by all four size buttons; each press reloads it from the current size
     * string, so it carries nothing between presses.
     */
    var lnSizeCounter =0
    var mPreferences: SharedPreferences? = null
    var sharedprofFile="com.example.firebaserecyclerviewkotlin"
    /**
     * Current sizes as strings, matching how they are stored; during the session the button
     * handlers read these, not the preferences.
     */
    var lcProductSize = ""
    var lcPartySize = ""
    var preferencesEditor: SharedPreferences.Editor? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        val tvProductSize = findViewById<TextView>(R.id.tvProductSize)
        val tvPartySize = findViewById<TextView>(R.id.tvPartySize)
        val btnProductMinus = findViewById<Button>(R.id.btnProductMinus)
        val btnProductPlus = findViewById<Button>(R.id.btnProductPlus)
        val btnPartyMinus = findViewById<Button>(R.id.btnPartyMinus)
        val btnPartyPlus = findViewById<Button>(R.id.btnPartyPlus)
        val btnDeactivate = findViewById<Button>(R.id.btnDeactivate)
        val btnSave = findViewById<Button>(R.id.btnSave)
        mPreferences = getSharedPreferences(sharedprofFile, MODE_PRIVATE)
        // One editor serves every write in this activity, including the clear on deactivate; apply
        // saves without waiting.
        preferencesEditor = mPreferences!!.edit()

        lcProductSize =mPreferences!!.getString("ProductSize","12").toString()
        lcPartySize =mPreferences!!.getString("PartySize","15").toString()
        // On the first visit, with no sizes stored yet, both defaults are written.
        if (!mPreferences!!.contains("ProductSize")) {
            lcProductSize="12"
            lcPartySize="15"
            preferencesEditor?.putString("ProductSize", lcProductSize)
            preferencesEditor?.putString("PartySize", lcPartySize)
            preferencesEditor?.apply()
        }

        tvProductSize.textSize=(lcProductSize.toFloat())
        tvPartySize.textSize=(lcPartySize.toFloat())

        // Tapping a label resets that size to its default and stores it.
        tvProductSize.setOnClickListener{
            lcProductSize = "12"
            tvProductSize.textSize = lcProductSize.toFloat()
            preferencesEditor?.putString("ProductSize", lcProductSize)
            preferencesEditor?.apply()
        }

        tvPartySize.setOnClickListener {
            lcPartySize = "15"
            tvPartySize.textSize = lcPartySize.toFloat()
            preferencesEditor?.putString("PartySize", lcPartySize)
            preferencesEditor?.apply()
        }

        btnProductMinus.setOnClickListener {

            lnSizeCounter = lcProductSize.toInt()

            // Lowers by one only from 12 up, so 12 becomes 11 and a further press leaves 11;
            // together with the plus check, the size stays within 11 to 26.
            if (lnSizeCounter >= 12) {
                lnSizeCounter -=1
                lcProductSize="$lnSizeCounter"
                tvProductSize.textSize = lcProductSize.toFloat()
                preferencesEditor?.putString("ProductSize", lcProductSize)
                preferencesEditor?.apply()
            }

        }

        btnProductPlus.setOnClickListener{

            lnSizeCounter = lcProductSize.toInt()

            if (lnSizeCounter <= 25) {
                lnSizeCounter +=1
                lcProductSize="$lnSizeCounter"
                tvProductSize.textSize = lcProductSize.toFloat()
                preferencesEditor?.putString("ProductSize", lcProductSize)
                preferencesEditor?.apply()
            }
        }

        btnPartyMinus.setOnClickListener {

            lnSizeCounter = lcPartySize.toInt()

            // Same rule as for the product size, with 15 as the floor check, giving a range of 14
            // to 26.
            if (lnSizeCounter >= 15) {
                lnSizeCounter -=1
                lcPartySize="$lnSizeCounter"
                tvPartySize.textSize = lcPartySize.toFloat()
                preferencesEditor?.putString("PartySize", lcPartySize)
                preferencesEditor?.apply()
            }

        }

        btnPartyPlus.setOnClickListener{

            lnSizeCounter = lcPartySize.toInt()

            if (lnSizeCounter <= 25) {
                lnSizeCounter +=1
                lcPartySize="$lnSizeCounter"
                tvPartySize.textSize = lcPartySize.toFloat()
                preferencesEditor?.putString("PartySize", lcPartySize)
                preferencesEditor?.apply()
            }
        }

        btnDeactivate.setOnClickListener {
            this.showDialog("DEACTIVE", "Are you Sure to DEACTIVE ?")
        }

        // Finishing first removes this screen from the back stack, so going back from
        // LoginActivity does not return here.
        btnSave.setOnClickListener {
            finish()
            val lcMainMenu= Intent(this,LoginActivity::class.java)
            startActivity(lcMainMenu)
        }
    }


    /**
     * lcFrom comes back to toast on YES, which acts only when it is "DEACTIVE"; NO sends a message
     * that toast ignores.
     */
    private fun showDialog(lcFrom:String, lcMessageShow:String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(lcMessageShow)
        builder.setMessage("Delete All Data from Local Mobile Storage.")
        // One listener serves both buttons, told apart by which.
        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when(which){
                DialogInterface.BUTTON_POSITIVE -> this.toast(lcFrom)
                DialogInterface.BUTTON_NEGATIVE ->
                    this.toast("Negative/No button clicked.")
            }
        }
        builder.setPositiveButton(Html.fromHtml("<font color = '#008000'>YES</font>"), dialogClickListener)
        builder.setNegativeButton(Html.fromHtml("<font color = '#008000'>NO</font>"), dialogClickListener)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Shows no toast: the string "DEACTIVE" removes every key in the preferences file and closes
     * the screen, and any other message does nothing. Since "ProductSize" is then missing, the
     * next onCreate writes the defaults again.
     */
    fun Context.toast(message: String) {
        if (message=="DEACTIVE") {
            preferencesEditor?.clear()
            preferencesEditor?.apply()

            finish()
        }
    }
}
