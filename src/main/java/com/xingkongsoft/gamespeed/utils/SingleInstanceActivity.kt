/*
 * Lets only one activity per class register at a time: a second one finishes itself and gets null,
 * and the first frees its class slot on ON_DESTROY so a later launch can register.
 */
package com.xingkongsoft.gamespeed.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

object SingleInstanceActivity {
    private val active = HashSet<Class<*>>()

    fun register(activity: ComponentActivity): LifecycleEventObserver? {
        if (!active.add(activity.javaClass)) {
            activity.finish()
            return null
        }
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) active.remove(activity.javaClass) }
        activity.lifecycle.addObserver(observer)
        return observer
    }
}
