package com.calrevex.coloring.pixpaint.utils

import kotlin.reflect.KProperty

open class StringPrefBase(
  /**
   * The key for this preference in the store.
   */
  val key: String,
  private val defValue: String?,
  private val onReadValue: (thisRef: Any, value: String) -> Unit
) {
  /**
   * Public reads are not silent, so onReadValue runs on every property access.
   */
  operator fun getValue(thisRef: PreferenceStore, property: KProperty<*>): String =
      internalGetValue(thisRef, property, false)

  // A silent read skips the onReadValue callback.
  protected fun internalGetValue(
    thisRef: PreferenceStore,
    property: KProperty<*>,
    silent: Boolean = true
  ): String = thisRef.getString2(key, defValue ?: "").apply {
    if (!silent) onReadValue(thisRef, this)
  }
}
