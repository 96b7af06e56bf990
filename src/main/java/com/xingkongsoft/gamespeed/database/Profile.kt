package com.xingkongsoft.gamespeed.database

import java.io.Serializable

class Profile : Serializable {
    var id: Long = 0
    var name: String? = ""
    var host = ""
    var remotePort = 0
    var password = ""
    var method = ""
    var plugin: String? = null
    var metered = false
    var udpdns = false
    var bypass = false
    var ipv6 = false
    var remoteDns = ""
    var route = ""
    var proxyApps = false
    var individual = ""
    var udpFallback = 0
    var debug: Long = 0
    var encryption = ""
    var shared_secret = ""
    var add_serverex = ""
    var add_server_areaex = ""
    var add_server_portex = ""
    var fixedip = ""
    var ROSRateLimit = ""
    var userid: Long = 0
    var core_app_uid: Long = 0
}
