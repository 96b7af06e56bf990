/*
 * Drives the app inside Robolectric as a scripted session. start() fakes the device id, VPN
 * consent and service binding, then launches MainActivityEx. command() feeds page commands through
 * the WebView's URL handler, and run() advances the main looper while handing started-service
 * intents to one shared VpnService. lookup() and js() read the resulting DNS answers and page
 * scripts, and close() stops the service before destroying the activity.
 */
package cn.solribex.klygamespeed

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import cn.solribex.gamespeed.MainActivity
import com.xingkongsoft.gamespeed.Core
import com.xingkongsoft.gamespeed.bg.BaseService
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

/** Android's part: launches MainActivityEx, gives it an android_id, VPN consent and its services, plays the page. */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivityEx>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webmain)
    /**
     * Built once on first use, so binding and started intents reach the same VpnService instance.
     */
    val service by lazy { Robolectric.buildService(VpnService::class.java).create() }

    fun start(): AppHost {
        ShadowLog.stream = System.out
        Core.state = BaseService.State.Idle // a new process, though the tests share one
        Settings.System.putString(app.contentResolver, "android_id", ANDROID_ID)
        // A null prepare result means consent is already granted, so no consent activity is
        // needed.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnService::class.java), service.get().onBind(Intent()))
        controller = Robolectric.buildActivity(MainActivityEx::class.java).setup()
        return this
    }

    fun command(cmd: String, seconds: Double = 0.3) {
        when {
            cmd.startsWith("wait:") -> run(cmd.substring(5).toDouble())
            cmd.startsWith("lookup:") -> println("lookup " + cmd.substring(7) + " -> " + lookup(cmd.substring(7)))
            else -> shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "core://game/$cmd")
        }
        if (seconds > 0) run(seconds)
    }

    /** Lets the app run: its main looper and the service that it starts. */
    fun run(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        // Loops at least once, so even run(0.0) idles the looper for one 20 ms step.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Only the last intent queued during this slice is delivered; earlier ones are drained
            // and dropped.
            generateSequence { shadowOf(app).nextStartedService }.lastOrNull()?.let { service.withIntent(it).startCommand(0, 1) }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Asks the running VPN's local DNS for name's A record, as the game would. */
    fun lookup(name: String): String {
        val query = ByteArrayOutputStream()
        query.write(byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each dot-separated label is written as its length, then its bytes.
        name.split('.').forEach { query.write(it.length); query.write(it.toByteArray()) }
        query.write(byteArrayOf(0, 0, 1, 0, 1))
        return DatagramSocket().use { socket ->
            socket.soTimeout = 5000
            socket.send(DatagramPacket(query.toByteArray(), query.size(), InetAddress.getByName("127.0.0.1"), service.get().dnsPort))
            val reply = DatagramPacket(ByteArray(512), 512)
            // Throws SocketTimeoutException if nothing arrives within the 5 s timeout.
            socket.receive(reply)
            // Takes the reply's last four bytes as the address, so the result is right only when
            // the reply ends with an IPv4 answer.
            if (reply.data[7].toInt() == 0) "none" else InetAddress.getByAddress(reply.data.copyOfRange(reply.length - 4, reply.length)).hostAddress
        }
    }

    /**
     * Returns, in log order, only the messages logged under the "js" tag that start with
     * "javascript:".
     */
    fun js() = ShadowLog.getLogsForTag("js").map { it.msg }.filter { it.startsWith("javascript:") }

    fun close() {
        // Stops the proxy and lets the looper settle for 0.1 s before the activity is torn down.
        service.get().stopRunner()
        run(0.1)
        controller.pause().stop().destroy()
    }

    @Test
    fun run() {
        start()
        // -Dcommands="guestlogin; wait:2" runs guestlogin, idles 0.3 s, then idles 2.3 s; entries
        // are trimmed and blank ones skipped.
        System.getProperty("commands", "").split(';').filter { it.isNotBlank() }.forEach { command(it.trim()) }
        run(1.0)
        close()
    }

    companion object {
        const val ANDROID_ID = "a1b2c3d4e5f60718"

        /** Starts stubs/backend.py for the tests, unless it already runs. */
        fun backend() {
            // The backend counts as up when a TCP connect to port 8866 succeeds.
            val up = { runCatching { Socket("127.0.0.1", 8866).close() }.isSuccess }
            if (up()) return
            val process = ProcessBuilder("python3", "stubs/backend.py").inheritIO().start()
            // Kills the started script when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            // Polls every 100 ms with no time limit.
            while (!up()) Thread.sleep(100)
        }
    }
}
