/*
 * Builds the inner content of the phone login send-code button as a RowScope lambda. While busy it
 * shows a small spinner, and otherwise it shows the bold send-code label.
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
 * The value of busy is fixed when the lambda is built, so the caller must call this again with the
 * new value to swap the spinner and the label.
 */
@Composable
internal fun PhoneLoginSendCodeContent(busy: Boolean): @Composable (RowScope.() -> Unit) = {
    if (busy) {
        // The spinner uses the same onGold colour as the label, so only the content's form changes
        // between states.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = ImColors.onGold,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            stringResource(R.string.phone_send_code),
            color = ImColors.onGold,
            fontWeight = FontWeight.Bold,
        )
    }
}
