/*
 * Property delegate that reads a Long from a PreferenceStore under its key. A null defaultValue
 * becomes 0L, and getLong2 also returns that default when the stored value cannot be read as a
 * Long.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

open class LongPreference(
    val key: String
    , private val defaultValue: Long?
    , private val onReadValue: (thisRef: Any, value: Long) -> Unit = { _, _ -> }
) {

    operator fun getValue(thisRef: PreferenceStore, property: KProperty<*>): Long {
        return internalGetValue(thisRef, property, false)
    }

    protected fun internalGetValue(
        thisRef: PreferenceStore
        , property: KProperty<*>
        , silent: Boolean = true
    ): Long {
        val result = thisRef.getLong2(key, defaultValue ?: 0L)
        // onReadValue runs only when silent is false, which is the value getValue passes.
        if (!silent) onReadValue.invoke(thisRef, result)
        return result
    }
}
