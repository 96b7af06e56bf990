package cn.solribex.klygamespeed

import android.app.Application
import com.xingkongsoft.gamespeed.Core

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Core.init(this)
    }
}
