package eu.dorretix.smarthome.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.AppNotification
import eu.dorretix.smarthome.data.NotificationCounts
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun levelColor(level: String): Color = when (level) {
    "done" -> ImColors.green
    "error" -> if (ImColors.isDark) ImColors.softRed else ImColors.red
    else -> ImColors.goldLight
}

private fun levelIcon(level: String): String = when (level) {
    "done" -> "check"
    "error" -> "alert"
    else -> "bell"
}

/**
 * Piept alle 10 Sekunden über den Alarm-Stream, solange es ungelesene
 * Nachrichten gibt und nicht stummgeschaltet ist. Die Alarm-Lautstärke wird
 * dafür auf das Maximum gestellt; der vorherige Wert wird gemerkt, um ihn
 * später wiederherzustellen.
 */
@Composable
fun NotificationBeeper(unread: Int, muted: Boolean = false) {
    val mutedNow = rememberUpdatedState(muted)
    val ctx = LocalContext.current
    if (unread <= 0) {
        // Zurück zum normalen Ton, sobald alles gelesen ist: Alarm-Lautstärke
        // wieder auf den gemerkten Wert bringen.
        LaunchedEffect(Unit) {
            val prefs = ctx.getSharedPreferences("im_beep", Context.MODE_PRIVATE)
            val old = prefs.getInt("saved_alarm_volume", -1)
            if (old >= 0) runCatching {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_ALARM, old, 0)
                prefs.edit().remove("saved_alarm_volume").apply()
            }
        }
        return
    }
    val pool = remember {
        SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()
    }
    val beepId = remember { pool.load(ctx, R.raw.notify_beep, 1) }
    DisposableEffect(Unit) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val prefs = ctx.getSharedPreferences("im_beep", Context.MODE_PRIVATE)
        runCatching {
            if (!prefs.contains("saved_alarm_volume")) {
                prefs.edit().putInt("saved_alarm_volume", am.getStreamVolume(AudioManager.STREAM_ALARM)).apply()
            }
            am.setStreamVolume(
                AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0,
            )
        }.onFailure { e -> Log.w("ImBeep", "Lautstärke nicht änderbar: ${e.message}") }
        onDispose {
            pool.release()
            runCatching {
                val old = prefs.getInt("saved_alarm_volume", -1)
                if (old >= 0) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, old, 0)
                    prefs.edit().remove("saved_alarm_volume").apply()
                }
            }
        }
    }
    LaunchedEffect(Unit) {
        delay(400)
        while (true) {
            if (mutedNow.value) {
                delay(1000)
                continue
            }
            val stream = pool.play(beepId, 1f, 1f, 1, 0, 1f)
            Log.i("ImBeep", "Piepton (ungelesen: $unread, Stream: $stream)")
            delay(10_000)
        }
    }
}

@Composable
fun NotificationsPage(counts: NotificationCounts, vm: AppViewModel) {
    val all by vm.notifications.collectAsState()
    var level by rememberSaveable {
        mutableStateOf(
            when {
                counts.error > 0 -> "error"
                counts.info > 0 -> "info"
                counts.done != 0 -> "done"
                else -> "info"
            }
        )
    }
    LaunchedEffect(counts) { vm.loadNotifications() }
    val filtered = all.filter { it.level == level }
    val unreadHere = filtered.count { !it.read }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Reiter-Leiste und Sammelaktionen in einer Reihe.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LevelTab("bell", stringResource(R.string.notify_info), counts.info, level == "info", levelColor("info")) { level = "info" }
            LevelTab("check", stringResource(R.string.notify_done), counts.done, level == "done", levelColor("done")) { level = "done" }
            LevelTab("alert", stringResource(R.string.notify_error), counts.error, level == "error", levelColor("error")) { level = "error" }
            Spacer(Modifier.weight(1f))
            if (counts.total > 0) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(ImColors.gold.copy(alpha = 0.18f))
                        .border(1.dp, ImColors.gold, RoundedCornerShape(12.dp))
                        .clickable { vm.updateNotifications(readAll = true) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ImIcon("check", ImColors.goldLight, 18.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(R.string.notify_read_all),
                        color = ImColors.goldLight,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        if (unreadHere > 0) {
            Text(
                stringResource(R.string.notify_read_level),
                modifier = Modifier
                    .clickable { vm.updateNotifications(level = level) }
                    .padding(vertical = 4.dp),
                color = ImColors.goldLight,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (filtered.isEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.notify_none), color = ImColors.muted, fontSize = 18.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(filtered, key = { it.id }) { n ->
                    NotificationRow(n, vm)
                }
            }
        }
    }
}

@Composable
private fun LevelTab(
    icon: String,
    label: String,
    count: Int,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) color.copy(alpha = 0.16f) else ImColors.tile)
            .border(1.dp, if (selected) color else ImColors.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(icon, if (selected) color else ImColors.muted, 22.dp)
        Spacer(Modifier.width(10.dp))
        Text(label, color = if (selected) color else ImColors.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        if (count > 0) {
            Spacer(Modifier.width(10.dp))
            Badge(count)
        }
    }
}

/** Rote Anzahl-Badge, ab 100 als „99+". */
@Composable
fun Badge(n: Int) {
    Box(
        modifier = Modifier
            .widthIn(min = 24.dp)
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFD20000))
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (n > 99) "99+" else "$n",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
internal fun NotificationRow(n: AppNotification, vm: AppViewModel) {
    val lc = levelColor(n.level)
    val time = Instant.ofEpochSecond(n.at).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy  HH:mm"))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (n.read) ImColors.ink(0.08f) else lc.copy(alpha = 0.10f))
            .border(1.dp, if (n.read) ImColors.border else lc, RoundedCornerShape(14.dp))
            .clickable(enabled = !n.read) { vm.updateNotifications(id = n.id) }
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(lc.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) { ImIcon(levelIcon(n.level), lc, 24.dp) }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!n.read) {
                    Box(
                        Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFD20000)),
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    n.title,
                    color = if (n.read) ImColors.muted else ImColors.text,
                    fontWeight = if (n.read) FontWeight.SemiBold else FontWeight.Bold,
                    fontSize = 17.sp,
                )
            }
            if (n.body.isNotBlank()) {
                Text(n.body, color = ImColors.muted, fontSize = 14.sp)
            }
            Text(time, color = ImColors.muted.copy(alpha = 0.8f), fontSize = 12.sp)
        }
        if (!n.read) {
            // Einzeln als gelesen markieren.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(ImColors.green.copy(alpha = 0.16f))
                    .clickable { vm.updateNotifications(id = n.id) },
                contentAlignment = Alignment.Center,
            ) { ImIcon("check", ImColors.green, 22.dp) }
            Spacer(Modifier.width(10.dp))
        }
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0x33B3364A))
                .clickable { vm.updateNotifications(delete = n.id) },
            contentAlignment = Alignment.Center,
        ) { ImIcon("trash", ImColors.softRed, 20.dp) }
    }
}
