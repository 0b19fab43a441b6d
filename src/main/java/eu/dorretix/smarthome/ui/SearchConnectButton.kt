/*
 * Builds the search screen's connect button as a lambda that takes a Modifier, so the caller
 * chooses size and placement. The button is enabled only when the text in the given MutableState
 * is not blank and no connect is running. On click it hands that current text to onConnect.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.smarthome.R

/**
 * manual.value is read inside the lambda, so both the enabled flag and the clicked value follow
 * the latest text, while busy stays as passed.
 */
@Composable
internal fun SearchConnectButton(
    busy: Boolean,
    onConnect: (String) -> Unit,
    manual: MutableState<String>,
): @Composable (m: Modifier) -> Unit = { m ->
    val ok = manual.value.isNotBlank() && !busy
    Button(
        onClick = { onConnect(manual.value) },
        modifier = m,
        enabled = ok,
        colors = ButtonDefaults.buttonColors(
            containerColor = ImColors.gold,
        ),
    ) {
        // Whenever busy is true, ok is false, so the button is disabled while its spinner shows.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text(stringResource(R.string.connect))
        }
    }
}
