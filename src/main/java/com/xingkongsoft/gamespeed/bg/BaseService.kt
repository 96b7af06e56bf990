package com.xingkongsoft.gamespeed.bg

object BaseService {
    enum class State(val canStop: Boolean = false) { Idle, Connecting(true), Connected(true), Stopping, Stopped }
}
