/*
 * Property delegate that reads an Int from a PreferenceStore under a fixed key, using 0 when
 * defaultValue is null. getValue ignores the property itself, so every property delegated to one
 * instance shares that key.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

open class IntPreference(
    val key: String
    , private val defaultValue: Int?
    , private val onReadValue: (thisRef: Any, value: Int) -> Unit = { _, _ -> }
) {

    operator fun getValue(thisRef: PreferenceStore, property: KProperty<*>): Int {
        return internalGetValue(thisRef, property, false)
    }

    protected fun internalGetValue(
        thisRef: PreferenceStore
        , property: KProperty<*>
        , silent: Boolean = true
    ): Int {
        val result = thisRef.getInt2(key, defaultValue ?: 0)
        // onReadValue runs only for getValue reads, which pass silent as false.
        if (!silent) onReadValue.invoke(thisRef, result)
        return result
    }
}
