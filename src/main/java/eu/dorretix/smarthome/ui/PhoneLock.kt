/*
 * Builds the app's lock screens in Compose, all backed by the shared AppLock object, which stores
 * the PIN, checks entries, unlocks, and publishes the lockout deadline and the system unlock error
 * as flows. PhoneLockScreen chooses between first-time setup, PIN entry and the device-credential
 * button. PinSetup asks for a new PIN twice, and PinChangeFlow verifies the old PIN before setting
 * a new one or clearing it. Every path collects digits through PinPadEntry, which keeps the typed
 * digits locally and hands a finished entry to onPin, so checkPin, setPin and unlock are called
 * only from the callers' lambdas. The error text lives in the caller and flows back into the pad.
 */
package eu.dorretix.smarthome.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.AppLock
import kotlinx.coroutines.delay

/**
 * Full-screen app lock: PIN pad and/or device-credential button.
 * Without a PIN and without a device lock, a new PIN is set up first.
 */
@Composable
fun PhoneLockScreen(deviceSecure: Boolean, onDeviceUnlock: () -> Unit) {
    val context = LocalContext.current
    // pinVersion serves only as a remember key: each new version AppLock publishes makes hasPin
    // re-read storage, so this screen switches between setup and entry when the stored PIN
    // changes.
    val pinVersion by AppLock.pinVersion.collectAsState()
    val hasPin = remember(pinVersion) { AppLock.hasPin(context) }
    val source = remember { MutableInteractionSource() }
    // The empty click handler with no indication takes taps anywhere on the full-screen box, so
    // they are not passed to content drawn underneath.
    Box(
        modifier = Modifier.fillMaxSize().appBackground()
            .clickable(interactionSource = source, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        // Setup appears only when neither a PIN nor a device lock exists. The new PIN is stored
        // before unlock() is called.
        if (!hasPin && !deviceSecure) PinSetup(
            title = stringResource(R.string.lock_setup_title),
            hint = stringResource(R.string.lock_setup_hint),
        ) { pin -> AppLock.setPin(context, pin); AppLock.unlock() }
        else {
            // With only the device lock set, go straight to the system credential prompt.
            LaunchedEffect(Unit) { if (deviceSecure && !hasPin) onDeviceUnlock() }
            // Holds the message for the last wrong PIN. It is passed into the pad and reset to
            // null on a correct entry.
            val error = remember { mutableStateOf<String?>(null) }
            val wrong = stringResource(R.string.lock_wrong)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(64.dp).clip(CircleShape).background(ImColors.gold.copy(alpha = .16f)), contentAlignment = Alignment.Center) {
                    ImIcon("lock", ImColors.goldLight, 30.dp)
                }
                Spacer(Modifier.height(14.dp)); Text(stringResource(R.string.lock_title), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(18.dp))
                if (hasPin) {
                    // maxLength is the stored PIN's length and onValidate a comparison, so a
                    // correct PIN submits as soon as it is complete, while a wrong one reaches
                    // checkPin once it hits that length; only checkPin's result unlocks or sets
                    // the error.
                    PinPadEntry(label = stringResource(R.string.lock_enter_pin), error = error.value, maxLength = AppLock.pinLength(context), onValidate = { AppLock.matches(context, it) }) { pin ->
                        if (AppLock.checkPin(context, pin)) { error.value = null; AppLock.unlock() } else error.value = wrong
                    }
                    Spacer(Modifier.height(14.dp))
                }
                // The button calls onDeviceUnlock again, so the system prompt can be reopened
                // after it was dismissed. Any message AppLock.unlockError holds from that attempt
                // is shown below it.
                if (deviceSecure) { LockButton("lock", stringResource(R.string.lock_device), onDeviceUnlock); Spacer(Modifier.height(14.dp))
                    val systemError = AppLock.unlockError.collectAsState().value
                    if (systemError != null) { Text(systemError, color = ImColors.red, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 340.dp)); Spacer(Modifier.height(14.dp)) }
                }
                if (hasPin) Text(stringResource(R.string.lock_forgot), color = ImColors.muted, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 340.dp))
            }
        }
    }
}
/**
 * Gold-bordered rounded button, at least 260 dp wide and 50 dp high, with an icon and a bold
 * label; the whole row is the click target.
 */
