/*
 * Returns true when any given NetworkInfo of type WIFI or MOBILE is connected. An empty array
 * gives false.
 */
package com.example.order02

import android.net.NetworkInfo

object NetCheck {

    fun haveNetwork(networkInfos: Array<NetworkInfo>): Boolean {
        var haveWIFI = false
        var haveMobileData = false

            for (info in networkInfos) {
                // Type names are compared without regard to case.
                if (info.typeName.equals("WIFI", ignoreCase = true)) {
                    if (info.isConnected) haveWIFI = true
                }

                if (info.typeName.equals("MOBILE", ignoreCase = true)) {
                    if (info.isConnected) haveMobileData = true
                }
            }

        return haveWIFI || haveMobileData
    }

}
