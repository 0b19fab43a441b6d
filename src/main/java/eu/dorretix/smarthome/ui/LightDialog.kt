/*
 * Shows a dialog that controls one light entity: a power toggle, brightness, white tone, and hue
 * and saturation with preset swatches. The slider values are held as local state keyed on the
 * entity id. They are resynced from the entity whenever its state changes and no slider is being
 * dragged. Slider moves only change that local state; a command goes out through send or sendValue
 * when a drag ends or on a tap, and colour is sent as a brightness-scaled "r,g,b" string. Which
 * sections are shown depends on the light's caps and on the locally selected mode.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Entity
import eu.dorretix.smarthome.data.LightCaps
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Each entry is a hue in degrees and a saturation from 0 to 1. An entry with saturation 0 is drawn
 * white whatever its hue, because hueColor passes s straight into HSV.
 */
private val PRESETS = listOf(       // hue, sat01 (0 = bílá)
    30f to 1f, 0f to 0f, 0f to 1f, 21f to 1f, 45f to 1f,
    120f to 1f, 155f to 1f, 195f to 1f, 240f to 1f, 270f to 1f, 312f to 1f, 339f to 1f,
)

/** Bílý tón 0..100 lineárně od teplé po studenou bílou. */
fun whiteToneColor(t: Int): Color {
    // The tone is clamped and scaled to 0..1. For example, t=50 gives k=0.5, so r=240, g=207.5 and
    // b=181 before each is divided by 255.
    val k = (t.coerceIn(0, 100)) / 100f
    val r = 255 - 30 * k      // 255 → 225
    val g = 180 + 55 * k      // 180 → 235
    val b = 107 + 148 * k     // 107 → 255
    return Color(r / 255f, g / 255f, b / 255f)
}

/** HSV na maximální hodnotě — jas jde jezdcem zvlášť. */
fun hueColor(h: Float, s: Float = 1f): Color = Color.hsv((h % 360f + 360f) % 360f, s.coerceIn(0f, 1f), 1f)

/** Barva kolečka lampy. */
fun lampColor(e: Entity): Color =
    if (e.lightMode == "colour" && e.hue != null) hueColor(e.hue!!.toFloat(), (e.sat ?: 1000) / 1000f)
    else whiteToneColor(e.whiteTone ?: 50)

/**
 * Draws nothing when the entity has no light caps. send carries plain commands ("on"/"off"), while
 * sendValue carries a command name plus its value string.
 */
