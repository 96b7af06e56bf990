/*
 * Runs end-to-end Robolectric checks through AppHost. Each test issues page commands or calls
 * activity methods, then asserts on the scripts sent to the page, the toasts, the started
 * activities, the ACL and profile files, and the acc_log text. The backend is started once for the
 * class, and close() ends every test.
 */
package cn.solribex.klygamespeed

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import cn.solribex.klygamespeed.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.xingkongsoft.gamespeed.Core
import com.xingkongsoft.gamespeed.acl.Acl
import com.xingkongsoft.gamespeed.database.ProfileManager
import com.xingkongsoft.gamespeed.preference.DataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit builds a new AppTest for each test method, so each test gets its own AppHost and
     * VpnService.
     */
    private val host = AppHost()
    private val a get() = host.activity
    /**
     * Read fresh on each access from the "acc_log" key; "" when unset.
     */
    private val log get() = DataStore.publicStore.getString("acc_log") ?: ""

    /**
     * Every test must call host.start() first, because close() uses the controller that start()
     * sets.
     */
    @After
    fun close() = host.close()

    /**
     * Matches by prefix only; on failure the message lists every script seen.
     */
    private fun saw(js: String) = assertTrue(host.js().joinToString("\n"), host.js().any { it.startsWith("javascript:$js") })
    /**
     * Returns the newest toast overall, which may be an older one if this command showed none.
     */
    private fun toast(cmd: String, seconds: Double = 0.3): String {
        host.command(cmd, seconds)
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * After the WebView moves to another URL, a further guestlogin adds no script, so the count
     * stays at 2. A second MainActivityEx finishes at once while the first lives.
     */
    @Test
    fun startGuestloginAndOneInstance() {
        host.start().command("guestlogin")
        saw("guestlogin(\"${AppHost.ANDROID_ID}\")")
        host.command("showlog")
        assertEquals("http://127.0.0.1:8866/app/index.html?from=&ver=1.0.0", shadowOf(host.webView).lastLoadedUrl)
        // Expects a timestamp of digits, dashes, spaces and colons before the message.
        assertTrue(host.js().last().matches(Regex("javascript:showlog\\('[-0-9 :]+加速器启动.<br>'\\)")))
        host.webView.loadUrl("http://other.example/")
        host.command("guestlogin")
        assertEquals(2, host.js().size)
        assertTrue(Robolectric.buildActivity(MainActivityEx::class.java).setup().get().isFinishing)
    }

    /**
     * Accepting the dialog yields a 98304-byte update.apk opened as a package archive. With
     * versionName 1.0.1 the check only toasts that the version is current. Denying request code 2
     * toasts the storage notice.
     */
    @Test
    fun checkupdateInstallsANewerVersionOnly() {
        host.start().command("checkupdate", 1.0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.run(2.0)
        assertEquals("application/vnd.android.package-archive", shadowOf(a).nextStartedActivity.type)
        assertEquals(98304, File(a.getExternalFilesDir(null), "update.apk").length())
        shadowOf(a.packageManager).getInternalMutablePackageInfo(a.packageName).versionName = "1.0.1"
        assertEquals("已是最新版本.", toast("checkupdate", 1.0))
        a.onRequestPermissionsResult(2, arrayOf("w"), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("自动更新需要存储权限才能完成!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun accelerateSplitsDnsCountsTrafficAndStops() {
        host.start().command("start_game_acc:com.example.game:7:42:3", 1.5)
        saw("showmessage('加速成功.')")
        saw("update_game_acc_process(2,")
        val p = ProfileManager.getProfile(DataStore.profileId)!!
        assertEquals(listOf("127.0.0.1", 8868, "standin-node", "Line 2"), listOf(p.host, p.remotePort, p.password, Acl.file("myacl", "area").readText()))
        assertEquals("127.0.0.1", host.lookup("www.game.example.com"))
        host.lookup("other.org")
        host.run(2.0)
        host.command("update_game_acc_state", 0.0)
        // The third and fourth numbers must be nonzero, so traffic was counted.
        assertTrue(host.js().last().matches(Regex("javascript:update_game_acc_state\\(0,\\d+,[1-9]\\d*,[1-9]\\d*,35,98\\)")))
        listOf("showlog_acc", "showlog_noacc", "show_acc_state").forEach(host::command)
        host.run(1.5)
        saw("showlog_acc('www.game.example.com')")
        saw("showlog_noacc('other.org')")
        saw("show_acc_state(7,2)")
        // Writing the same mode still notifies listeners, since PublicStore fires on every put;
        // the count of 2 below shows the write set off a second start.
        DataStore.publicStore.putString("serviceMode", "vpn")
        host.run(0.5)
        assertEquals(2, host.js().count { it == "javascript:showmessage('加速成功.')" })
        host.command("disconnect", 1.0)
        saw("showmessage('加速已停止.')")
        assertTrue(log, log.endsWith("已停止加速.\n"))
    }

    @Test
    fun startWithAreaErrorReplyAndFailedCall() {
        host.start().command("start_game_acc:com.example.game:7:42:3:5", 1.0)
        assertEquals("Line 5", Acl.file("myacl", "area").readText())
        host.command("disconnect")
        host.command("start_game_acc:com.example.game:9:42:3", 1.0)
        saw("showmessage('游戏不存在.')")
        assertFalse(Core.state.canStop)
        a.R_hostname = "http://127.0.0.1:1/"
        host.command("start_game_acc:com.example.game:7:42:3", 1.0)
        saw("showmessage('连接服务器失败.')")
    }

    private fun startConnect(rules: String) =
        a.startConnect("tk", 42, 7, 2, "127.0.0.1", "pw", 1, rules, 3, 60, 0, 0, "u", "p", "", "", "", "", "", "", "", "area", "com.example.game")

    @Test
    fun connectToASilentNodeStopsWithAMessageAndExit() {
        host.start()
        startConnect("com.example.game")
        host.run(1.0)
        assertTrue(log, log.contains("连接节点失败"))
        saw("showmessage('加速已停止.')")
        host.command("connect", 1.0)
        assertEquals(log, 2, Regex("连接节点失败").findAll(log).count())
        host.command("exit")
        assertTrue(a.isFinishing)
    }

    @Test
    fun startConnectWritesTheRulesAndTheProfile() {
        host.start()
        val rules = "com.example.game,domain:game.example.com,domain:cdn.example.*,exclude:ads.example.com,black:bad.example.com,deny:no.example.com,net:10.8.0.0/16,remotedns:127.0.0.1:5353,force:com.example.helper,tw:1"
        startConnect(rules)
        val acl = Acl.load("myacl")
        assertTrue(acl.proxies("x.game.example.com") && acl.proxies("cdn.example.net"))
        assertFalse(listOf("ads.example.com", "bad.example.com", "no.example.com", "other.org", "game.example.com.org").any(acl::proxies))
        assertEquals("10.8.0.0/16", acl.subnets.single().toString())
        assertEquals("#extrules\ntw:1\n", Acl.file("myacl", "ext").readText())
        assertTrue(Acl.file("myacl", "pkg").readText().contains("com.example.helper:0:1\n"))
        val p = ProfileManager.getProfile(DataStore.profileId)!!
        assertEquals(listOf("127.0.0.1", 1, "pw", "127.0.0.1:5353", "com.example.game\ncom.example.helper"), listOf(p.host, p.remotePort, p.password, p.remoteDns, p.individual))
        // With forcemode:true and no package, everything except the excluded name is proxied.
        startConnect("domain:game.example.com,exclude:ads.example.com,forcemode:true")
        val all = Acl.load("myacl")
        assertTrue(all.proxies("other.org") && !all.proxies("ads.example.com"))
    }

    @Test
    fun installedAppsRunappAndRefusedAppList() {
        val pm = shadowOf(host.app.packageManager)
        for ((name, flags) in listOf("com.example.game" to 0, "com.example.system" to ApplicationInfo.FLAG_SYSTEM)) {
            pm.installPackage(PackageInfo().also { it.packageName = name; it.applicationInfo = ApplicationInfo().also { i -> i.packageName = name; i.flags = flags } })
        }
        val game = ComponentName("com.example.game", "com.example.game.Main")
        pm.addActivityIfNotPresent(game)
        pm.addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).also { it.addCategory(Intent.CATEGORY_LAUNCHER) })
        host.start()
        for ((cmd, system) in listOf("update_installed_apks" to false, "update_installed_apks_ex" to false, "update_installed_all_apks" to true)) {
            host.command(cmd)
            val list = host.js().last()
            assertTrue(list, list.startsWith("javascript:$cmd([") && list.contains("\"package\":\"com.example.game\"") && list.contains("com.example.system") == system)
        }
        host.command("runapp:com.example.game")
        assertEquals(game, shadowOf(a).nextStartedActivity.component)
        assertEquals("未安装该应用: no.such.app", toast("runapp:no.such.app"))
        pm.addPermissionInfo(PermissionInfo().also { it.name = "com.android.permission.GET_INSTALLED_APPS" })
        host.command("update_installed_apks_ex")
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(4, asked.requestCode)
        assertEquals("需要您授权读取应用列表才能完成本功能!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pingClearcacheAndDownload() {
        host.start()
        File(a.filesDir, "speedapp/cache/page").also { it.parentFile!!.mkdirs() }.writeText("x")
        host.command("clearcache")
        assertEquals(0, File(a.filesDir, "speedapp/cache").list()!!.size)
        host.command("ping:" + URLEncoder.encode("1,127.0.0.1|2,127.0.0.2", "UTF-8"), 2.5)
        assertTrue(host.js().any { it.matches(Regex("javascript:show_node_ping\\(1,\\d{1,2}\\)")) })
        saw("show_node_ping(2,1111)")
        shadowOf(host.webView).downloadListener.onDownloadStart("http://127.0.0.1:8866/app/update.apk", "", "", "application/vnd.android.package-archive", 0)
        assertEquals(1, shadowOf(a.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun payAndSignIn() {
        host.start()
        assertEquals("您还未安装微信客户端！", toast("pay.weixin:a:b:c:d:e:f:g"))
        assertEquals("微信支付参数不正确!", toast("pay.weixin:a:b"))
        assertEquals("尚未安装支付宝APP", toast("pay.alipay:order"))
        assertEquals("支付宝支付参数不正确!", toast("pay.alipay"))
        assertEquals("您还未安装微信客户端！", toast("login.weixin"))
        assertEquals("您还未安装QQ客户端！", toast("login.qq"))
        val wx = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        wx.onResp(SendAuth.Resp().also { it.errCode = BaseResp.ErrCode.ERR_USER_CANCEL; it.code = "none" })
        wx.onResp(SendAuth.Resp().also { it.errCode = BaseResp.ErrCode.ERR_OK; it.code = "wxcode" })
        host.run(0.2)
        assertEquals(listOf("javascript:login_weixin('wxcode')"), host.js().filter { it.contains("login_weixin") })
        shadowOf(a).callOnActivityResult(10100, 10103, Intent().putExtra("key_response", "{\"openid\":\"oid\",\"access_token\":\"tok\"}"))
        saw("login_qq('oid','tok')")
    }

    /**
     * Starts the backend once, before any test in the class runs.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = AppHost.backend()
    }
}
