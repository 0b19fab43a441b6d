package eu.dorretix.smarthome.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Updater
import kotlinx.coroutines.delay

/** Outcome of the manual update check (ten back presses). */
@Composable
fun UpdateCheckDialog(check: Updater.Outcome, onDismiss: () -> Unit) = Dialog(onDismissRequest = onDismiss) {
    Panel(Modifier.widthIn(max = 460.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(stringResource(R.string.update_title), color = ImColors.goldLight, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (check == Updater.Outcome.CHECKING) CircularProgressIndicator(Modifier.size(18.dp), color = ImColors.gold, strokeWidth = 2.dp)
                Text(stringResource(when (check) {
                    Updater.Outcome.CHECKING -> R.string.update_checking
                    Updater.Outcome.CURRENT -> R.string.update_current
                    Updater.Outcome.OFFLINE -> R.string.update_offline
                    Updater.Outcome.NO_APP -> R.string.update_no_app
                    Updater.Outcome.GATEWAY_ERROR -> R.string.update_gateway_error
                    Updater.Outcome.NOT_OWNER -> R.string.update_not_owner
                    Updater.Outcome.BUSY -> R.string.update_busy
                    Updater.Outcome.FAILED -> R.string.update_failed
                }), color = ImColors.text)
            }
            TextButton(onDismiss, Modifier.align(Alignment.End)) { Text(stringResource(R.string.update_close), color = ImColors.goldLight) }
        }
    }
}

/** Covers the app while [version] downloads and installs; the app restarts after it. */
@Composable
fun UpdateInstallingScreen(version: String) {
    // Consumes every touch, so nothing underneath can be used meanwhile
    Box(Modifier.fillMaxSize().background(ImColors.scrim).clickable(enabled = true, onClick = {}), contentAlignment = Alignment.Center) {
        Panel(Modifier.widthIn(max = 460.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.update_running_title), color = ImColors.goldLight, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                CircularProgressIndicator(Modifier.size(32.dp), color = ImColors.gold, strokeWidth = 3.dp)
                Text("${stringResource(R.string.update_installing)} $version", color = ImColors.text)
                Text(stringResource(R.string.update_running_text), color = ImColors.muted)
            }
        }
    }
}

/** Once after the restart into the new [version]; hides itself after a while. */
@Composable
fun UpdateDoneBanner(version: String, onDismiss: () -> Unit) {
    LaunchedEffect(version) { delay(15_000); onDismiss() }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) {
        Panel(Modifier.widthIn(max = 520.dp).clickable(onClick = onDismiss), borderColor = ImColors.green) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ImIcon("check", ImColors.green, 24.dp)
                Column(Modifier.weight(1f, fill = false)) {
                    Text(stringResource(R.string.update_done), color = ImColors.text, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.update_installed, version), color = ImColors.muted)
                }
                ImIcon("close", ImColors.muted, 20.dp)
            }
        }
    }
}
