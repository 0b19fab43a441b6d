/*
 * A predicate object that returns true only for Activity instances.
 */
package eu.dorretix.smarthome.ui

import android.app.Activity

// Lässt nur Activity-Instanzen durch.
private object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(
      value: Any?
    )  = value is Activity
}
