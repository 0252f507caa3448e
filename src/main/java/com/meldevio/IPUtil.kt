/*
 * Returns a usable IPv4 address for the device by scanning its network interfaces.
 */
package com.meldevio

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface

object IPUtil {
    //设备当前的IPv4地址，没有联网时为本机回环地址
    @JvmStatic
    fun getIpAddress(context: Context): String {
        // Down and loopback interfaces are skipped. The first IPv4 address found wins, and IPv6
        // addresses are passed over.
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            if (!networkInterface.isUp || networkInterface.isLoopback) continue
            for (address in networkInterface.inetAddresses) {
                if (address is Inet4Address) return address.hostAddress
            }
        }
        return "127.0.0.1"
    }
}
