package cn.solribex.gamespeed

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.xingkongsoft.gamespeed.Core
import com.xingkongsoft.gamespeed.bg.BaseService
import org.json.JSONArray
import org.json.JSONObject

class CommandRunner(private val activity: MainActivity) {
    private val handler = Handler(Looper.getMainLooper())
    private val prefs get() = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val pm get() = activity.packageManager

    val loginListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            val json = response as? JSONObject ?: return toast("QQ登录失败.")
            activity.callJS("login_qq", "'" + json.optString("openid") + "','" + json.optString("access_token") + "'")
        }

        override fun onError(error: UiError) = toast(error.errorMessage)
        override fun onCancel() = toast("QQ登录已取消.")
    }

    fun getSetting(key: String, default: String): String = prefs.getString(key, default) ?: default
    fun putSetting(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun getVersion() = UpdateAppManager.getVersion(activity)

    private fun toast(msg: String) = Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

    fun update_installed_apks() = sendApps("update_installed_apks", 3) {
        pm.getInstalledApplications(0).filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
    }

    fun update_installed_apks_ex() = sendApps("update_installed_apks_ex", 4) {
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).map { it.activityInfo.applicationInfo }
    }

    fun update_installed_all_apks() = sendApps("update_installed_all_apks", 5) { pm.getInstalledApplications(0) }

    private fun sendApps(func: String, requestCode: Int, apps: () -> List<ApplicationInfo>) {
        val permission = "com.android.permission.GET_INSTALLED_APPS"
        val guarded = runCatching { pm.getPermissionInfo(permission, 0) }.isSuccess
        if (guarded && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            return
        }
        val list = JSONArray()
        apps().distinctBy { it.packageName }.forEach { list.put(JSONObject().put("name", it.loadLabel(pm).toString()).put("package", it.packageName)) }
        activity.callJS(func, list.toString())
    }

    fun runapp(pkg: String) {
        val intent = pm.getLaunchIntentForPackage(pkg) ?: return toast("未安装该应用: $pkg")
        activity.startActivity(intent)
    }

    fun checkAliPayInstalled(context: Context) =
        Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")).resolveActivity(context.packageManager) != null

    fun update_apks_uid(apks: MutableMap<String, Long>) {
        for (pkg in apks.keys) apks[pkg] = try {
            pm.getApplicationInfo(pkg, 0).uid.toLong()
        } catch (_: PackageManager.NameNotFoundException) {
            0
        }
    }

    fun smoothness_game_acc_process(from: Long, to: Long) {
        for (percent in from..to step 5) handler.postDelayed({
            if (!activity.m_stopping && Core.state != BaseService.State.Connected) activity.update_game_acc_process(percent)
        }, (percent - from) * 40)
    }

    fun get_game_line(apks: String, gameid: Long, userid: Long, serverid: Long) {
        smoothness_game_acc_process(1, 10)
        post("app/get_game_line", "gameid=$gameid&userid=$userid&serverid=$serverid") { reply ->
            val lines = reply.optJSONArray("lines")
            if (lines == null || lines.length() == 0) fail(reply.optString("msg", "没有可用的线路."))
            else start_game_acc(apks, gameid, userid, lines.getJSONObject(0).getLong("areaid"), serverid, 0)
        }
    }

    fun start_game_acc(apks: String, gameid: Long, userid: Long, areaid: Long, serverid: Long, speed: Int) {
        smoothness_game_acc_process(11, 30)
        post("app/start_game_acc", "gameid=$gameid&userid=$userid&areaid=$areaid&serverid=$serverid") { r ->
            if (!r.has("server")) return@post fail(r.optString("msg", "加速失败."))
            activity.startConnect(r.optString("token"), r.optLong("userid", userid), r.optLong("gameid", gameid),
                r.optLong("areaid", areaid), r.getString("server"), r.optString("password"), r.optInt("port"),
                r.optString("apks", apks), r.optLong("serverid", serverid), r.optLong("keepalivetime"), r.optInt("speed", speed),
                r.optLong("isdebug"), r.optString("tokenuser"), r.optString("tokenpass"), r.optString("encryption"),
                r.optString("shared_secret"), r.optString("add_serverex"), r.optString("add_server_areaex"),
                r.optString("add_server_portex"), r.optString("fixedip"), r.optString("ROSRateLimit"),
                r.optString("areainfo"), r.optString("start_url"))
        }
    }

    private fun post(path: String, param: String, done: (JSONObject) -> Unit) {
        val fields = param + "&hardid=" + activity.getDeviceId(activity) + "&ver=" + getVersion() + "&device=android"
        Thread(HttpThread(activity.R_hostname + path, fields, Handler(Looper.getMainLooper()) { msg ->
            val reply = msg.obj as JSONObject?
            if (reply == null) fail("连接服务器失败.") else done(reply)
            true
        })).start()
    }

    private fun fail(msg: String) {
        activity.addLog(msg)
        activity.showMessage(msg)
        activity.update_game_acc_process(0)
    }

    private val tencent by lazy { Tencent.createInstance(activity.R_QQAppID, activity.applicationContext) }

    fun login_qq() {
        tencent.login(activity, "all", loginListener)
    }
}
