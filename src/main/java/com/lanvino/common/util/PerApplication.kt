package com.lanvino.common.util

import android.content.Context

/** Holds one instance per application; a new application gets a new instance. */
class PerApplication<T>(private val create: () -> T) {
    private var owner: Context? = null
    private var instance: T? = null

    @Synchronized
    fun get(context: Context): T {
        val app = context.applicationContext
        if (owner !== app) {
            instance = create()
            owner = app
        }
        return instance!!
    }
}
