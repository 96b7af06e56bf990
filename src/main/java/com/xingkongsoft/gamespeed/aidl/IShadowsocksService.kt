package com.xingkongsoft.gamespeed.aidl

import com.xingkongsoft.gamespeed.bg.BaseService

typealias StateListener = (BaseService.State, String?, String?) -> Unit

/** What the running service offers to a bound connection (the service's local Binder implements it). */
interface IShadowsocksService {
    val state: Int
    val trafficStats: TrafficStats
    fun registerCallback(listener: StateListener)
    fun unregisterCallback(listener: StateListener)
}
