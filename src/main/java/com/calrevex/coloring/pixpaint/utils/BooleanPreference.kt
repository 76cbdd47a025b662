package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

/**
 * Property delegate that reads a boolean from a PreferenceStore. A null default reads as false.
 */
open class BooleanPreference(
    val key: String
    , private val defaultValue: Boolean?
    , private val onReadValue: (thisRef: Any, value: Boolean) -> Unit = { _, _ -> }
) {

    operator fun getValue(thisRef: PreferenceStore, property: KProperty<*>): Boolean {
        return internalGetValue(thisRef, property, false)
    }

    protected fun internalGetValue(
        thisRef: PreferenceStore
        , property: KProperty<*>
        , silent: Boolean = true
    ): Boolean {
        val result = thisRef.getBoolean2(key, defaultValue ?: false)
        // onReadValue runs only when silent is false, which getValue passes. Calls that use
        // the default do not run it.
        if (!silent) onReadValue.invoke(thisRef, result)
        return result
    }
}