@Composable
fun LightDialog(
    e: Entity,
    onClose: () -> Unit,
    send: (String) -> Unit,
    sendValue: (String, String) -> Unit,
) {
    val caps = e.light ?: return
    // Pokud je mode = colour, je temp irelevantní.
    // Pokud je mode = white, je zase irelevantní HS barva.
    // Mode tab zobrazujeme JEN KDYŽ světlo umí oba (colour AND temp).
    // Pro světlo jen s barvou je mode vždy "colour"
    // a color picker je jediný UI. Pro světlo jen s bílým tónem je mode vždy "white".
    val hasBothModes = caps.colour && caps.temp
    // A light without colour starts in "white", and so does a light with neither cap. A light with
    // both starts in white unless lightMode is exactly "colour", so a null mode also means white.
    val initialMode = if (!caps.colour) "white" else (if (caps.temp && e.lightMode != "colour") "white" else "colour")
    // Keying remember on e.id resets every local value when the dialog is shown for a different
    // entity.
    val selectedMode = remember(e.id) { mutableStateOf(initialMode) }

    // Brightness falls back to 100 when the entity reports none.
    val bright = remember(e.id) { mutableFloatStateOf((e.brightness ?: 100).toFloat()) }
    val tone = remember(e.id) { mutableFloatStateOf((e.whiteTone ?: 50).toFloat()) }
    val hue = remember(e.id) { mutableFloatStateOf((e.hue ?: 30).toFloat()) }
    // The entity reports saturation on a 0..1000 scale, while locally it is kept on 0..100, so 750
    // becomes 75. A missing value means full saturation.
    val sat = remember(e.id) { mutableFloatStateOf((e.sat ?: 1000) / 10f) }
    // This is true from a slider's first onChange until its onDone, and while it is true the
    // resync below is skipped.
    val dragging = remember(e.id) { mutableStateOf(false) }

    // Když se změní stav entity a uživatel zrovna netáhne jezdcem,
    // srovnáme lokální hodnoty s novým stavem.
    val stamp = e.state?.toString()
    // Runs again whenever the state string changes, so brightness, tone, colour or mode changed
    // elsewhere resync the sliders.
    LaunchedEffect(stamp) {
        // Skipping the resync during a drag keeps an incoming state update from making the thumb
        // jump under the finger. A null field leaves its local value unchanged.
        if (!dragging.value) {
            e.brightness?.let { bright.floatValue = it.toFloat() }
            e.whiteTone?.let { tone.floatValue = it.toFloat() }
            e.hue?.let { hue.floatValue = it.toFloat() }
            e.sat?.let { sat.floatValue = it / 10f }
            // The mode is only overwritten for lights that have both caps. Any lightMode other
            // than "colour" is treated as white.
            if (caps.colour && caps.temp && e.lightMode != null) {
                selectedMode.value = if (e.lightMode == "colour") "colour" else "white"
            }
        }
    }

    Dialog(onDismissRequest = onClose) {
        // Brightness is folded into the RGB values rather than sent separately. For example, hue
        // 0, sat 100 and bright 50 give c=(1,0,0) and factor 0.5, which sends "128,0,0" because
        // 127.5 rounds up.
        fun sendColour() {
            val c = hueColor(hue.floatValue, sat.floatValue / 100f)
            // Jas se promítne přímo do RGB složek.
            val factor = bright.floatValue.coerceIn(1f, 100f) / 100f
            sendValue("set_color", listOf(c.red, c.green, c.blue)
                .joinToString(",") { ((it * 255f * factor).roundToInt()).toString() })
        }
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth()
                .clip(RoundedCornerShape(18.dp)).background(ImColors.panel)
                .border(1.dp, ImColors.gold.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The lamp circle takes the entity's reported colour only when the light is on.
                // When it is off, only the border shows.
                Box(
                    Modifier.size(34.dp).clip(CircleShape)
                        .background(if (e.isOn) lampColor(e) else Color.Transparent)
                        .border(1.dp, ImColors.ink(0.45f), CircleShape),
                )
                Column(Modifier.weight(1f)) {
                    Text(e.name, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // Any light with the colour cap is labelled as a colour light, even if it also
                    // has white tone.
                    Text(
                        if (caps.colour) stringResource(R.string.light_type_colour)
                        else stringResource(R.string.light_type_white),
                        color = ImColors.muted, fontSize = 13.sp,
                    )
                }
                Box(Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClose).padding(8.dp)) {
                    ImIcon("close", ImColors.muted, size = 22.dp)
                }
            }

            // Vypínač a jas
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The command is chosen from e.isOn, not from local state, so the switch reflects
                // the entity's state.
                OnOffSwitch(e.isOn) { send(if (e.isOn) "off" else "on") }
                if (caps.bright) {
                    ImIcon("sun", ImColors.muted, size = 20.dp)
                    // onChange keeps brightness at 1 or above, so the slider can never send 0.
                    GradientSlider(
                        value = bright.floatValue / 100f,
                        track = Brush.horizontalGradient(listOf(Color(0xFF3A332D), ImColors.gold)),
                        modifier = Modifier.weight(1f),
                        onChange = { bright.floatValue = (it * 100).coerceIn(1f, 100f); dragging.value = true },
                        onDone = { dragging.value = false; sendValue("set_brightness", bright.floatValue.roundToInt().toString()) },
                    )
                    // Shows the rounded local value, which updates live while dragging, before
                    // anything is sent.
                    Text("${bright.floatValue.roundToInt()} %", modifier = Modifier.width(52.dp),
                        color = ImColors.goldLight, fontWeight = FontWeight.Bold)
                }
            }

            // Přepínač režimu — jen pro světla, která umí barvu i bílý tón.
            if (hasBothModes) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(ImColors.shade(0.25f))
                        .border(1.dp, ImColors.border, RoundedCornerShape(12.dp))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Choosing a tab sends that mode's current local value (tone or colour) right
                    // away, so the mode is applied as well as shown.
                    ModeTab("sun", stringResource(R.string.light_mode_white), selectedMode.value == "white", Modifier.weight(1f)) {
                        selectedMode.value = "white"
                        sendValue("set_temp", tone.floatValue.roundToInt().toString())
                    }
                    ModeTab("palette", stringResource(R.string.light_mode_colour), selectedMode.value == "colour", Modifier.weight(1f)) {
                        selectedMode.value = "colour"
                        sendColour()
                    }
                }
            }

            // Bílý tón — jen v bílém režimu nebo u světel bez barvy.
            if (caps.temp && (selectedMode.value == "white" || !caps.colour)) {
                Label(stringResource(R.string.light_white_tone))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.light_warm), color = ImColors.muted, fontSize = 13.sp)
                    GradientSlider(
                        value = tone.floatValue / 100f,
                        track = Brush.horizontalGradient(
                            listOf(whiteToneColor(0), whiteToneColor(50), whiteToneColor(100))),
                        modifier = Modifier.weight(1f),
                        onChange = { tone.floatValue = it * 100f; dragging.value = true },
                        onDone = { dragging.value = false; sendValue("set_temp", tone.floatValue.roundToInt().toString()) },
                    )
                    Text(stringResource(R.string.light_cold), color = ImColors.muted, fontSize = 13.sp)
                }
            }

            // Barva
            if (caps.colour && (selectedMode.value == "colour" || !caps.temp)) {
                Label(stringResource(R.string.light_hue))
                // The slider fraction maps to 0..360 degrees. The track has seven stops, one every
                // 60°. onDone forces the mode to colour before sending.
                GradientSlider(
                    value = hue.floatValue / 360f,
                    track = Brush.horizontalGradient((0..6).map { hueColor(it * 60f) }),
                    modifier = Modifier.fillMaxWidth(),
                    onChange = { hue.floatValue = it * 360f; dragging.value = true },
                    onDone = { dragging.value = false; selectedMode.value = "colour"; sendColour() },
                )
                Label(stringResource(R.string.light_saturation))
                // The track runs from white to the current hue at full saturation, so it follows
                // the hue slider.
                GradientSlider(
                    value = sat.floatValue / 100f,
                    track = Brush.horizontalGradient(listOf(Color.White, hueColor(hue.floatValue))),
                    modifier = Modifier.fillMaxWidth(),
                    onChange = { sat.floatValue = it * 100f; dragging.value = true },
                    onDone = { dragging.value = false; selectedMode.value = "colour"; sendColour() },
                )
                Label(stringResource(R.string.light_presets))
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    PRESETS.forEach { (h, s) ->
                        val sel = if (s == 0f) sat.floatValue < 3 else sat.floatValue > 97 && abs(hue.floatValue - h) < 3
                        Box(
                            Modifier.size(32.dp).clip(CircleShape)
                                .background(hueColor(h, s))
                                .border(if (sel) 3.dp else 2.dp, if (sel) ImColors.gold else ImColors.ink(0.25f), CircleShape)
                                .clickable {
                                    // A swatch tap updates the local values and sends at once,
                                    // without touching the dragging flag.
                                    hue.floatValue = h
                                    sat.floatValue = s * 100f
                                    selectedMode.value = "colour"
                                    sendColour()
                                },
                        )
                    }
                }
            }

            // This is a second close action at the bottom, with the same effect as the header's
            // close icon.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFFF0BD85), Color(0xFFD9944F))))
                    .clickable(onClick = onClose).padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) { Text(stringResource(R.string.light_close), color = ImColors.onGold, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Section caption in the muted 13sp style.
 */
@Composable
private fun Label(text: String) =
    Text(text, color = ImColors.muted, fontSize = 13.sp)

/**
 * The selected tab gets a gold background, and its icon and text switch to the onGold colour.
 */
@Composable
private fun ModeTab(icon: String, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier.clip(RoundedCornerShape(9.dp))
            .background(if (selected) ImColors.gold else Color.Transparent)
            .clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(name = icon, tint = if (selected) ImColors.onGold else ImColors.muted, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(label, color = if (selected) ImColors.onGold else ImColors.muted, fontWeight = FontWeight.Bold)
    }
}

/**
 * The knob sits at the end when checked and at the start otherwise. All clicks go to the caller.
 */
@Composable
private fun OnOffSwitch(checked: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.width(58.dp).height(32.dp).clip(RoundedCornerShape(16.dp))
            .background(if (checked) ImColors.gold else ImColors.ink(0.2f))
            .clickable(onClick = onClick).padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) { Box(Modifier.size(26.dp).clip(CircleShape).background(Color.White)) }
}

/**
 * value is the fraction 0..1 and is clamped for drawing. onChange receives a fraction computed
 * from the pointer. onDone fires after a tap (right after one onChange) or at the end of a drag.
 */
@Composable
private fun GradientSlider(
    value: Float, track: Brush, modifier: Modifier,
    onChange: (Float) -> Unit, onDone: () -> Unit,
) {
    // The gesture detectors are keyed on align and restart only when the width changes, so they
    // read the latest callbacks through these holders instead of the ones captured at their start.
    val atChange = rememberUpdatedState(onChange)
    val atDone = rememberUpdatedState(onDone)
    BoxWithConstraints(modifier.height(36.dp), contentAlignment = Alignment.CenterStart) {
        // The width is read from the constraints, so align always matches the slider's current
        // size.
        val widthPx = with(LocalDensity.current) { maxWidth.toPx() }
        val thumb = 28.dp
        val thumbPx = with(LocalDensity.current) { thumb.toPx() }
        // Maps x so that the thumb's centre follows the finger. With width 300px and thumb 84px,
        // x=42 gives 0, x=258 gives 1 and x=150 gives 108/216=0.5.
        val align: (Float) -> Float = remember(widthPx, thumbPx) { { x -> ((x - thumbPx / 2) / (widthPx - thumbPx)).coerceIn(0f, 1f) } }
        val touch = Modifier.fillMaxWidth().height(36.dp)
            .pointerInput(align) {
                detectTapGestures { offset ->
                    atChange.value(align(offset.x))
                    atDone.value()
                }
            }
            .pointerInput(align) {
                // Each move is consumed, and the first onChange fires on the first move rather
                // than on touch-down.
                detectHorizontalDragGestures(
                    onDragEnd = { atDone.value() },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        atChange.value(align(change.position.x))
                    },
                )
            }
        Box(touch, contentAlignment = Alignment.CenterStart) {
            // The track is 14dp high and vertically centred under the 28dp thumb.
            Box(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp)).background(track))
            // The thumb's left edge moves across maxWidth minus thumb, which is the same span that
            // align inverts.
            Box(
                Modifier.offset(x = (this@BoxWithConstraints.maxWidth - thumb) * value.coerceIn(0f, 1f)).size(thumb).clip(CircleShape)
                    .background(Color.White).border(3.dp, ImColors.gold, CircleShape),
            )
        }
    }
}
