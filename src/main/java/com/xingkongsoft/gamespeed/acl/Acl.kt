package com.xingkongsoft.gamespeed.acl

import com.xingkongsoft.gamespeed.Core
import com.xingkongsoft.gamespeed.net.Subnet
import java.io.File

class Acl {
    var bypass = false
    val proxyHostnames = ArrayList<String>()
    val bypassHostnames = ArrayList<String>()
    val subnets = ArrayList<Subnet>()

    private val proxyRegexes by lazy { proxyHostnames.map(::Regex) }
    private val bypassRegexes by lazy { bypassHostnames.map(::Regex) }

    fun proxies(host: String): Boolean {
        if (bypassRegexes.any { it.containsMatchIn(host) }) return false
        return !bypass || proxyRegexes.any { it.containsMatchIn(host) }
    }

    override fun toString() = (if (bypass) "[bypass_all]\n" else "[proxy_all]\n") +
        "[proxy_list]\n" + (proxyHostnames + subnets).joinToString("") { "$it\n" } +
        "[bypass_list]\n" + bypassHostnames.joinToString("") { "$it\n" }

    companion object {
        fun file(id: String, ext: String) = File(Core.app.filesDir, "$id.$ext")
        fun save(id: String, acl: Acl) = file(id, "acl").writeText(acl.toString())
        fun saveArea(id: String, text: String) = file(id, "area").writeText(text)
        fun saveExtRules(id: String, text: String) = file(id, "ext").writeText(text)
        fun savePackageMap(id: String, text: String) = file(id, "pkg").writeText(text)

        fun load(id: String): Acl {
            val acl = Acl()
            var list = acl.proxyHostnames
            for (line in file(id, "acl").readLines()) when (line) {
                "" -> {}
                "[bypass_all]" -> acl.bypass = true
                "[proxy_all]" -> acl.bypass = false
                "[proxy_list]" -> list = acl.proxyHostnames
                "[bypass_list]" -> list = acl.bypassHostnames
                else -> try {
                    acl.subnets.add(Subnet.fromString(line))
                } catch (_: IllegalArgumentException) {
                    list.add(line)
                }
            }
            return acl
        }
    }
}
