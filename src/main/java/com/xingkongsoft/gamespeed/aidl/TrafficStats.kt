package com.xingkongsoft.gamespeed.aidl

class TrafficStats(val txTotal: Long = 0, val rxTotal: Long = 0)
