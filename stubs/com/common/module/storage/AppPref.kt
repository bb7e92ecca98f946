// Stand-in for the common module's preference store: a small working replacement backed by one
// SharedPreferences file.
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

class AppPref private constructor(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    /** The stored value for [key], or [defaultValue] when there is none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, defaultValue: T): T {
        if (!sharedPreferences.contains(key)) return defaultValue
        return when (defaultValue) {
            is Boolean -> sharedPreferences.getBoolean(key, defaultValue)
            is Int -> sharedPreferences.getInt(key, defaultValue)
            is Long -> sharedPreferences.getLong(key, defaultValue)
            is Float -> sharedPreferences.getFloat(key, defaultValue)
            else -> sharedPreferences.all[key]
        } as T
    }

    /** Stores [value] (Boolean, Int, Long, Float or String) under [key]; null removes it. */
    fun setValue(key: String, value: Any?) {
        val editor = sharedPreferences.edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("cannot store a ${value::class.java.name}")
        }
        editor.apply()
    }

    companion object {
        private const val PREF_FILE = "app_pref"
        private var instance: AppPref? = null

        @JvmStatic
        fun initialize(context: Context) {
            instance = AppPref(context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): AppPref =
            checkNotNull(instance) { "AppPref.initialize(context) has not been called" }
    }
}
