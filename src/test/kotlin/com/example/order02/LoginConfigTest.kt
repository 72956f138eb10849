/*
 * Covers activation, login and the Config screen under Robolectric. Results are read from shared
 * preferences, toasts, the finishing state and the next activity started. LoginActivity shows an
 * activation dialog as soon as it starts. Config's size buttons and labels write straight to
 * preferences.
 */
package com.example.order02

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginConfigTest {

    /**
     * Fills in the dialog LoginActivity shows on start, whose content view is the EditText. It
     * then presses OK, and idle() runs the work that press posts.
     */
    private fun enterCode(code: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Activation Code", shadowOf(dialog).title)
        (shadowOf(dialog).view as EditText).setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return login
    }

    @Test
    fun activationCodeOfWrongLengthIsRefusedAndCloses() {
        // Both the empty code and a three-character code are refused with the same toast, and the
        // activity finishes.
        for (code in listOf("", "123")) {
            val login = enterCode(code)
            assertEquals("Activation Code is Invalid", ShadowToast.getTextOfLatestToast())
            assertTrue(login.isFinishing)
        }
        // Cancelling the activation dialog finishes the activity as well.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(login.isFinishing)
    }

    @Test
    fun loginStoresTheCheckBoxesResetsTheBillAndOpensTheOrderScreen() {
        // A bill number of 7 is stored first so that the reset to 0 on login is visible.
        prefs().edit().putString("BillNo", "7").commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<CheckBox>(R.id.chkPcsPerUnit).isChecked = true
        login.findViewById<CheckBox>(R.id.chkStock).isChecked = true
        login.findViewById<Button>(R.id.loginbutton).performClick()
        // Each check box is saved under its own key as YES or NO. chkRate was left unchecked, so
        // ShowRate is NO.
        assertEquals(listOf("YES", "NO", "YES", "0"), listOf("ShowPcePerUnit", "ShowRate", "ShowStock", "BillNo").map { prefs().getString(it, null) })
        assertEquals(MainActivity::class.java.name, started(login)!!.component!!.className)

        // A new LoginActivity restores the boxes from those keys.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(again.findViewById<CheckBox>(R.id.chkStock).isChecked)
        assertFalse(again.findViewById<CheckBox>(R.id.chkRate).isChecked)
        again.findViewById<Button>(R.id.btnConfig).performClick()
        assertEquals(Config::class.java.name, started(again)!!.component!!.className)
        again.findViewById<Button>(R.id.Exit).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun configSizesStayInBoundsAndLabelsRestoreDefaults() {
        val config = Robolectric.buildActivity(Config::class.java).setup().get()
        fun click(id: Int, times: Int) = repeat(times) { config.findViewById<Button>(id).performClick() }
        // Three minus presses stop at 11 for products and 14 for parties. Twenty plus presses hold
        // both at 26, so each size is kept within bounds.
        click(R.id.btnProductMinus, 3)
        click(R.id.btnPartyMinus, 3)
        assertEquals("11", prefs().getString("ProductSize", null))
        assertEquals("14", prefs().getString("PartySize", null))
        click(R.id.btnProductPlus, 20)
        click(R.id.btnPartyPlus, 20)
        assertEquals("26", prefs().getString("ProductSize", null))
        assertEquals("26", prefs().getString("PartySize", null))
        val productLabel = config.findViewById<TextView>(R.id.tvProductSize)
        // textSize is in pixels, so the label's 26 sp is compared after scaling by scaledDensity.
        assertEquals(26f * productLabel.resources.displayMetrics.scaledDensity, productLabel.textSize, 0.01f)
        // Tapping a label resets its size, products to 12 and parties to 15.
        productLabel.performClick()
        config.findViewById<TextView>(R.id.tvPartySize).performClick()
        assertEquals("12", prefs().getString("ProductSize", null))
        assertEquals("15", prefs().getString("PartySize", null))
        click(R.id.btnPartyPlus, 1)
        // The plus press is stored at once, and building a second Config leaves the stored 16 in
        // place.
        Robolectric.buildActivity(Config::class.java).setup()
        assertEquals("16", prefs().getString("PartySize", null))
        // Save finishes Config and opens LoginActivity.
        config.findViewById<Button>(R.id.btnSave).performClick()
        assertTrue(config.isFinishing)
        assertEquals(LoginActivity::class.java.name, started(config)!!.component!!.className)
    }

    @Test
    fun deactivateAfterYesClearsEveryPreference() {
        prefs().edit().putString("ShowRate", "YES").putString("BillNo", "3").commit()
        val config = Robolectric.buildActivity(Config::class.java).setup().get()
        config.findViewById<Button>(R.id.btnDeactivate).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // No leaves the preferences untouched. Yes clears every key and finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("YES", prefs().getString("ShowRate", null))
        config.findViewById<Button>(R.id.btnDeactivate).performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs().all.isEmpty())
        assertTrue(config.isFinishing)
    }
}
