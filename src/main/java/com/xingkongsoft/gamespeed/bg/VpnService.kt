package com.xingkongsoft.gamespeed.bg

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.xingkongsoft.gamespeed.Core
import com.xingkongsoft.gamespeed.acl.Acl
import com.xingkongsoft.gamespeed.aidl.IShadowsocksService
import com.xingkongsoft.gamespeed.aidl.StateListener
import com.xingkongsoft.gamespeed.aidl.TrafficStats
import com.xingkongsoft.gamespeed.bg.BaseService.State
import com.xingkongsoft.gamespeed.database.Profile
import com.xingkongsoft.gamespeed.database.ProfileManager
import com.xingkongsoft.gamespeed.preference.DataStore
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class VpnService : android.net.VpnService() {
    private val listeners = CopyOnWriteArraySet<StateListener>()
    private val binder = object : Binder(), IShadowsocksService {
        override val state get() = this@VpnService.state.ordinal
        override val trafficStats get() = TrafficStats(tx.get(), rx.get())
        override fun registerCallback(listener: StateListener) { listeners.add(listener) }
        override fun unregisterCallback(listener: StateListener) { listeners.remove(listener) }
    }
    @Volatile var state = State.Idle
    private var profile = Profile()
    private var acl = Acl()
    private var links = listOf<Closeable?>()
    var dnsPort = 0
    private val tx = AtomicLong()
    private val rx = AtomicLong()
    private val accLog = CopyOnWriteArraySet<String>()
    private val noaccLog = CopyOnWriteArraySet<String>()

    override fun onBind(intent: Intent): IBinder? = if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (state.canStop) return START_NOT_STICKY
        Core.service = this
        startForeground(1, NotificationCompat.Builder(this, Core.CHANNEL).setContentTitle(Core.appname)
            .setSmallIcon(android.R.drawable.ic_dialog_info).build())
        thread { start() }
        return START_NOT_STICKY
    }

    private fun start() {
        Core.loadVars()
        profile = ProfileManager.getProfile(DataStore.profileId) ?: return stopRunner("没有可用的线路配置.")
        tx.set(0)
        rx.set(0)
        accLog.clear()
        noaccLog.clear()
        changeState(State.Connecting)
        try {
            acl = Acl.load(profile.route)
            val builder = Builder().setSession(profile.name ?: "")
                .addAddress(InetAddress.getByName("172.19.0.1"), 30).addRoute(InetAddress.getByName("0.0.0.0"), 0)
            val dnsServer = InetAddress.getByName(profile.remoteDns.substringBefore(':'))
            if (!dnsServer.isLoopbackAddress) builder.addDnsServer(dnsServer)
            if (profile.proxyApps) for (app in profile.individual.lines().filter { it.isNotEmpty() }) try {
                builder.addAllowedApplication(app)
            } catch (_: Exception) {
            }
            val tun = builder.establish()
            val node = Socket()
            links = listOf(tun, node)
            node.connect(InetSocketAddress(profile.host, profile.remotePort), 5000)
            val dns = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
            links = links + dns
            dnsPort = dns.localPort
            thread { serveDns(dns) }
            changeState(State.Connected)
        } catch (e: Exception) {
            stopRunner("连接节点失败: " + e.message)
        }
    }

    @Synchronized
    fun stopRunner(msg: String? = null) {
        if (!state.canStop && msg == null) return
        if (state.canStop) changeState(State.Stopping)
        links.forEach { try { it?.close() } catch (_: IOException) {} }
        links = listOf()
        changeState(State.Stopped, msg)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    fun requestLog() {
        DataStore.publicStore.putString("acc_domain_log", accLog.joinToString("\n"))
        DataStore.publicStore.putString("noacc_domain_log", noaccLog.joinToString("\n"))
    }

    override fun onRevoke() {
        stopRunner()
    }

    private fun changeState(state: State, msg: String? = null) {
        this.state = state
        listeners.forEach { it(state, profile.name, msg) }
    }

    private fun serveDns(socket: DatagramSocket) {
        while (true) {
            val packet = DatagramPacket(ByteArray(1500), 1500)
            try {
                socket.receive(packet)
            } catch (_: IOException) {
                return
            }
            thread {
                val query = packet.data.copyOf(packet.length)
                try {
                    val name = questionName(query)
                    val reply = if (acl.proxies(name)) {
                        accLog.add(name)
                        forward(query)
                    } else {
                        noaccLog.add(name)
                        resolve(query, name)
                    }
                    socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun questionName(query: ByteArray): String {
        val labels = ArrayList<String>()
        var i = 12
        while (query[i].toInt() != 0) {
            labels.add(String(query, i + 1, query[i].toInt()))
            i += query[i] + 1
        }
        return labels.joinToString(".")
    }

    private fun forward(query: ByteArray): ByteArray = DatagramSocket().use { socket ->
        val remote = profile.remoteDns.split(':')
        socket.soTimeout = 5000
        socket.send(DatagramPacket(query, query.size, InetAddress.getByName(remote[0]), remote.getOrNull(1)?.toInt() ?: 53))
        val reply = DatagramPacket(ByteArray(1500), 1500)
        socket.receive(reply)
        tx.addAndGet(query.size.toLong())
        rx.addAndGet(reply.length.toLong())
        reply.data.copyOf(reply.length)
    }

    private fun resolve(query: ByteArray, name: String): ByteArray {
        val end = 12 + name.length + 2 + 4
        val addresses = if (query[end - 3].toInt() != 1) listOf() else try {
            InetAddress.getAllByName(name).filterIsInstance<Inet4Address>()
        } catch (_: IOException) {
            listOf()
        }
        val out = ByteArrayOutputStream()
        out.write(query, 0, 2)
        out.write(byteArrayOf(0x81.toByte(), 0x80.toByte(), 0, 1, 0, addresses.size.toByte(), 0, 0, 0, 0))
        out.write(query, 12, end - 12)
        for (address in addresses) {
            out.write(byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
            out.write(address.address)
        }
        return out.toByteArray()
    }
}
