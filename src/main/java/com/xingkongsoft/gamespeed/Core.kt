package com.xingkongsoft.gamespeed

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.xingkongsoft.gamespeed.bg.BaseService
import com.xingkongsoft.gamespeed.bg.VpnService
import com.xingkongsoft.gamespeed.preference.DataStore
import java.text.SimpleDateFormat
import java.util.Date

object Core {
    const val CHANNEL = "service-vpn"
    lateinit var app: Application
    var service: VpnService? = null
    var _rx: Long = 0
    var _tx: Long = 0
    var _url = ""
    var _hardid = ""
    var _token = ""
    var _tokenuser = ""
    var _tokenpass = ""
    var _ver = ""
    var _userid: Long = 0
    var _gameid: Long = 0
    var _areaid: Long = 0
    var _serverid: Long = 0
    var _serverip = ""
    var _keepalivetime: Long = 1
    var _uptime: Long = 0
    var _debug = false
    var appID = ""
    var appname = ""
    var state = BaseService.State.Idle
    var laststate = BaseService.State.Idle

    fun init(app: Application) {
        this.app = app
        updateNotificationChannels()
    }

    fun addLog(txt: String?) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        DataStore.publicStore.putString("acc_log", (DataStore.publicStore.getString("acc_log") ?: "") + time + " " + txt + "\n")
    }

    fun initLog() = DataStore.publicStore.putString("acc_log", "")

    fun loadVars() {
        val store = DataStore.publicStore
        _url = store.getString("host") ?: _url
        _userid = store.getLong("userid") ?: 0
        _hardid = store.getString("hardid") ?: _hardid
        _token = store.getString("token") ?: ""
        _gameid = store.getLong("gameid") ?: 0
        _areaid = store.getLong("areaid") ?: 0
        _serverip = store.getString("server") ?: ""
        _serverid = store.getLong("serverid") ?: 0
        _keepalivetime = store.getLong("keepalivetime") ?: 1
        _ver = store.getString("ver") ?: ""
        _tokenuser = store.getString("tokenuser") ?: ""
        _tokenpass = store.getString("tokenpass") ?: ""
    }

    fun initVars() {
        _rx = 0
        _tx = 0
        _token = ""
        _userid = 0
        _gameid = 0
        _areaid = 0
        _serverid = 0
        _serverip = ""
        _uptime = 0
    }

    fun startService() = ContextCompat.startForegroundService(app, Intent(app, VpnService::class.java))

    fun stopService() = service?.stopRunner()

    fun requestLog() = service?.requestLog()

    fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) app.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, appname.ifEmpty { "VPN" }, NotificationManager.IMPORTANCE_LOW))
    }
}
