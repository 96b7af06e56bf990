package cn.solribex.gamespeed

import android.os.Handler
import android.os.Looper
import android.os.Message
import org.json.JSONObject

class OnStopGameAccHandler(private val activity: MainActivity) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
        activity.addLog((msg.obj as JSONObject?)?.optString("msg") ?: "停止加速请求失败.")
    }
}