@Composable private fun LockButton(icon: String, label: String, onClick: () -> Unit) {
    Row(Modifier.widthIn(min = 260.dp).height(50.dp).clip(RoundedCornerShape(12.dp)).background(ImColors.gold.copy(alpha = .14f))
        .border(1.dp, ImColors.gold.copy(alpha = .75f), RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        ImIcon(icon, ImColors.goldLight, 20.dp); Spacer(Modifier.width(10.dp)); Text(label, color = ImColors.goldLight, fontWeight = FontWeight.Bold)
    }
}
/**
 * Two-step PIN creation: the first entry has free length and is confirmed with ✓, and the second
 * must repeat it and submits by itself at the first PIN's length. Only an identical repeat reaches
 * onDone, and a mismatch starts over at step one. A cancel link is added only when onCancel is
 * given.
 */
@Composable fun PinSetup(title: String, hint: String, onCancel: (() -> Unit)? = null, onDone: (String) -> Unit) {
    // PIN from step one; null while step one is active.
    val first = remember { mutableStateOf<String?>(null) }
    // After a mismatch this text stays visible through the restarted step one and clears once a
    // new first PIN is accepted.
    val error = remember { mutableStateOf<String?>(null) }
    val mismatch = stringResource(R.string.lock_mismatch)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(ImColors.gold.copy(alpha = .16f)), contentAlignment = Alignment.Center) { ImIcon("lock", ImColors.goldLight, 30.dp) }
        Spacer(Modifier.height(14.dp)); Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center); Spacer(Modifier.height(8.dp))
        Text(hint, color = ImColors.muted, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 360.dp)); Spacer(Modifier.height(18.dp))
        // Keying on first.value discards the pad's own state when the step changes, so step two
        // starts with no digits and a restarted step one gets a fresh pad.
        key(first.value) {
            // maxLength 0 gives free entry with ✓. After step one it equals the first PIN's
            // length, for example 6 for "123456", so the pad draws six dots and the sixth repeated
            // digit submits without ✓.
            PinPadEntry(label = stringResource(if (first.value == null) R.string.lock_new_pin else R.string.lock_repeat_pin), error = error.value, maxLength = first.value?.length ?: 0) { pin ->
                if (first.value == null) { first.value = pin; error.value = null }
                else if (pin == first.value) onDone(pin) else { first.value = null; error.value = mismatch }
            }
        }
        if (onCancel != null) { Spacer(Modifier.height(8.dp)); Text(stringResource(R.string.cancel), color = ImColors.muted, modifier = Modifier.clickable(onClick = onCancel).padding(12.dp)) }
    }
}
/**
 * PIN pad with three modes: validated entry (onValidate, submitting at the stored PIN's length
 * maxLength), fixed-length entry (maxLength > 0), or free 4–8 digit entry confirmed with ✓.
 */
