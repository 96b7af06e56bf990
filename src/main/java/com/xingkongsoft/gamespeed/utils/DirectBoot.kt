/*
 * Copies ProfileManager's file into device-protected storage, overwriting any earlier copy;
 * nothing happens below API 24 or when the file is absent.
 */
package com.xingkongsoft.gamespeed.utils

import android.os.Build
import com.xingkongsoft.gamespeed.Core
import com.xingkongsoft.gamespeed.database.ProfileManager
import java.io.File

object DirectBoot {
    fun update() {
        if (Build.VERSION.SDK_INT < 24 || !ProfileManager.file.exists()) return
        val target = File(Core.app.createDeviceProtectedStorageContext().filesDir, "profiles")
        if (target != ProfileManager.file) ProfileManager.file.copyTo(target, true)
    }
}
