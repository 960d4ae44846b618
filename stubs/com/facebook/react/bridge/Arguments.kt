// Stand-in for React Native's Arguments: makes bridge maps and arrays, and converts between them
// and Android Bundles as React Native does (numbers reach JavaScript as doubles).
package com.facebook.react.bridge

import android.os.Bundle

object Arguments {
  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()

  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun makeNativeMap(bundle: Bundle?): WritableMap {
    val map = JavaOnlyMap()
    bundle?.keySet()?.forEach { key ->
      @Suppress("DEPRECATION")
      map.put(key, toJavaScript(bundle.get(key)))
    }
    return map
  }

  private fun toJavaScript(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Number -> value.toDouble()
    is Bundle -> makeNativeMap(value)
    is Iterable<*> -> JavaOnlyArray(value.mapTo(ArrayList()) { toJavaScript(it) })
    else -> throw IllegalArgumentException("Could not convert ${value.javaClass}")
  }

  @JvmStatic
  fun toBundle(readableMap: ReadableMap?): Bundle? {
    if (readableMap == null) return null
    val bundle = Bundle()
    readableMap.toHashMap().forEach { (key, value) ->
      when (value) {
        null -> bundle.putString(key, null)
        is String -> bundle.putString(key, value)
        is Boolean -> bundle.putBoolean(key, value)
        is Number -> bundle.putDouble(key, value.toDouble())
        is ReadableMap -> bundle.putBundle(key, toBundle(value))
        is ReadableArray -> bundle.putSerializable(key, toList(value))
        else -> throw IllegalArgumentException("Could not convert $key")
      }
    }
    return bundle
  }

  /**
   * Every number in a list becomes a Double here. React Native's own toList stores whole numbers
   * as Integer and only fractional ones as Double.
   */
  private fun toList(array: ReadableArray): ArrayList<Any?> = array.toArrayList().mapTo(ArrayList()) {
    when (it) {
      is Number -> it.toDouble()
      is ReadableMap -> toBundle(it)
      is ReadableArray -> toList(it)
      else -> it
    }
  }
}
