/*
 * Helpers around org.json for indented printing, merging into fresh copies and Bundle conversion.
 * mergeAll folds left to right through merge, so [{a:1}, null, {a:2}] gives {a:1} with
 * keepExisting and {a:2} without.
 */
package com.cyvazo.sdk.smartlook.webview

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Pretty JSON, or null when the string is no JSON object or array.
 */
fun String.jsonFormat(): String? = try {
    // Only a leading [ after any whitespace means an array, so text such as 42 fails as an object
    // and gives null.
    if (trimStart().startsWith("[")) JSONArray(this).toString(2) else JSONObject(this).toString(2)
} catch (e: JSONException) {
    null
}

object JsonUtils {

    /**
     * A copy of base with added's keys put in: they replace base's values unless keepExisting,
     * when base's values stay.
     */
    @JvmStatic
    fun merge(base: JSONObject?, added: JSONObject?, keepExisting: Boolean): JSONObject {
        // The copy is made by reparsing base, so the result never aliases it.
        val result = if (base == null) JSONObject() else copy(base)
        // A base of {a:1} and an added of {a:2,b:3} give {a:1,b:3} with keepExisting and {a:2,b:3}
        // without.
        added?.keys()?.forEach { key ->
            if (!keepExisting || !result.has(key)) result.put(key, added.get(key))
        }
        return result
    }

    /**
     * Merges the non-null objects from left to right; null when there are none.
     */
    @JvmStatic
    fun mergeAll(objects: List<JSONObject?>, keepExisting: Boolean): JSONObject? =
        objects.filterNotNull().fold(null as JSONObject?) { merged, next -> merge(merged, next, keepExisting) }

    @JvmStatic
    fun copy(source: JSONObject): JSONObject = JSONObject(source.toString())

    @JvmStatic
    fun fromBundle(bundle: Bundle?): JSONObject? {
        if (bundle == null) return null
        val json = JSONObject()
        for (key in bundle.keySet()) {
            // Bundle.get is deprecated, hence the suppression. A value that JSONObject.wrap cannot
            // convert comes back null, and putting null leaves its key out.
            @Suppress("DEPRECATION")
            json.put(key, JSONObject.wrap(bundle.get(key)))
        }
        return json
    }

    @JvmStatic
    fun prettyPrint(json: String): String = json.jsonFormat() ?: json
}
