package cn.solribex.gamespeed

import java.io.File

object CacheManager {
    fun clearCache(dir: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
