/*
 * The two pages a phone screen can show, account and settings.
 */
package eu.dorretix.smarthome.ui

enum class PhonePage {
    ACCOUNT,
    SETTINGS,
}
