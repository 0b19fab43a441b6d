/*
 * Turns the controller's JSON state message into one immutable HomeState snapshot. The message is
 * read leniently: every key is fetched with an org.json opt call or with a nullable opt…OrNull
 * helper. A missing nested object becomes an empty JSONObject, so its fields fall back to the
 * defaults written inline. HomeState.parse is the only entry point, and it builds every nested
 * value in a single constructor call. Nothing is shared or mutated, so each new message gives a
 * fresh HomeState that replaces the old one as a whole.
 */
package eu.dorretix.smarthome.data

import org.json.JSONObject

/**
 * Holds everything the tablet knows about the home at one moment. The fields given defaults are
 * the blocks the message may leave out, so parse can still build the object without them. Being a
 * data class, two snapshots with equal content compare equal.
 */
data class HomeState(
    val time: Long,
    val home: String,
    val deviceName: String,
    val kind: String,
    val settings: DeviceSettings,
    val zones: List<Zone>,
    val rooms: List<Room>,
    val entities: List<Entity>,
    val scenes: List<Scene>,
    val alarm: AlarmState,
    val weather: Weather,
    // controller connectivity to the internet
    val online: Boolean = true,
    // the MQTT broker + topics to mirror; null when no mirror is configured
    val mqtt: MqttConfig? = null,
    // the photo album to show, or null when none is sent
    val media: MediaAlbum? = null,
    // cameras with their streams
    val cameras: List<Camera> = emptyList(),
    // waste pickups
    val waste: List<WastePickup> = emptyList(),
    // notification counts per level
    val notifications: NotificationCounts = NotificationCounts(),
    // the hour (0-23) the waste reminder fires
    val wasteRemindHour: Int = 18,
    // selected voice per key
    val voices: Map<String, String> = emptyMap(),
    // the current alarm test run (null ⇒ none)
    val alarmTest: AlarmTestInfo? = null,
    // the account this tablet is paired to; null when the account block is missing
    val account: Account? = null,
) {
    /**
     * Gives HomeState a static-style factory, so callers write HomeState.parse(json) without an
     * instance.
     */
    companion object {
        /**
         * Builds the whole snapshot in one expression and does not reject missing keys: absent
         * strings become "", absent numbers become 0 unless a default is given, and absent
         * optional blocks become null or empty collections. Values that must stay in range are
         * clamped instead of rejected. For example, ui_scale 120 becomes 100 and 30 becomes 50,
         * waste_remind_hour 25 becomes 23, and an alarm_test seconds of 0 becomes 1. Entity
         * online, screen_timeout, kiosk_paused, last_seen and account paired_at come out null both
         * when the key is absent and when it holds JSON null.
         */
        fun parse(j: JSONObject): HomeState {
            // A missing device block becomes an empty object, so kind reads as "tablet" and every
            // setting takes its inline default. For example, screensaver_minutes reads as 5 and
            // back_to_home_seconds as 60.
            val dev = j.optJSONObject("device") ?: JSONObject()
            // Settings live inside device, so they default in full when either device or
            // device.settings is missing.
            val s = dev.optJSONObject("settings") ?: JSONObject()
            // The widgets map only holds keys the message sends. A widget that is never mentioned
            // has no entry in the map at all, rather than an entry set to true.
            val widgets = s.optJSONObject("widgets") ?: JSONObject()
            // Without an alarm block the state reads "disarmed", the siren and pin_to_arm read
            // false, and the PIN length range reads 4 to 8.
            val alm = j.optJSONObject("alarm") ?: JSONObject()
            // A missing weather block gives an empty object, so cur, sun and rain below all come
            // out null.
            val wx = j.optJSONObject("weather") ?: JSONObject()
            // cur is kept nullable rather than replaced with an empty object, so each
            // current-weather field reaches Weather as null through the safe calls. The one
            // exception is stale, which falls back to false.
            val cur = wx.optJSONObject("current")
            // When sun is null, both sunrise and sunset are null.
            val sun = wx.optJSONObject("sun")
            // When rain is null, rainPast, rainFuture and rainFetchedAt are null and rainHours is
            // empty. Each hour entry becomes a pair of its t timestamp and its mm amount.
            val rain = wx.optJSONObject("rain")
            // Entity kinds keeps only the non-blank strings. If nothing is left, it falls back to
            // a one-item list of the entity's kind, so kinds is never empty. For example, kinds
            // ["", " "] with kind "light" gives ["light"]. An alarm_test block with a blank id
            // yields null, the same as no block at all. A missing internet block counts as online.
            return HomeState(
                time = j.optLong("time"),
                home = j.optString("home"),
                deviceName = dev.optString("name"),
                kind = dev.optString("kind", "tablet"),
                settings = DeviceSettings(
                    startZone = s.optInt("start_zone", 0),
                    screensaver = s.optString("screensaver", "clock"),
                    screensaverMinutes = s.optInt("screensaver_minutes", 5),
                    backToHomeSeconds = s.optInt("back_to_home_seconds", 60),
                    nightFrom = s.optString("night_from", "23:00"),
                    nightUntil = s.optString("night_until", "05:00"),
                    // widgets come as one flat object of flags, each on unless set otherwise
                    widgets = widgets.keys().asSequence().associateWith { k -> widgets.optBoolean(k, true) },
                    chargeEntity = s.optInt("charge_entity", 0),
                    chargeLow = s.optInt("charge_low", 25),
                    chargeHigh = s.optInt("charge_high", 95),
                    brightActive = s.optInt("bright_active", 100),
                    brightDim = s.optInt("bright_dim", 10),
                    brightStep = s.optInt("bright_step", 10),
                    sleepAfterDim = s.optInt("sleep_after_dim", 60),
                    photoSeconds = s.optInt("photo_seconds", 10),
                    showApps = s.optBoolean("show_apps", false),
                    dimAfter = s.optInt("dim_after", 0),
                    touchWake = s.optBoolean("touch_wake", false),
                    screenTimeout = if (s.has("screen_timeout") && !s.isNull("screen_timeout")) s.optInt("screen_timeout") else null,
                    kioskPaused = if (s.has("kiosk_paused") && !s.isNull("kiosk_paused")) s.optBoolean("kiosk_paused") else null,
                    homeEntities = s.optJSONArray("home_entities")?.let { a ->
                        (0 until a.length()).map { i -> a.optInt(i) }.filter { it > 0 }
                    } ?: emptyList(),
                    language = s.optString("language", ""),
                    theme = s.optString("theme", ""),
                    uiScale = s.optInt("ui_scale", 100).coerceIn(50, 100),
                    pinReset = s.optLong("pin_reset", 0),
                ),
                zones = j.optJSONArray("zones").objects().map { Zone(it.optInt("id"), it.optString("name")) },
                rooms = j.optJSONArray("rooms").objects().map { Room(it.optInt("id"), it.optString("name"), it.optInt("zone")) },
                entities = j.optJSONArray("entities").objects().map { e ->
                    Entity(
                        id = e.optInt("id"),
                        name = e.optString("name"),
                        type = e.optString("type"),
                        model = e.optString("model"),
                        icon = e.optString("icon", "bulb"),
                        kind = e.optString("kind", "other"),
                        room = e.optIntOrNull("room"),
                        zone = e.optIntOrNull("zone"),
                        state = e.optJSONObject("state"),
                        online = if (e.isNull("online")) null else e.optBoolean("online"),
                        positionable = e.optBoolean("positionable", false),
                        kinds = e.optJSONArray("kinds")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } }
                            ?.takeIf { it.isNotEmpty() } ?: listOf(e.optString("kind", "other")),
                        deviceBattery = e.optIntOrNull("battery"),
                        lastSeen = if (!e.isNull("last_seen") && e.has("last_seen")) e.optLong("last_seen") else null,
                        light = e.optJSONObject("light")?.let { l -> LightCaps(l.optBoolean("bright"), l.optBoolean("colour"), l.optBoolean("temp")) },
                        cloud = e.optBoolean("cloud", false),
                    )
                },
                scenes = j.optJSONArray("scenes").objects().map { sc -> Scene(sc.optInt("id"), sc.optString("name"), sc.optString("icon", "play"), sc.optIntOrNull("zone")) },
                alarm = AlarmState(
                    state = alm.optString("state", "disarmed"),
                    mode = alm.optStringOrNull("mode"),
                    secondsLeft = alm.optIntOrNull("seconds_left"),
                    sensor = alm.optStringOrNull("sensor"),
                    by = alm.optStringOrNull("by"),
                    siren = alm.optBoolean("siren", false),
                    pinToArm = alm.optBoolean("pin_to_arm", false),
                    pinMin = alm.optInt("pin_min", 4),
                    pinMax = alm.optInt("pin_max", 8),
                ),
                weather = Weather(
                    temp = cur?.optDoubleOrNull("temp"),
                    condition = cur?.optStringOrNull("condition"),
                    humidity = cur?.optIntOrNull("humidity"),
                    wind = cur?.optDoubleOrNull("wind"),
                    sunrise = sun?.optStringOrNull("sunrise"),
                    sunset = sun?.optStringOrNull("sunset"),
                    rainPast = rain?.optDoubleOrNull("past"),
                    rainFuture = rain?.optDoubleOrNull("future"),
                    fetchedAt = cur?.optLongOrNull("fetched_at"),
                    stale = cur?.optBoolean("stale", false) ?: false,
                    // a missing hours array gives an empty list
                    rainHours = rain?.optJSONArray("hours").objects().map { Pair(it.optLong("t"), it.optDouble("mm")) },
                    rainFetchedAt = rain?.optLongOrNull("fetched_at"),
                ),
                online = j.optJSONObject("internet")?.optBoolean("online", true) ?: true,
                mqtt = j.optJSONObject("mqtt")?.let { m ->
                    val topics = m.optJSONArray("topics")
                    // Only the port gets a default, 1883. Blank topic strings are dropped. When
                    // the topics array is absent the range is 0 until 0, so the non-null assertion
                    // inside the map is never evaluated.
                    MqttConfig(
                        port = m.optInt("port", 1883),
                        user = m.optString("user"),
                        pass = m.optString("pass"),
                        topics = (0 until (topics?.length() ?: 0)).map { topics!!.optString(it) }.filter { it.isNotBlank() },
                    )
                },
                media = j.optJSONObject("media")?.let { m ->
                    MediaAlbum(
                        album = m.optInt("album"),
                        name = m.optString("name"),
                        photos = m.optJSONArray("photos").objects().map { ph -> ph.optInt("id") to ph.optLong("v") },
                    )
                },
                cameras = j.optJSONArray("cameras").objects().map { c ->
                    val main = c.optString("main")
                    // Streams without a URL are dropped here. If none remain, the fallback below
                    // always adds a "Main" entry from the main URL and adds "Sub" only when sub is
                    // non-blank and differs from main.
                    val streams = c.optJSONArray("streams").objects().map { st ->
                        CameraStream(st.optString("name"), st.optInt("width"), st.optInt("height"), st.optString("codec"), st.optInt("fps"), st.optString("url"))
                    }.filter { it.url.isNotBlank() }
                    // A camera room is null when the key is absent or JSON null. The fallback
                    // streams carry width, height and fps of 0 and an empty codec, so anything
                    // reading stream dimensions sees zeros for them. The fallback Main stream uses
                    // main even when it is "", because optString gives "" for a missing key.
                    Camera(
                        id = c.optInt("id"),
                        name = c.optString("name"),
                        room = if (c.isNull("room")) null else c.optInt("room"),
                        main = main,
                        sub = c.optString("sub"),
                        hasSnapshot = c.optBoolean("snapshot"),
                        // without usable streams, fall back to main/sub
                        streams = streams.ifEmpty { listOfNotNull(
                            CameraStream("Main", 0, 0, "", 0, main),
                            c.optString("sub").takeIf { it.isNotBlank() && it != main }?.let { CameraStream("Sub", 0, 0, "", 0, it) },
                        ) },
                        p2p = c.optBoolean("p2p", false),
                    )
                },
                waste = j.optJSONArray("waste").objects().map { w ->
                    WastePickup(w.optString("date"), w.optString("kind"), w.optString("style"), w.optString("color", "#e6ad71"), w.optInt("days"))
                },
                notifications = j.optJSONObject("notifications")?.let { n ->
                    NotificationCounts(n.optInt("info"), n.optInt("done"), n.optInt("error"))
                } ?: NotificationCounts(),
                wasteRemindHour = j.optInt("waste_remind_hour", 18).coerceIn(0, 23),
                voices = j.optJSONObject("voices")?.let { v ->
                    v.keys().asSequence().associateWith { k -> v.optString(k) }
                } ?: emptyMap(),
                alarmTest = j.optJSONObject("alarm_test")?.let { a ->
                    AlarmTestInfo(
                        id = a.optString("id"),
                        kind = a.optString("kind"),
                        seconds = a.optInt("seconds", 5).coerceIn(1, 30),
                    )
                }?.takeIf { it.id.isNotBlank() },
                // stays null when the account block is missing
                account = j.optJSONObject("account")?.let { a ->
                    Account(
                        name = a.optString("name"),
                        email = a.optString("email"),
                        role = a.optString("role"),
                        pairedAt = if (a.isNull("paired_at")) null else a.optLong("paired_at"),
                        model = a.optString("model"),
                    )
                },
            )
        }
    }
}
