package cn.solribex.gamespeed

import android.os.Handler
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** POSTs the form fields to url; handler gets the JSON reply, or null, as msg.obj. */
class HttpThread(private val url: String, private val param: String, private val handler: Handler) : Runnable {
    override fun run() {
        val msg = handler.obtainMessage()
        msg.obj = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(param.toByteArray()) }
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            null
        }
        handler.sendMessage(msg)
    }
}
