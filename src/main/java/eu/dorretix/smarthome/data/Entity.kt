package eu.dorretix.smarthome.data

import org.json.JSONObject

/**
 * A device / sensor / scene as the gateway reports it. [state] is kept as the raw JSON object;
 * the kind-specific fields are read from it via the accessors below.
 */
data class Entity(
    val id: Int,
    val name: String,
    val type: String,
    val model: String,
    val icon: String,
    val kind: String,
    val room: Int?,
    val zone: Int?,
    val state: JSONObject?,
    val online: Boolean?,
    val positionable: Boolean = false,
    val kinds: List<String> = listOf(kind),      // every kind this entry exposes
    val deviceBattery: Int? = null,              // device's own battery % from the gateway
    val lastSeen: Long? = null,                  // time of the last report for this node
    val light: LightCaps? = null,                // which bulb features the card offers
    val cloud: Boolean = false,
) {
    /** State fields as plain typed values. */
    val isOn: Boolean get() = state?.optBoolean("on", false) == true
    /**
     * One flag for door contacts, presence and leak sensors: any of "open", "detected" or "leak"
     * being true counts as open.
     */
    val isOpen: Boolean
        get() = state?.optBoolean("open", false) == true || state?.optBoolean("detected", false) == true ||
            state?.optBoolean("leak", false) == true
    /**
     * A "battery" key in the state wins; the gateway's deviceBattery is used only when the key is
     * absent or there is no state.
     */
    val battery: Int?
        get() = state?.takeIf { it.has("battery") }?.optInt("battery") ?: deviceBattery
    /**
     * The has() check keeps an absent field as null instead of optInt's 0.
     */
    val brightness: Int? get() = state?.takeIf { it.has("brightness") }?.optInt("brightness")
    /** Raw colour-mode token from the state, or null when absent or empty. */
    val lightMode: String? get() = state?.optString("mode", "")?.takeIf { it.isNotEmpty() }
    val whiteTone: Int? get() = state?.takeIf { it.has("temp") }?.optInt("temp")
    val hue: Int? get() = state?.takeIf { it.has("hue") }?.optInt("hue")
    val sat: Int? get() = state?.takeIf { it.has("sat") }?.optInt("sat")
    /** True when this entry is of [k] kind, as its primary [kind] or any of its [kinds]. */
    fun hasKind(k: String): Boolean = kind == k || k in kinds
    val position: Int? get() = state?.takeIf { it.has("position") }?.optInt("position")
    val motion: String? get() = state?.optString("motion", "")?.takeIf { it.isNotEmpty() }
    val value: Double? get() = state?.takeIf { it.has("value") }?.optDouble("value")
    /**
     * Never null: no state or no unit gives "".
     */
    val unit: String get() = state?.optString("unit", "") ?: ""
}
