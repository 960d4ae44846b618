/*
 * Stores a bell config by walking a Bundle into a JSONObject and reads it back by walking the JSON
 * into a new Bundle. convertToJSON and convertToBundle handle one map level each and hand values
 * to toJSONValue and toList, which recurse into nested maps and lists. Neither keeps state, so
 * calls in any order and on any thread see only their argument.
 */
package org.ixtetec.mindfulnessbells

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Converts a bell config between a Bundle and the JSON stored in preferences: strings, booleans,
 * numbers, nested Bundles and lists. A list reads back as an ArrayList, so getStringArrayList
 * finds a list of strings.
 */
object BundleJSONConverter {

    /**
     * Each value goes through toJSONValue, so one unsupported value anywhere in the tree throws
     * and no partial object is returned.
     */
    fun convertToJSON(bundle: Bundle): JSONObject {
        val json = JSONObject()
        for (key in bundle.keySet()) {
            // The untyped getter is used because the value's type is only known at runtime.
            @Suppress("DEPRECATION")
            json.put(key, toJSONValue(bundle.get(key)))
        }
        return json
    }

    /**
     * The first matching branch picks the put. Int is tested before Long and Number, so 3 stays an
     * Int, 3000000000 becomes a Long and 0.5 a Double. A value of any other type is left out.
     */
    fun convertToBundle(json: JSONObject): Bundle? {
        val bundle = Bundle()
        for (key in json.keys()) {
            when (val value = json.get(key)) {
                // A stored null comes back as a key holding a null String, so containsKey still
                // finds it.
                JSONObject.NULL -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Number -> bundle.putDouble(key, value.toDouble())
                is JSONObject -> bundle.putBundle(key, convertToBundle(value))
                is JSONArray -> bundle.putSerializable(key, toList(value))
            }
        }
        return bundle
    }

    /**
     * Null becomes JSONObject.NULL because putting a plain null into a JSONObject drops the key. A
     * NaN or infinite number is rejected by JSONObject.put.
     */
    private fun toJSONValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Boolean, is Number -> value
        is Bundle -> convertToJSON(value)
        is Iterable<*> -> JSONArray().apply { value.forEach { put(toJSONValue(it)) } }
        else -> throw JSONException("Cannot store a ${value.javaClass.name} in a bell config")
    }

    /**
     * Reads elements by index. Strings, booleans and numbers keep the types JSON parsing gave
     * them.
     */
    private fun toList(array: JSONArray): ArrayList<Any?> = (0 until array.length()).mapTo(ArrayList()) {
        when (val value = array.get(it)) {
            JSONObject.NULL -> null
            is JSONObject -> convertToBundle(value)
            is JSONArray -> toList(value)
            else -> value
        }
    }
}
