/*
 * Wraps OkHttp's system resolver and filters its answer down to IPv4 addresses, keeping their
 * order.
 */
package com.norsatra.frontier.geofence

import android.util.Log

import java.net.Inet4Address
import java.net.InetAddress

import okhttp3.Dns

/** Resolves through the system DNS and keeps only IPv4 addresses. */
internal class CustomDNS : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val systemDns = Dns.SYSTEM.lookup(hostname)
        val inet4Only = ArrayList<InetAddress>()

        for (address: InetAddress in systemDns) {
            Log.d("CustomDNS", address.address.toString())
            // A host that has only IPv6 addresses yields an empty list rather than an error.
            if (address is Inet4Address) {
                inet4Only.add(address)
            }
        }

        return inet4Only
    }
}
