package com.xingkongsoft.gamespeed.database

import com.xingkongsoft.gamespeed.Core
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object ProfileManager {
    val file get() = File(Core.app.filesDir, "profiles")

    @Suppress("UNCHECKED_CAST")
    private fun load() = try {
        ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<Long, Profile> }
    } catch (_: IOException) {
        HashMap()
    }

    private fun store(profiles: HashMap<Long, Profile>) = ObjectOutputStream(file.outputStream()).use { it.writeObject(profiles) }

    fun clear() = file.delete()

    fun createProfile(profile: Profile): Profile {
        val profiles = load()
        profile.id = (profiles.keys.maxOrNull() ?: 0) + 1
        profiles[profile.id] = profile
        store(profiles)
        return profile
    }

    fun updateProfile(profile: Profile) {
        val profiles = load()
        profiles[profile.id] = profile
        store(profiles)
    }

    fun getProfile(id: Long): Profile? = load()[id]
}
