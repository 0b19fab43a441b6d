/*
 * Keeps the app's lock state as a flow that starts locked, checks a PIN against a salted PBKDF2
 * hash kept in private preferences, and throttles wrong guesses with a growing wait. Callers
 * report going to the background and coming back through wentBackground and cameBack, which
 * relocks after more than a minute away, while unlock clears both the lock and the shown error.
 * setPin and clearPin bump pinVersion so observers reread their state. applyReset removes the PIN
 * once for each new server reset timestamp, and forget also drops the memory of that timestamp.
 */
package eu.dorretix.smarthome.data

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-Sperre. Zwei Wege:
 *  - PIN: vier bis acht Ziffern, gestuft – vier Fehlversuche ohne
 *    Wartezeit (Tippfehler-Puffer), ab dem fünften 30 Sekunden, danach je
 *    Fehlversuch verdoppelt, höchstens 15 min. Gespeichert werden ausschließlich der
 *    PBKDF2-Hash samt Salt und die PIN-Länge (SharedPreferences).
 *  - Gerätemuster oder andere Geräte-Sperre: der System-Dialog (KeyguardManager).
 * Gesperrt ist die App beim Kaltstart und nach > 60 s im Hintergrund. Eine
 * serverseitige PIN-Rücksetzung wird über [applyReset] nachvollzogen.
 */
object AppLock {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("im_lock", Context.MODE_PRIVATE)

    const val PIN_MIN = 4
    const val PIN_MAX = 8
    private const val RELOCK_MS = 60_000L
    private const val ITERATIONS = 20_000

    private val _locked = MutableStateFlow(true)          // Kaltstart: gesperrt
    val locked: StateFlow<Boolean> = _locked.asStateFlow()
    /**
     * 0 means no background time is recorded, and cameBack only relocks when this is nonzero.
     */
    private var backgroundSince = 0L

    /** Zeitpunkt (System-Ms), ab dem der PIN wieder geprüft werden darf – für die
     *  Countdown-Anzeige in der Sperre. */
    private val _waitUntil = MutableStateFlow(0L)
    val waitUntil: StateFlow<Long> = _waitUntil.asStateFlow()

    /** Versions-Zähler: ändert sich beim Setzen/Entfernen des PINs, damit abhängige
     *  UI-Teile ihren Zustand frisch einlesen. */
    private val _pinVersion = MutableStateFlow(0)
    val pinVersion: StateFlow<Int> = _pinVersion.asStateFlow()

    /** Hinweis am Entsperr-Bildschirm. */
    private val _unlockError = MutableStateFlow<String?>(null)
    val unlockError: StateFlow<String?> = _unlockError.asStateFlow()
    fun setUnlockError(msg: String?) { _unlockError.value = msg }

