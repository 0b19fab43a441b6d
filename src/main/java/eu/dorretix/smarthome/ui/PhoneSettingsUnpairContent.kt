/*
 * Shows the unpair hint and a wide red unpair button that is disabled while busy is true. A click
 * only sets unpairAsk to true, so whatever reads that state decides what happens next.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R

internal class PhoneSettingsUnpairContent(
    private val busy: State<Boolean>,
    private val unpairAsk: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(panel: BoxScope) {
        Column(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.unpair_hint), color = ImColors.muted, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            val label = stringResource(R.string.unpair)
            // Reading busy.value during composition makes the button recompose when busy changes.
            val enabled = !busy.value
            // Remembered with no keys, so the unpairAsk captured in the first composition is used.
            val onClick = remember<() -> Unit> { { unpairAsk.value = true } }
            WideButton("unlink", label, ImColors.softRed, enabled, onClick)
        }
    }
}
