/*
 * Builds the inner content of the phone login connect button as a RowScope lambda. While busy it
 * shows a small spinner, and otherwise it shows the bold connect label.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.dorretix.smarthome.R

/**
 * The value of busy is captured when the lambda is built, so the content changes only when this
 * function runs again with a new value, as on recomposition.
 */
@Composable
internal fun PhoneLoginConnectContent(busy: Boolean): @Composable (RowScope.() -> Unit) = {
    if (busy) {
        // Both branches draw in ImColors.onGold, so switching state changes the shape but not the
        // colour.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = ImColors.onGold,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            stringResource(R.string.phone_connect),
            color = ImColors.onGold,
            fontWeight = FontWeight.Bold,
        )
    }
}
