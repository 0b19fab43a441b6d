/*
 * Builds a single-line outlined text field for typing an address by hand, returned as a lambda
 * that takes a Modifier. It reads from and writes to the caller's MutableState, so any reader of
 * that state sees each edit at once. It shows the manual address label and hint and asks for a URI
 * keyboard.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import eu.dorretix.smarthome.R

/**
 * With trimming on each change, typing "a", then a space, then "b" stores "a", then "a", then
 * "ab", because the trailing space is dropped before the "b" arrives. Spaces inside pasted text
 * survive: pasting "  a b  " stores "a b". Input made only of spaces becomes the empty string.
 */
@Composable
internal fun SearchManualAddressField(manual: MutableState<String>): @Composable (m: Modifier) -> Unit = { m ->
    OutlinedTextField(
        value = manual.value,
        // Surrounding whitespace is dropped as the user types
        onValueChange = { newValue -> manual.value = newValue.trim() },
        modifier = m,
        label = { Text(stringResource(R.string.manual_ip)) },
        placeholder = { Text(stringResource(R.string.manual_ip_hint)) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = ImColors.gold,
            focusedLabelColor = ImColors.goldLight,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
    )
}
