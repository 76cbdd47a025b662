/*
 * A Long property delegate backed by PreferenceStore, reading through LongPreference. The setter
 * compares against a silent read and writes and fires onWriteValue only when the value actually
 * changes.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

class LongPref(
  key: String,
  defValue: Long? = null,
  onReadValue: (thisRef: Any, value: Long) -> Unit = { _, _ -> },
  private val onWriteValue: (thisRef: Any, old: Long, new: Long) -> Unit = { _, _, _ -> }
) : LongPreference(key, defValue, onReadValue) {

  operator fun setValue(thisRef: PreferenceStore, property: KProperty<*>, value: Long) {
    val old = internalGetValue(thisRef, property)
    if (old != value) {
      thisRef.putLong2(key, value)
      onWriteValue(thisRef, old, value)
    }
  }
}
