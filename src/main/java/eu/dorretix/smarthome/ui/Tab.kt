/*
 * Defines the six navigation tabs, each pairing an icon name string with a string resource id for
 * its label.
 */
package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.R

// Navigation tabs: icon name and label resource
enum class Tab(val icon: String, val label: Int) {
    START("grid", R.string.nav_start),
    CONTROL("sliders", R.string.nav_control),
    SCENES("play", R.string.nav_scenes),
    SECURITY("shield", R.string.nav_security),
    NOTIFY("bell", R.string.nav_notifications),
    APPS("apps", R.string.nav_apps)
}
