/*
 * Draws the notification list entry at index with NotificationRow; the entry must be an
 * AppNotification, or the cast throws.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import eu.dorretix.smarthome.data.AppNotification

@Composable
internal fun LazyItemScope.NotificationsItemContent(
    index: Int,
    items: List<Any?>,
    vm: AppViewModel,
) {
    val notification = items[index] as AppNotification
    NotificationRow(notification, vm)
}
