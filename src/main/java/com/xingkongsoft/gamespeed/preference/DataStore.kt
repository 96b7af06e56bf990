/*
 * Wraps the "publicStore" SharedPreferences file as a PreferenceDataStore that tells registered
 * listeners about every put, and exposes the profile id and the service mode on top of it.
 */
package com.xingkongsoft.gamespeed.preference

import android.content.Context
import androidx.preference.PreferenceDataStore
import com.xingkongsoft.gamespeed.Core
import java.util.concurrent.CopyOnWriteArraySet

object DataStore {
    val publicStore = PublicStore()
    /**
     * Reads 0 when no id has been stored.
     */
    var profileId: Long
        get() = publicStore.getLong("profileId") ?: 0
        set(value) = publicStore.putLong("profileId", value)
    val serviceMode get() = publicStore.getString("serviceMode") ?: "vpn"
}

class PublicStore : PreferenceDataStore() {
    private val prefs get() = Core.app.getSharedPreferences("publicStore", Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArraySet<OnPreferenceDataStoreChangeListener>()

    fun getString(key: String): String? = prefs.getString(key, null)
    /**
     * contains() tells a missing key (null) apart from a stored 0.
     */
    fun getLong(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0) else null

    override fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
        // Listeners fire on every put, even when the value is unchanged; the copy-on-write set
        // lets a listener unregister while it is being notified.
        listeners.forEach { it.onPreferenceDataStoreChanged(this, key) }
    }

    override fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
        listeners.forEach { it.onPreferenceDataStoreChanged(this, key) }
    }

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)
    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)
}
