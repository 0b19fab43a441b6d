package eu.dorretix.smarthome.ui

/** Where we are in the flow. */
sealed interface Screen {
    /**
     * Stateless steps are data objects, so equality and toString behave like the data class
     * screens.
     */
    data object Search : Screen

    /** Showing a pairing code. */
    data class Pairing(val baseUrl: String, val code: String, val expiresAt: Long, val expired: Boolean = false) : Screen

    /** Sign in on the phone. */
    data class PhoneLogin(
        val baseUrl: String,
        val email: String = "",
        val request: Int = 0,
        val secret: String = "",
        val expiresAt: Long = 0L,
        val error: String? = null,
    ) : Screen

    data object Home : Screen
}
