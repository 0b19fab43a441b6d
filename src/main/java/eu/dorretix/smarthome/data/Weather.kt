package eu.dorretix.smarthome.data

/**
 * Current weather snapshot. [fetchedAt] and [rainFetchedAt] are optional timestamps,
 * [stale] flags outdated data and [rainHours] holds (time, amount) pairs.
 */
data class Weather(
    val temp: Double?,
    val condition: String?,
    val humidity: Int?,
    val wind: Double?,
    val sunrise: String?,
    val sunset: String?,
    val rainPast: Double?,
    val rainFuture: Double?,
    val fetchedAt: Long? = null,
    val stale: Boolean = false,
    val rainHours: List<Pair<Long, Double>> = emptyList(),
    val rainFetchedAt: Long? = null,
)
