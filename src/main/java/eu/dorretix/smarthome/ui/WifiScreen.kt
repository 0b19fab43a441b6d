/*
 * Shows a full-screen Wi-Fi page over the app, backed by the WifiControl singleton. WifiControl is
 * opened when the page enters composition and closed when it leaves, and its nets, enabled and
 * current flows drive the content. A tap on a network row sets pick, and while pick holds a
 * network a ConnectPrompt overlay is drawn above the list inside the same Box. The prompt
 * connects, then refreshes WifiControl and clears pick, whether or not the connect succeeded.
 */
package eu.dorretix.smarthome.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.kiosk.WifiControl

/**
 * The Wi-Fi page: switch, the networks in range (rescan), a tap asks for the password of a
 * secured network (an open one only for confirmation) and connects.
 */
@Composable
fun WifiScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on Unit, so open runs once per visit to the page, and close runs when the page leaves
    // composition, however it is dismissed.
    DisposableEffect(Unit) {
        WifiControl.open(ctx)
        onDispose { WifiControl.close(ctx) }
    }
    // The system back gesture closes the page exactly as the back row at the top does.
    BackHandler(onBack = onClose)
    val nets by WifiControl.nets.collectAsState()
    val enabled by WifiControl.enabled.collectAsState()
    val current by WifiControl.current.collectAsState()
    // Holds the network whose prompt is open; null means no prompt.
    val pick = remember { mutableStateOf<WifiControl.Net?>(null) }
    // The row builder is rebuilt only when the list of networks changes. It is handed pick, the
    // same state read at the bottom of the Box to show the prompt.
    val row = remember(nets) { WifiNetItem(nets, pick) }

    // pointerInput keeps touches from reaching the screen underneath
    Box(Modifier.fillMaxSize().appBackground().pointerInput(Unit) {}) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClose).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    ImIcon("back", tint = ImColors.text, size = 22.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.wifi_back), color = ImColors.text, fontSize = 16.sp)
                }
                Spacer(Modifier.width(16.dp))
                Text(stringResource(R.string.wifi_title), color = ImColors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ImColors.tile).padding(horizontal = 18.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.wifi_switch), color = ImColors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    // With current set, the line reads the wifi_connected string, " · " and
                    // current's value, in green; with null it shows wifi_not_connected in muted
                    // grey.
                    Text(current?.let { stringResource(R.string.wifi_connected) + " · " + it } ?: stringResource(R.string.wifi_not_connected),
                        color = if (current != null) ImColors.green else ImColors.muted, fontSize = 14.sp)
                }
                // The switch only asks WifiControl to change state. checked follows the enabled
                // flow, so the toggle moves only once WifiControl publishes the new value.
                Switch(checked = enabled, onCheckedChange = { WifiControl.setEnabled(ctx, it) })
            }
            // While Wi-Fi is off, only a hint is shown: no list and no rescan button.
            if (!enabled) {
                Text(stringResource(R.string.wifi_off_hint), color = ImColors.muted, fontSize = 16.sp)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.wifi_available), Modifier.weight(1f), color = ImColors.text,
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    // Requests a scan first and then refreshes; the list on screen updates only
                    // through the nets flow.
                    TextButton(onClick = { WifiControl.scan(ctx); WifiControl.refresh(ctx) }) {
                        ImIcon("refresh", tint = ImColors.gold, size = 18.dp)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.wifi_rescan), color = ImColors.gold)
                    }
                }
                // On an empty list the hint is shown above a LazyColumn that is still composed,
                // with zero items.
                if (nets.isEmpty()) Text(stringResource(R.string.wifi_none), color = ImColors.muted, fontSize = 16.sp)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each item hands its LazyItemScope and its index to row, which picks its
                    // network out of nets.
                    items(nets.size) { i -> row(this, i) }
                }
            }
        }
        // Drawn last in the Box, so it lies over the whole page. Clearing pick from its onClose
        // removes it again.
        pick.value?.let { net -> ConnectPrompt(net, onClose = { pick.value = null }) }
    }
}

/** Asks for the password (or confirms an open network) and connects; a failure shows a Toast. */
@Composable
private fun ConnectPrompt(net: WifiControl.Net, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on net, so the typed password is cleared when a different network is picked.
    val password = remember(net) { mutableStateOf("") }
    // Only Security.OPEN skips the password field; every other security value asks for one.
    val open = net.security == WifiControl.Security.OPEN
    // The 60 % black scrim fills the screen, and its empty pointerInput swallows taps, so the list
    // below cannot be used. Tapping outside the card does not close the prompt either.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(Unit) {},
        contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(440.dp).clip(RoundedCornerShape(16.dp)).background(ImColors.panel).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(net.ssid, color = ImColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (open) Text(stringResource(R.string.wifi_open_net), color = ImColors.muted, fontSize = 15.sp)
            else OutlinedTextField(
                value = password.value, onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.wifi_password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onClose) { Text(stringResource(R.string.cancel), color = ImColors.muted) }
                Spacer(Modifier.width(10.dp))
                // Disabled for a secured network until at least one character is typed; an open
                // network can connect at once.
                Button(
                    onClick = {
                        if (!WifiControl.connect(ctx, net, password.value)) {
                            // connect reports failure only through its Boolean result. The prompt
                            // still closes afterwards, so a retry means tapping the network again.
                            Toast.makeText(ctx, ctx.getString(R.string.wifi_failed), Toast.LENGTH_LONG).show()
                        }
                        WifiControl.refresh(ctx)
                        onClose()
                    },
                    enabled = open || password.value.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = ImColors.gold, contentColor = ImColors.onGold),
                ) { Text(stringResource(R.string.connect)) }
            }
        }
    }
}
