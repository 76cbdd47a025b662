/*
 * Makes an IntPreference writable. Assignments go through setValue, which stores only values that
 * changed and then reports the old and new Int to onWriteValue.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

class ObservableIntPreference(
    key: String
    , defaultValue: Int? = null
    , onReadValue: (thisRef: Any, value: Int) -> Unit = { _, _ -> }
    , private val onWriteValue: (thisRef: Any, from: Int, to: Int) -> Unit = { _, _, _ -> }
) : IntPreference(key, defaultValue, onReadValue) {

	operator fun setValue(thisRef: PreferenceStore, property: KProperty<*>, value: Int) {
        // This read does not trigger onReadValue, because silent defaults to true.
        val oldValue = internalGetValue(thisRef, property)

        if (oldValue == value) return

        // putInt2 commits synchronously, so the value is written before onWriteValue runs.
        thisRef.putInt2(key, value)

        onWriteValue.invoke(thisRef, oldValue, value)
    }

}
