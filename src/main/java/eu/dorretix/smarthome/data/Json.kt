package eu.dorretix.smarthome.data

import org.json.JSONArray
import org.json.JSONObject

/** JSONArray → list of its object elements; null gives an empty list. */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { optJSONObject(it) }

/** An int member that may be absent or JSON `null`. */
fun JSONObject.optIntOrNull(k: String): Int? =
    if (!has(k) || isNull(k)) null else optInt(k)

/** A long member that may be absent or JSON `null`. */
fun JSONObject.optLongOrNull(k: String): Long? =
    if (!has(k) || isNull(k)) null else optLong(k)

/** A double member that may be absent, JSON `null`, or NaN. */
fun JSONObject.optDoubleOrNull(k: String): Double? =
    if (!has(k) || isNull(k)) null else optDouble(k).takeIf { !it.isNaN() }

/** A string member that may be absent, JSON `null`, or empty. */
fun JSONObject.optStringOrNull(k: String): String? =
    if (!has(k) || isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }
