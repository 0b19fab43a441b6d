/*
 * Renders upcoming waste pickups as rows with a tinted circle icon, the pickup kind, a relative
 * day label and the formatted date. WastePanel sizes its rows to the height it is given and passes
 * the derived icon size and text scale down to WasteRow. WasteSaverPanel shows at most five rows
 * at a fixed 40dp. Each row decides for itself, from the current time and the pickup's day count,
 * whether to switch to a blinking red urgent style.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.WastePickup
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Any string the platform parser rejects falls back to ImColors.gold, so a bad colour value in the
 * data never breaks the row.
 */
@Composable
private fun parseColor(s: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(s)) }.getOrElse { ImColors.gold }

/** Kritisch = am Vortag ab Erinnerungszeit, oder am Abhol-Tag vor 10 Uhr. */
private fun urgent(p: WastePickup, now: LocalDateTime): Boolean =
    (p.days == 1 && now.hour >= WasteConfig.remindHour) || (p.days == 0 && now.hour < 10)

/** Eine Abholung-Zeile — Kreis-Icon links, Text rechts. Blinkt rot ab Reminder am Vortag
 *  bzw. vor 10 Uhr am Abhol-Tag. */
@Composable
fun WasteRow(p: WastePickup, size: Dp = 44.dp, scale: Float = 1f) {
    val now = rememberNow()
    val c = parseColor(p.color)
    val isUrgent = urgent(p, now)
    // Alle 500 ms zwischen den zwei Farben hin und her.
    val inf = rememberInfiniteTransition(label = "muell")
    val borderColor = inf.animateColor(
        Color(0xFFFF2020), Color(0x33FF2020),
        infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "muell-blink",
    )
    val bg = inf.animateColor(
        Color(0xD9B00000), Color(0x806C0000),
        infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "muell-bg",
    )
    // The date is parsed as an ISO local date and shown as a short weekday plus day and month. If
    // parsing fails, the raw string is shown unchanged.
    val date = runCatching {
        LocalDate.parse(p.date)
            .format(DateTimeFormatter.ofPattern("EE, dd.MM."))
    }.getOrDefault(p.date)
    // The urgent style uses the blinking red background and a 4dp blinking border. The normal
    // style has a transparent background and a 2dp border in the pickup colour at 55% alpha.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (isUrgent) bg.value else Color.Transparent)
            .border(if (isUrgent) 4.dp else 2.dp,
                if (isUrgent) borderColor.value else c.copy(0.55f),
                RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(size).clip(CircleShape).background(c.copy(0.22f)), contentAlignment = Alignment.Center) {
            // The icon takes 58% of the circle, so a 44dp circle holds an icon of about 25.5dp.
            ImIcon("trash", c, size * 0.58f)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The theme's line height shrinks with the font sizes, so that the rows fit the panel.
            val lineHeight = LocalTextStyle.current.lineHeight * scale
            Text(p.kind, color = if (isUrgent) Color.White else c,
                fontSize = (18 * scale).sp, lineHeight = lineHeight, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.Bottom) {
                val textColor = if (isUrgent) Color.White else ImColors.text
                Text(relative(p.days), color = textColor,
                    fontSize = ((if (p.days <= 1) 22 else 17) * scale).sp, lineHeight = lineHeight, fontWeight = FontWeight.SemiBold)
                Text("  " + date, color = textColor.copy(0.75f), fontSize = (13 * scale).sp, lineHeight = lineHeight)
            }
        }
    }
}

@Composable private fun relative(days: Int): String = when (days) {
    // Day 0 and day 1 get fixed words. Every other value, negative values included, goes to the
    // formatted string with the count.
    0 -> stringResource(R.string.waste_today)
    1 -> stringResource(R.string.waste_tomorrow)
    else -> stringResource(R.string.waste_in_days, days)
}

/** Panel mit mehreren Zeilen. */
@Composable fun WastePanel(items: List<WastePickup>) {
    if (items.isEmpty()) return
    Panel(Modifier.fillMaxWidth()) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Default-Grösse 44dp, wird nur bei wenig Platz kleiner.
            val perRow = maxHeight / items.size - 10.dp
            val size = minOf(44.dp, maxOf(26.dp, perRow * 0.7f))
            val scale = size.value / 44f
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items.forEach { WasteRow(it, size, scale) }
            }
        }
    }
}

/** Kompakte Liste für den Bildschirmschoner — höchstens fünf Einträge. */
@Composable fun WasteSaverPanel(items: List<WastePickup>) {
    if (items.isEmpty()) return
    Column(
        Modifier
            .width(350.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.Black.copy(alpha = 0.7f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the icon size is fixed at 40dp here. The text scale stays at its default of 1, so
        // the text is not shrunk.
        items.take(5).forEach { WasteRow(it, 40.dp) }
    }
}
