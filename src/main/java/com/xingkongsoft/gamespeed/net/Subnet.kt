package com.xingkongsoft.gamespeed.net

import java.net.InetAddress

class Subnet(val address: InetAddress, val prefixSize: Int) {
    override fun toString() = address.hostAddress + "/" + prefixSize

    companion object {
        fun fromString(value: String): Subnet {
            val parts = value.split('/')
            // Only IPv4 text or IPv6 text with at least one colon passes, so getByName parses a
            // literal and never resolves a host name.
            require(parts.size == 2 && parts[0].matches(Regex("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))) { "bad subnet: $value" }
            val address = InetAddress.getByName(parts[0])
            val prefixSize = parts[1].toInt()
            // The upper bound is the address width: 32 for IPv4, 128 for IPv6.
            require(prefixSize in 0..address.address.size * 8) { "bad prefix: $value" }
            return Subnet(address, prefixSize)
        }
    }
}
