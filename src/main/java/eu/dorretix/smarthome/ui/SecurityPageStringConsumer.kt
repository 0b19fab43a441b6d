package eu.dorretix.smarthome.ui

/** No-op string callback for `SecurityPage`. */
internal object SecurityPageStringConsumer : (String) -> Unit {
    /**
     * Every value is ignored; passing this discards the text entirely.
     */
    override fun invoke(value: String) { }
}
