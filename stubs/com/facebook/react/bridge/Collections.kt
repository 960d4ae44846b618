// Stand-in for React Native's bridge maps and arrays: the values JavaScript passes and receives,
// kept in plain Kotlin collections instead of React Native's native ones.
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getString(name: String): String?
  fun getInt(name: String): Int
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)
}

interface ReadableArray {
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushDouble(value: Double)
  fun pushMap(map: ReadableMap?)
}

/** A map as JavaScript sees it: strings, booleans, doubles, nulls, maps and arrays. */
class JavaOnlyMap(private val values: MutableMap<String, Any?> = LinkedHashMap()) : WritableMap {
  override fun hasKey(name: String) = values.containsKey(name)
  override fun getString(name: String) = values[name] as String?
  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun toHashMap() = HashMap(values)
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun put(key: String, value: Any?) { values[key] = value }
  override fun toString() = values.toString()
}

class JavaOnlyArray(private val values: MutableList<Any?> = ArrayList()) : WritableArray {
  override fun toArrayList() = ArrayList(values)
  override fun pushDouble(value: Double) { values.add(value) }
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  override fun toString() = values.toString()
}
