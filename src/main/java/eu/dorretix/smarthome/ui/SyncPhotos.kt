/*
 * Downloads missing album photos into out, deletes files not in the album, then publishes what
 * exists.
 */
package eu.dorretix.smarthome.ui

import eu.dorretix.smarthome.data.MediaAlbum
import java.io.File

internal suspend fun AppViewModel.syncPhotos(album: MediaAlbum?, out: File) {
  val desired = (album?.photos ?: emptyList()).map { (devId, search) ->
    File(out, "${devId}_$search.jpg")
  }
  var failed = false
  desired.forEach { file ->
    if (!file.exists()) {
      val devId = file.name.substringBefore('_')
      if (!api().download("foto/$devId", file)) failed = true
    }
  }
  out.listFiles()?.filterNot { it in desired }?.forEach { it.delete() }
  _photos.value = desired.filter { it.exists() }
  // Recorded only when every download succeeded, so failed photos get retried next sync.
  if (!failed) syncedMedia = album
}
