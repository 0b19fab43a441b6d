package eu.dorretix.smarthome.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R

/** The string for a phone-login error of the gateway or the view model; null for none. */
internal fun phoneError(error: String?): Int? = when (error) {
    null, "" -> null
    "unknown_email" -> R.string.phone_err_email
    "wrong_code" -> R.string.phone_err_code
    "expired" -> R.string.phone_err_expired
    "locked" -> R.string.phone_err_locked
    "mail" -> R.string.phone_err_mail
    "throttled" -> R.string.phone_err_throttled
    "old_gateway" -> R.string.phone_err_old_gateway
    else -> R.string.phone_err_slow
}

/** Phone sign-in: the gateway mails a code to the email, the code signs the phone in. */
@Composable
fun PhoneLoginScreen(
    state: Screen.PhoneLogin,
    busy: Boolean,
    onRequestCode: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onChangeEmail: () -> Unit,
    onBack: () -> Unit,
) {
    val email = remember(state.baseUrl) { mutableStateOf(state.email) }
    val code = remember(state.request) { mutableStateOf("") }
    val asking = state.request == 0
    val buttonColors = ButtonDefaults.buttonColors(containerColor = ImColors.gold)
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Panel(Modifier.widthIn(max = 480.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.phone_title), color = ImColors.goldLight, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (asking) {
                    OutlinedTextField(email.value, { email.value = it.trim() }, Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.phone_email)) },
                        placeholder = { Text(stringResource(R.string.phone_email_hint)) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    Button({ onRequestCode(email.value) }, Modifier.fillMaxWidth(), enabled = email.value.isNotBlank() && !busy,
                        colors = buttonColors, content = PhoneLoginSendCodeContent(busy))
                } else {
                    TextButton(onChangeEmail) { Text(state.email, color = ImColors.goldLight) }
                    OutlinedTextField(code.value, { code.value = it.trim() }, Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.phone_code)) },
                        placeholder = { Text(stringResource(R.string.phone_code_hint)) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Button({ onConfirm(code.value) }, Modifier.fillMaxWidth(), enabled = code.value.isNotBlank() && !busy,
                        colors = buttonColors, content = PhoneLoginConnectContent(busy))
                    TextButton({ onRequestCode(state.email) }, enabled = !busy) { Text(stringResource(R.string.phone_new_code), color = ImColors.goldLight) }
                }
                phoneError(state.error)?.let { Text(stringResource(it), color = ImColors.red) }
                TextButton(onBack) { Text(stringResource(R.string.phone_other_gateway), color = ImColors.muted) }
            }
        }
    }
}
