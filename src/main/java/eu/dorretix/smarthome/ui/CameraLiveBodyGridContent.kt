/*
 * Lays out one page of camera tiles on the grid described by layout. Each cell is sized from the
 * available width and height minus 4 dp gaps. Slot i shows the camera at the same index in shown,
 * and slots past the end of shown stay as empty dark boxes. In grid mode, tapping a tile stores
 * that camera's overall index and switches CameraLive to single view. In single view the tiles are
 * not clickable, have no caption, and take their stream order from the chosen stream.
 */
package eu.dorretix.smarthome.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.data.Camera

internal class CameraLiveBodyGridContent(private val layout: CameraGrid, private val shown: List<Camera>, private val single: Boolean, private val index: MutableIntState, private val page: Int, private val perPage: Int, private val streamPick: MutableIntState, private val ctx: Context) {
    @Composable
    operator fun invoke(
      scope: BoxWithConstraintsScope
    ) { val gap = 4.dp
            // The cols - 1 gaps are removed before the width is split. For example, 3 columns in
            // 400 dp give (400 - 8) / 3 ≈ 130.7 dp per cell.
            val cellW = (scope.maxWidth - gap * (layout.cols - 1)) / layout.cols
            val cellH = (scope.maxHeight - gap * (layout.rows - 1)) / layout.rows
            layout.slots.forEachIndexed { i, s ->
                val cam = shown.getOrNull(i)
                // Slots are placed on a stride of cell plus gap. A slot with colSpan 2 gets two
                // cell widths plus the one gap between them, so its edge lines up with single
                // cells in the next row.
                Box(
                    Modifier
                        .offset(x = (cellW + gap) * s.col, y = (cellH + gap) * s.row)
                        .size(
                            width = cellW * s.colSpan + gap * (s.colSpan - 1),
                            height = cellH * s.rowSpan + gap * (s.rowSpan - 1)
                        )
                        .background(Color(0xFF0B0A09))
                        .then(if (cam != null && !single) Modifier.clickable {
                            // This turns the slot into an index across all pages. For example,
                            // page 1 with perPage 4 and slot 2 gives index 6, which assumes shown
                            // holds that page's cameras in slot order.
                            index.intValue = page * perPage + i; CameraLive.single = true
                        } else Modifier)
                ) {
                    if (cam != null) {
                        // Mit >1 Kamera eine Abspielinstanz PRO Kachel.
                        // Im Raster nur Streams bis 1280×720 Pixel, sonst den ersten.
                        val pick = streamPick.intValue
                        // The list is rebuilt whenever the camera, the mode or the selected stream
                        // changes. In single view it comes from streamOrder applied to
                        // chosenStream. In grid view the 921600 limit is 1280 × 720, and the list
                        // falls back to the first entry of bySize when no stream fits.
                        val urls = remember(cam, single, pick) {
                            if (single) streamOrder(chosenStream(ctx, cam), cam)
                            else cam.bySize.filter { it.sortArea <= 921600L }.ifEmpty { cam.bySize.take(1) }.map { it.url }
                        }
                        // The key joins camera id, mode and stream choice, so switching between
                        // grid and single view, or picking another stream, gives the player a
                        // different key.
                        CameraPlayer(
                            urls = urls,
                            key = "${cam.id}-$single-${streamPick.intValue}",
                            label = cam.name
                        )
                        // The caption bar is drawn only in grid view, over the bottom-left of the
                        // tile, with the P2P badge placed before the camera name.
                        if (!single) {
                            Row(
                                Modifier.align(Alignment.BottomStart).background(Color(0x99000000))
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                if (cam.p2p) P2pBadge()
                                Text(
                                    cam.name,
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
   }
}
