package com.xingkongsoft.gamespeed.aidl

import com.xingkongsoft.gamespeed.bg.BaseService

typealias StateListener = (BaseService.State, String?, String?) -> Unit

interface IShadowsocksService {
    val state: Int
    val trafficStats: TrafficStats
    fun registerCallback(listener: StateListener)
    fun unregisterCallback(listener: StateListener)
}