@Composable fun PinPadEntry(label: String, error: String?, maxLength: Int = 0, onValidate: ((String) -> Boolean)? = null, onPin: (String) -> Unit) {
    // Digits typed so far, local to this pad; callers only ever receive a finished entry.
    val pin = remember { mutableStateOf("") }
    // An epoch-millisecond deadline from AppLock; it is compared with System.currentTimeMillis,
    // and every key is disabled until the clock passes it.
    val waitUntil by AppLock.waitUntil.collectAsState()
    val clock = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // While the deadline lies ahead, the clock is refreshed every 500 ms so the countdown redraws.
    // The final refresh after the loop lets isLocked turn false, and the effect restarts whenever
    // waitUntil changes.
    LaunchedEffect(waitUntil) { while (System.currentTimeMillis() < waitUntil) { clock.longValue = System.currentTimeMillis(); delay(500) }; clock.longValue = System.currentTimeMillis() }
    // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2,
    // and 1 ms gives 1. A deadline already passed gives 0 or less, which counts as unlocked.
    val lockedSeconds = ((waitUntil - clock.longValue + 999) / 1000).toInt()
    val isLocked = lockedSeconds > 0
    // Keyed on the text, so the same message set again does not fire it. The submit paths below
    // clear the digits themselves before calling onPin.
    LaunchedEffect(error) { if (error != null) pin.value = "" }          // auto-clear a wrong attempt
    // The setup repeat step caps input at the first PIN's exact length and validated entry at the
    // stored PIN's length. Free entry caps it at 8 digits.
    val limit = if (maxLength > 0) maxLength else AppLock.PIN_MAX // 4-8 for new PINs, exact for setup and the stored PIN
    // ✓ exists only in free entry. Fixed-length and validated entry submit on their own once
    // enough digits are typed.
    val showAdvance = maxLength <= 0 && onValidate == null
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = ImColors.muted, fontSize = 16.sp); Spacer(Modifier.height(10.dp))
        Row(Modifier.height(20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Fixed-length entry without a validator draws exactly maxLength dots. Validated and
            // free entry draw PIN_MIN dots and add one per digit beyond that, so the stored PIN's
            // length is not drawn before input reaches it.
            val dots = if (maxLength > 0 && onValidate == null) maxLength else maxOf(AppLock.PIN_MIN, pin.value.length)
            // Dots below the typed count are filled, and the rest are dim.
            repeat(dots) { index -> Box(Modifier.size(16.dp).clip(CircleShape).background(if (index < pin.value.length) ImColors.goldLight else ImColors.ink(.2f))) }
        }
        // Fixed-height slot, so the keypad does not move when an error appears.
        Text(
            if (isLocked) stringResource(R.string.pin_locked_for, lockedSeconds) else error.orEmpty(),
            color = if (isLocked) ImColors.orange else ImColors.red,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            modifier = Modifier.height(28.dp).padding(top = 6.dp),
        )
        // When showAdvance is false, the bottom row's right slot is an empty string. It is drawn
        // as a Spacer of key size, so 0 stays centred.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", if (showAdvance) "✓" else "")).forEach { row ->
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                row.forEach { key ->
                    if (key.isEmpty()) Spacer(Modifier.size(76.dp)) else {
                    // During a lockout every key is disabled. ✓ also stays disabled until at least
                    // PIN_MIN digits are typed.
                    val advance = key == "✓"; val enabled = !isLocked && (!advance || pin.value.length >= AppLock.PIN_MIN)
                    Box(Modifier.size(76.dp).clip(CircleShape).alpha(if (isLocked) .35f else 1f).background(if (advance) ImColors.gold.copy(alpha = if (enabled) .3f else .1f) else ImColors.ink(.12f))
                        .border(1.dp, if (advance) ImColors.gold else ImColors.border, CircleShape)
                        .clickable(enabled = enabled) {
                            // Backspace on an empty entry leaves it empty, because dropLast on ""
                            // returns "".
                            if (key == "⌫") pin.value = pin.value.dropLast(1)
                            else if (advance) {
                                // The entry is captured and cleared before onPin runs, so the pad
                                // is already empty while the caller handles it.
                                val complete = pin.value
                                pin.value = ""
                                onPin(complete)
                            }
                            else if (pin.value.length < limit) {
                                // Only reached below limit, so digits past it are ignored.
                                pin.value += key
                                val typed = pin.value
                                if (onValidate != null) {
                                    // A validator lets the correct PIN submit as soon as it
                                    // matches at 4 or more digits. A non-matching entry reaches
                                    // onPin, the counted check, at the limit. For example, with a
                                    // stored "1234" any four digits submit on the fourth key.
                                    if (typed.length >= AppLock.PIN_MIN && onValidate(typed)) { pin.value = ""; onPin(typed) }
                                    else if (typed.length == limit) { pin.value = ""; onPin(typed) }
                                } else if (maxLength > 0 && typed.length == maxLength) {
                                    // Fixed-length entry without a validator submits at exactly
                                    // maxLength digits. Free entry reaches neither branch and
                                    // waits for ✓.
                                    pin.value = ""; onPin(typed)
                                }
                            }
                        },
                        contentAlignment = Alignment.Center) {
                        // Key faces: icons for backspace and ✓, the digit text otherwise.
                        when (key) {
                            "⌫" -> ImIcon("backspace", ImColors.muted, 26.dp)
                            "✓" -> ImIcon("check", ImColors.goldLight, 28.dp)
                            else -> Text(key, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
                        }
                    } }
                }
            }
        }
    }
}
/** Confirms the current PIN before replacing or removing it. */
@Composable fun PinChangeFlow(removePin: Boolean, onClose: (Boolean) -> Unit) {
    val context = LocalContext.current
    // Starts true when no PIN is stored, so the flow opens straight on setup. It is read once,
    // when the flow enters composition.
    val verified = remember { mutableStateOf(!AppLock.hasPin(context)) }
    val error = remember { mutableStateOf<String?>(null) }; val wrong = stringResource(R.string.lock_wrong)
    // System back reports false, the same result as the cancel link.
    BackHandler { onClose(false) }
    val source = remember { MutableInteractionSource() }
    // Swallows taps on the full-screen box without a ripple, like the lock screen.
    Box(Modifier.fillMaxSize().appBackground().clickable(interactionSource = source, indication = null) {}, contentAlignment = Alignment.TopStart) {
        // Once verified, the two-step setup runs. Storing the new PIN reports true, and cancelling
        // reports false.
        if (verified.value) PinSetup(stringResource(R.string.lock_change_pin), stringResource(R.string.lock_pin_rules), onCancel = { onClose(false) }) { pin ->
            AppLock.setPin(context, pin); onClose(true)
        } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(if (removePin) R.string.lock_remove_pin else R.string.lock_change_pin), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            // Same validated entry as the lock screen. A correct old PIN either clears the PIN and
            // reports true or, when changing, sets verified so that setup replaces this column. A
            // wrong one only shows the error text.
            PinPadEntry(label = stringResource(R.string.lock_old_pin), error = error.value, maxLength = AppLock.pinLength(context), onValidate = { AppLock.matches(context, it) }) { pin ->
                if (AppLock.checkPin(context, pin)) { error.value = null; if (removePin) { AppLock.clearPin(context); onClose(true) } else verified.value = true }
                else error.value = wrong
            }
            Spacer(Modifier.height(8.dp)); Text(stringResource(R.string.lock_forgot), color = ImColors.muted, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 340.dp))
            // Closes without any change, reporting false.
            Text(stringResource(R.string.cancel), color = ImColors.muted, modifier = Modifier.clickable { onClose(false) }.padding(12.dp))
        }
    }
}
