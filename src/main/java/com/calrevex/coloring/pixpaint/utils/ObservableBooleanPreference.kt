/*
 * Adds writes to BooleanPreference: setValue compares the new value with the stored one and, only
 * if they differ, stores it and passes the old and new values to onWriteValue.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

class ObservableBooleanPreference(
    key: String
    , defaultValue: Boolean? = null
    , onReadValue: (thisRef: Any, value: Boolean) -> Unit = { _, _ -> }
    , private val onWriteValue: (thisRef: Any, from: Boolean, to: Boolean) -> Unit = { _, _, _ -> }
) : BooleanPreference(key, defaultValue, onReadValue) {

	operator fun setValue(thisRef: PreferenceStore, property: KProperty<*>, value: Boolean) {
        // This read uses the default silent, so it does not trigger onReadValue.
        val oldValue = internalGetValue(thisRef, property)
        // For example, assigning true while true is stored writes nothing and fires no callback.
        if (oldValue == value) return

        thisRef.putBoolean2(key, value)
        onWriteValue.invoke(thisRef, oldValue, value)
    }

}
