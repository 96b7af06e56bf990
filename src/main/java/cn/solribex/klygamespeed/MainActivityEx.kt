/*
 * Starts Bugly crash reporting, then passes the app's string resources to the inherited setvars,
 * all before MainActivity's own onCreate runs.
 */
package cn.solribex.klygamespeed

import android.content.res.Resources
import android.os.Bundle
import androidx.annotation.StringRes
import cn.solribex.gamespeed.MainActivity
import com.tencent.bugly.crashreport.CrashReport

class MainActivityEx:MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        setvars(getStr(R.string.app_name), packageName, getStr(R.string.AppID), getStr(R.string.hostname), getStr(R.string.app_entry_url), getStr(R.string.QQAppID), "", getStr(R.string.updateid))
        super.onCreate(savedInstanceState)
    }

    /**
     * Looks up resId and returns an empty string instead of throwing on
     * Resources.NotFoundException, so a missing resource becomes an empty setvars argument.
     */
    fun getStr(@StringRes resId:Int):String{
        return try{
            resources.getString(resId)
        }catch (e:Resources.NotFoundException){
            ""
        }
    }
}
