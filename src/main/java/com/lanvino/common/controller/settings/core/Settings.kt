/*
 * Keeps the app's settings in an enum map laid over each setting's default and tells observers of
 * changes. A value set explicitly, even null, replaces the default; set() tells each observer
 * whose set holds that setting, one setting per call.
 */
package com.lanvino.common.controller.settings.core

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsCtrlActions
import com.lanvino.common.util.PerApplication
import java.util.EnumMap
import java.util.EnumSet
import java.util.WeakHashMap

interface ISettingsObserver {
    fun onSettingsChanged(changedSettings: Set<ESetting>)
}

/**
 * The app's settings, in memory over the defaults. Observers are held weakly, each with the set of
 * settings it is told about.
 */
class Settings private constructor() : ISettingsCtrlActions {
    private val values = EnumMap<ESetting, Any?>(ESetting::class.java)
    private val observers = WeakHashMap<ISettingsObserver, Set<ESetting>>()

    @Synchronized
    fun get(setting: ESetting): Any? = if (values.containsKey(setting)) values[setting] else setting.default

    override fun getBool(setting: ESetting) = get(setting) as Boolean

    override fun getInt(setting: ESetting) = get(setting) as Int

    fun getStr(setting: ESetting) = get(setting) as String?

    fun set(setting: ESetting, value: Any?) {
        val toTell = synchronized(this) {
            values[setting] = value
            // Observers are collected under the lock and called after it is released, so callbacks
            // never run while the lock is held.
            observers.filter { setting in it.value }.keys.toList()
        }
        toTell.forEach { it.onSettingsChanged(EnumSet.of(setting)) }
    }

    @Synchronized
    fun attachWeakObserver(observer: ISettingsObserver, settings: EnumSet<ESetting>) {
        // Replaces any earlier set for the same observer; the weak map drops the observer once
        // nothing else holds it.
        observers[observer] = settings
    }

    companion object {
        private val perApplication = PerApplication { Settings() }

        /** One Settings per application. */
        @JvmStatic
        fun get(context: Context) = perApplication.get(context)
    }
}