    fun deviceSecure(c: Context): Boolean =
        (c.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    fun hasPin(c: Context): Boolean = prefs(c).contains("pin_hash")
    /** Length of the stored PIN, so the pad submits every entry of that length; PIN_MAX when unknown. */
    fun pinLength(c: Context): Int = prefs(c).getInt("pin_len", PIN_MAX)

    fun unlock() { _locked.value = false; _unlockError.value = null }
    fun lock() { _locked.value = true }

    fun wentBackground() { backgroundSince = System.currentTimeMillis() }
    fun cameBack() {
        // Example: going to the background at t and returning at t+61 000 ms locks the app, but
        // returning at exactly t+60 000 ms does not, because the check is strictly greater. The
        // field is then reset to 0, so a second cameBack without a wentBackground does nothing.
        if (backgroundSince > 0L &&
            System.currentTimeMillis() - backgroundSince > RELOCK_MS) _locked.value = true
        backgroundSince = 0L
    }

    fun setPin(c: Context, pin: String) {
        // A fresh random 16-byte salt is used each time, so setting the same PIN again stores a
        // different hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs(c).edit()
            .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("pin_hash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
            .putInt("pin_len", pin.length).putInt("fails", 0).apply()
        _pinVersion.value++
    }

    fun checkPin(c: Context, pin: String): Boolean {
        val now = System.currentTimeMillis()
        // During the wait the PIN is rejected before any hashing or counting, so guesses made in
        // that window do not raise the counter.
        if (now < _waitUntil.value) return false
        val p = prefs(c)
        // A missing salt or hash, meaning no PIN is set, returns false without counting a failure.
        val salt = Base64.decode(p.getString("pin_salt", null) ?: return false, Base64.NO_WRAP)
        val stored = Base64.decode(p.getString("pin_hash", null) ?: return false, Base64.NO_WRAP)
        // MessageDigest.isEqual compares the whole arrays without stopping at the first differing
        // byte.
        val ok = MessageDigest.isEqual(hash(pin, salt), stored)
        if (ok) {
            p.edit().putInt("fails", 0).apply()
        } else {
            // The counter lives in preferences and so survives a process restart, while the wait
            // deadline is held only in memory.
            val n = p.getInt("fails", 0) + 1
            p.edit().putInt("fails", n).apply()
            if (n >= 5) {
                // Failures 1 to 4 set no wait. Fail 5 waits 30 s, fail 6 waits 60 s, fail 7 120 s,
                // fail 8 240 s and fail 9 480 s. Fail 10 would be 960 s but is capped to 900 s.
                // The shift is capped at 5, so later failures stay at 15 min and never overflow.
                val backoff = (30_000L shl (n - 5).coerceAtMost(5)).coerceAtMost(15 * 60_000L)
                // The deadline is measured from the current time, not from the previous deadline.
                _waitUntil.value = System.currentTimeMillis() + backoff
            }
        }
        return ok
    }

    /** Gespeicherten PIN gegen die Eingabe prüfen, ohne Fehlversuche zu zählen
     *  (während der Wartezeit oder ohne PIN → false). */
    fun matches(c: Context, pin: String): Boolean {
        // Uses the same wait guard and lookup as checkPin, but a mismatch leaves the counter
        // untouched while a match resets it to zero.
        if (System.currentTimeMillis() < _waitUntil.value) return false
        val p = prefs(c)
        val salt = Base64.decode(p.getString("pin_salt", null) ?: return false, Base64.NO_WRAP)
        val stored = Base64.decode(p.getString("pin_hash", null) ?: return false, Base64.NO_WRAP)
        return MessageDigest.isEqual(hash(pin, salt), stored).also { if (it) p.edit().putInt("fails", 0).apply() }
    }

    fun clearPin(c: Context) {
        // Also clears the failure count, and the wait deadline on the next line, so a newly set
        // PIN starts unthrottled.
        prefs(c).edit().remove("pin_hash").remove("pin_salt").remove("pin_len").putInt("fails", 0).apply()
        _waitUntil.value = 0L
        _pinVersion.value++
    }

    /**
     * Die serverseitige PIN-Rücksetzung auf DIESEM Gerät nachvollziehen.
     * [ts] ist der Reset-Zeitstempel; der PIN fällt NUR beim ersten Mal
     * nach einem neuen Reset. Liefert true, wenn ein Geräte-PIN entfernt wurde.
     */
    fun applyReset(c: Context, ts: Long): Boolean {
        // A value of 0 or below stands for no reset.
        if (ts <= 0L) return false
        val p = prefs(c)
        // Only a timestamp larger than the last one seen acts, and equal or older repeats are
        // ignored. It is stored before the PIN check, so a reset seen while no PIN exists is still
        // consumed and will not remove a PIN set later.
        if (ts <= p.getLong("reset_seen", 0L)) return false
        p.edit().putLong("reset_seen", ts).apply()
        if (!hasPin(c)) return false
        clearPin(c)
        return true
    }

    /** Gespeicherten PIN restlos löschen UND den zuletzt gesehenen
     *  Reset-Zeitstempel vergessen. */
    fun forget(c: Context) {
        clearPin(c)
        // Without reset_seen, the next applyReset with any positive timestamp acts again.
        prefs(c).edit().remove("reset_seen").apply()
    }

    /**
     * Produces 32 bytes (256 bits, 20 000 iterations), which setPin stores Base64-encoded as
     * pin_hash and the check methods compare against.
     */
    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)).encoded
}
