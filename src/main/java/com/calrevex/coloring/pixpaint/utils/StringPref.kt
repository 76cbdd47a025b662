/*
 * A String property delegate backed by PreferenceStore, reading through StringPrefBase. The setter
 * compares against a silent read and writes and fires onWriteValue only when the value actually
 * changes.
 */
package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

class StringPref(
  key: String,
  defValue: String? = null,
  onReadValue: (thisRef: Any, value: String) -> Unit = { _, _ -> },
  private val onWriteValue: (thisRef: Any, old: String, new: String) -> Unit = { _, _, _ -> }
) : StringPrefBase(key, defValue, onReadValue) {

  operator fun setValue(thisRef: PreferenceStore, property: KProperty<*>, value: String) {
    val old = internalGetValue(thisRef, property)
    if (old != value) {
      thisRef.putString2(key, value)
      onWriteValue(thisRef, old, value)
    }
  }
}
