package cn.solribex.gamespeed

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

object UDPEcho {
    const val PORT = 8867
    const val TIMEOUT = 2000L

    fun ping(ip: String): Long = try {
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT.toInt()
            val data = "ping".toByteArray()
            val start = System.nanoTime()
            socket.send(DatagramPacket(data, data.size, InetAddress.getByName(ip), PORT))
            socket.receive(DatagramPacket(ByteArray(64), 64))
            (System.nanoTime() - start) / 1000000
        }
    } catch (e: IOException) {
        TIMEOUT
    }
}
