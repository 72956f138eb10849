/*
 * Looks up a device serial string through reflection on the hidden SystemProperties.get. It tries
 * several property keys in turn, then falls back to Build.SERIAL.
 */
package com.example.order02

import android.os.Build

object DeviceInfo {
    fun getSerialNumber(): String? {
        var serialNumber: String?

        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)

            // Each later lookup runs only while the result so far is an empty string.
            serialNumber = get.invoke(c, "gsm.sn1") as String
            if (serialNumber == "")
                serialNumber = get.invoke(c, "ril.serialnumber") as String
            if (serialNumber == "")
                serialNumber = get.invoke(c, "ro.serialno") as String
            if (serialNumber == "")
                serialNumber = get.invoke(c, "sys.serialnumber") as String
            if (serialNumber == "")
                serialNumber = Build.SERIAL

            // If none of the methods above worked
            if (serialNumber == "unknown")
                serialNumber = "IN" + Build.VERSION.INCREMENTAL

        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure in reflection, invoke or the String cast gives null.
            serialNumber = null
        }


        return serialNumber
    }
}
