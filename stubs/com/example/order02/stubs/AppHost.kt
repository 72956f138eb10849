/*
 * The app's host here: Robolectric stands in for an Android device. This starts the agency
 * server's stand-in, launches the manifest's launcher activity as a device would, and prints what
 * the screen shows. Started by the README's start command (mvn test -Dtest=AppHost).
 */
package com.example.order02.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        AgencyServer().use { run() }
    }

    private fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName}")
        show(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.let { println("== dialog"); show(it.window!!.decorView, "") }
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (id != null || (view is TextView && view.text.isNotEmpty()))
            println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${if (view is TextView) " \"${view.text}\"" else ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
