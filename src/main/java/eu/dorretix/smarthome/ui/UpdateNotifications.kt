/*
 * Posts one notification change, then reloads notifications and refreshes even if posting failed.
 */
package eu.dorretix.smarthome.ui

import java.io.IOException
import org.json.JSONObject

internal suspend fun AppViewModel.postNotificationUpdate(delete: Int?, markId: Int?, markLevel: String?, markAll: Boolean) {
  val body = JSONObject()
  // Only the first set option is sent, delete winning; none set posts an empty object.
  when {
    delete != null -> body.put("delete", delete)
    markId != null -> body.put("id", markId)
    markLevel != null -> body.put("level", markLevel)
    markAll -> body.put("all", true)
  }
  try {
    api().post("benachrichtigungen", body)
  } catch (e: IOException) {
    // a failed request still reloads the current state below
  }
  loadNotifications()
  refresh()
}
