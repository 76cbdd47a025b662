/*
 * Mixin interface whose implementers supply a SharedPreferences and a single Editor. The Int,
 * Boolean and Long getters catch read errors, such as a key stored under another type, and return
 * the default, while the put helpers write through the shared editor.
 */
package com.calrevex.coloring.pixpaint.utils

import android.content.SharedPreferences

interface PreferenceStore {

    val preference: SharedPreferences

    val editor: SharedPreferences.Editor

    fun getInt2(key: String, defValue: Int): Int {
        var result = defValue
        try {
            result = preference.getInt(key, defValue)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }

        return result
    }

    /**
     * Unlike the other getters, this one has no try/catch, so an exception from getString reaches
     * the caller.
     */
    fun getString2(key: String, defValue: String = ""): String {
        return preference.getString(key, defValue)
    }

    fun getBoolean2(key: String, defValue: Boolean): Boolean {
        var result = defValue
        try {
            result = preference.getBoolean(key, defValue)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }

        return result
    }

    fun getLong2(key: String, defValue: Long): Long {
        var result = defValue
        try {
            result = preference.getLong(key, defValue)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }

        return result
    }

    fun putInt2(key: String, value: Int) {
        editor.putInt(key, value)
        // putInt2 uses commit, which blocks until the write finishes, while the other put helpers
        // use apply and return before the disk write.
        editor.commit()
    }

    fun putLong2(key: String, value: Long) {
        editor.putLong(key, value)
        editor.apply()
    }

    fun putBoolean2(key: String, value: Boolean) {
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun putString2(key: String, value: String) {
        editor.putString(key, value)
        editor.apply()
    }

}
