package com.xingkongsoft.gamespeed.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.xingkongsoft.gamespeed.bg.BaseService
import com.xingkongsoft.gamespeed.bg.VpnService
import com.xingkongsoft.gamespeed.preference.DataStore

/** listenForDeath has nothing to do: the service's binder lives in this process. */
class ShadowsocksConnection(private val handler: Handler, listenForDeath: Boolean) : ServiceConnection {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        fun trafficPersisted(profileId: Long)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    var bandwidthTimeout: Long = 0
    private var callback: Callback? = null
    private var service: IShadowsocksService? = null
    private val listener: StateListener = { state, name, msg -> handler.post { callback?.stateChanged(state, name, msg) } }
    private val poll = object : Runnable {
        override fun run() {
            val service = service ?: return
            if (service.state == BaseService.State.Connected.ordinal) callback?.trafficUpdated(DataStore.profileId, service.trafficStats)
            handler.postDelayed(this, bandwidthTimeout)
        }
    }

    fun connect(context: Context, callback: Callback) {
        if (this.callback != null) return
        this.callback = callback
        context.bindService(Intent(context, VpnService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        if (callback == null) return
        release()
        context.unbindService(this)
        callback = null
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = binder as? IShadowsocksService ?: return
        this.service = service
        service.registerCallback(listener)
        if (bandwidthTimeout > 0) handler.postDelayed(poll, bandwidthTimeout)
        callback?.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        release()
        callback?.onServiceDisconnected()
    }

    private fun release() {
        handler.removeCallbacks(poll)
        service?.unregisterCallback(listener)
        service = null
    }
}
