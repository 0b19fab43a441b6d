package eu.dorretix.smarthome.ui

import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.DeviceSettings
import eu.dorretix.smarthome.kiosk.DisplayControl
import eu.dorretix.smarthome.kiosk.DisplayService
import eu.dorretix.smarthome.kiosk.NetworkState

/**
 * The display's part of the home: the foreground service, the charge control of the tablet,
 * the offline banner and, on top, the screensaver.
 */
@Composable
fun HomeDisplay(vm: AppViewModel) {
    val ctx = LocalContext.current
    val home by vm.home.collectAsState()
    LaunchedEffect(Unit) { DisplayService.start(ctx.applicationContext) }

    // Battery watch: the charge socket follows the thresholds
    val level = remember { mutableIntStateOf(-1) }
    val charging = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        val receiver = BatteryReceiver(level, charging)
        ctx.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        BatteryReceiverDisposable(this, ctx, receiver)
    }
    val fail = stringResource(R.string.command_failed)
    val s = home?.settings
    val charge = s?.let { chargeCommand(level.intValue, charging.value, it) }
    LaunchedEffect(charge) { if (s != null && charge != null) vm.command(s.chargeEntity, charge, fail = fail) }

    Box(Modifier.fillMaxSize()) {
        val online by NetworkState.connected.collectAsState()
        if (!online) OfflineBanner(Modifier.align(Alignment.TopCenter))
        if (DisplayControl.screensaver.collectAsState().value) Screensaver(vm)
    }
}

@Composable
private fun OfflineBanner(modifier: Modifier) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier.padding(16.dp).clip(shape).background(ImColors.panel).border(1.dp, ImColors.red, shape)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon("wifi", tint = ImColors.red, size = 28.dp)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(stringResource(R.string.net_none_title), color = ImColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.net_none_text), color = ImColors.muted, fontSize = 14.sp)
        }
        Spacer(Modifier.width(18.dp))
        Button(
            onClick = { WifiPage.open() },
            colors = ButtonDefaults.buttonColors(containerColor = ImColors.gold, contentColor = ImColors.onGold),
        ) { Text(stringResource(R.string.net_check)) }
    }
}

/**
 * The charge socket's command for a battery level: "on" at or below chargeLow while not charging,
 * "off" at or above chargeHigh while charging, else null (also without chargeEntity or level).
 */
internal fun chargeCommand(level: Int, charging: Boolean, s: DeviceSettings): String? = when {
    s.chargeEntity <= 0 || level < 0 -> null
    level <= s.chargeLow && !charging -> "on"
    level >= s.chargeHigh && charging -> "off"
    else -> null
}
