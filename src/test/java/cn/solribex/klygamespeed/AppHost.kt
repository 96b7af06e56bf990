package cn.solribex.klygamespeed

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import cn.solribex.gamespeed.MainActivity
import com.xingkongsoft.gamespeed.bg.VpnService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.time.Duration

/**
 * The host that Android would be: launches MainActivityEx under Robolectric, gives the app a device android_id, VPN
 * consent and the services it starts and binds, and plays the page. `mvn test -Dtest=AppHost -Dcommands='a;b'` hands
 * each command to the WebView's client as core://game/<command>; `lookup:<name>` asks the VPN's DNS as the game would,
 * `wait:<seconds>` lets the app run. What the app logs, the JS calls among it, is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivityEx>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webmain)
    val service = lazy { Robolectric.buildService(VpnService::class.java).create() }
    private var startId = 0

    fun start(): AppHost {
        ShadowLog.stream = System.out
        Settings.System.putString(app.contentResolver, "android_id", ANDROID_ID)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnService::class.java), service.value.get().onBind(Intent()))
        controller = Robolectric.buildActivity(MainActivityEx::class.java).setup()
        return this
    }

    fun command(cmd: String) {
        when {
            cmd.startsWith("wait:") -> run(cmd.substring(5).toDouble())
            cmd.startsWith("lookup:") -> println("lookup " + cmd.substring(7) + " -> " + lookup(cmd.substring(7)))
            else -> shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "core://game/$cmd")
        }
        run(0.3)
    }

    /** Lets the app run: its main looper, and each service that it started. */
    fun run(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val started = generateSequence { shadowOf(app).nextStartedService }.lastOrNull()
            if (started != null && started.component?.className == VpnService::class.java.name) service.value.withIntent(started).startCommand(0, ++startId)
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Asks the running VPN's local DNS for name's A record, as the game would. */
    fun lookup(name: String): String {
        val query = ByteArrayOutputStream()
        query.write(byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        name.split('.').forEach { query.write(it.length); query.write(it.toByteArray()) }
        query.write(byteArrayOf(0, 0, 1, 0, 1))
        return DatagramSocket().use { socket ->
            socket.soTimeout = 5000
            socket.send(DatagramPacket(query.toByteArray(), query.size(), InetAddress.getByName("127.0.0.1"), service.value.get().dnsPort))
            val reply = DatagramPacket(ByteArray(512), 512)
            socket.receive(reply)
            if (reply.data[7].toInt() == 0) "none" else InetAddress.getByAddress(reply.data.copyOfRange(reply.length - 4, reply.length)).hostAddress
        }
    }

    /** The JS calls that the app made, as it logged them. */
    fun js() = ShadowLog.getLogsForTag("js").map { it.msg }.filter { it.startsWith("javascript:") }

    fun close() {
        if (service.isInitialized() && service.value.get().state.canStop) service.value.get().stopRunner()
        run(0.1)
        controller.pause().stop().destroy()
    }

    @Test
    fun run() {
        start()
        System.getProperty("commands", "").split(';').filter { it.isNotBlank() }.forEach { command(it.trim()) }
        run(1.0)
        close()
    }

    companion object {
        const val ANDROID_ID = "a1b2c3d4e5f60718"

        /** Starts stubs/backend.py for the tests, unless it already runs. */
        fun backend() {
            try {
                Socket("127.0.0.1", 8866).close()
                return
            } catch (_: Exception) {
            }
            val process = ProcessBuilder("python3", "stubs/backend.py").inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            repeat(50) {
                try {
                    Socket("127.0.0.1", 8866).close()
                    return
                } catch (_: Exception) {
                    Thread.sleep(100)
                }
            }
        }
    }
}
