package eu.dorretix.smarthome.data

/** Eine App-Benachrichtigung. [level] ist die Dringlichkeitsstufe;
 *  [at] ist der Zeitpunkt. */
data class AppNotification(
    val id: Int,
    val level: String,
    val title: String,
    val body: String,
    val read: Boolean,
    val at: Long,
)
