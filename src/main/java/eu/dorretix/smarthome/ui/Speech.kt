/*
 * Speaks announcements through the Android text-to-speech engine on the alarm audio stream, and
 * plays a short bundled sound when speech cannot be produced. say can speak at once, or play the
 * substitute sound once initialization has failed, or park the request while warmUp starts the
 * engine; the init callback then replays the parked request. speakNow and fallback both raise the
 * alarm volume first and call restore from their end-of-playback callbacks. The saved level in
 * restoreVolume is shared by these paths and by stop.
 */
package eu.dorretix.smarthome.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import eu.dorretix.smarthome.R
import java.util.Locale

/** Sprach-Ausgabe (TTS) für die Ansagen:
 *  * Sprache und Stimme lassen sich setzen bzw. pro Ansage mitgeben
 *  * Fehlt die Stimme oder die TTS-Engine, kommt eine kurze Ersatzansage
 *  * vor der Ansage hebt Speech die Alarm-Lautstärke kurz an; nach der
 *    Ansage wird das alte Level wieder gesetzt */
object Speech {
    @Volatile var language: String? = null   // Sprach-Tag, z.B. "de-DE"
    /**
     * Keys are the same language string speakNow works out: job.lang, else language, else the
     * system language code. A key must match that string exactly.
     */
    @Volatile var voices: Map<String, String> = emptyMap() // lang → Stimmenname
    private var tts: TextToSpeech? = null
    /**
     * Both flags are false until the init callback runs; after it, exactly one of them is true.
     */
    private var ready = false
    private var failed = false
    private var player: MediaPlayer? = null
    /**
     * Holds only the latest request made before the engine was ready, because a newer request
     * replaces it.
     */
    private var pending: Job? = null

    /** TTS-Engine vorab initialisieren */
    fun warmUp(ctx: Context) {
        // Only one engine is ever created; later calls do nothing, even after initialization
        // failed.
        if (tts != null) return
        val app = ctx.applicationContext
        tts = TextToSpeech(app) { status ->
            ready = status == TextToSpeech.SUCCESS
            failed = !ready
            // Diagnose: verfügbare Stimmen für de/en/ru ins Log schreiben
            if (ready) runCatching {
                tts?.voices
                    ?.filter { it.locale.language in listOf("de", "en", "ru") }
                    ?.sortedBy { it.name }
                    ?.forEach { v ->
                        Log.i("ImSpeech", "Stimme ${v.name} ${v.locale} q=${v.quality} netz=${v.isNetworkConnectionRequired} fehlt=${v.features?.contains("notInstalled")}")
                    }
            }
            // Ansageversuche, die vor der Initialisierung kamen, jetzt nachholen
            pending?.let { job -> pending = null; if (ready) tts?.let { speakNow(app, it, job) } else fallback(app, job.lang) }
        }
    }

    fun say(ctx: Context, text: String, lang: String? = null, voice: String? = null) {
        val app = ctx.applicationContext
        val job = Job(text, lang, voice)
        val t = tts
        // The first case speaks immediately. The second plays the substitute sound without
        // retrying. The third parks the job and starts the engine only if none exists yet.
        when {
            t != null && ready -> speakNow(app, t, job)
            failed -> fallback(app, lang)
            else -> {
                pending = job
                if (t == null) warmUp(app)
            }
        }
    }

    private data class Job(val text: String, val lang: String?, val voice: String?)

    private fun locale(ctx: Context): Locale =
        ctx.resources.configuration.locales[0] ?: Locale.getDefault()

    private fun speakNow(ctx: Context, t: TextToSpeech, job: Job) {
        // Sprache: expliziter Ansage-Wert > gesetzte Sprache > Systemsprache
        val lang = job.lang ?: language ?: locale(ctx).language
        /**
         * With no language given anywhere, the full system locale, country included, is used;
         * otherwise the tag is parsed, e.g. "ru" becomes Locale.forLanguageTag("ru").
         */
        val loc = if (job.lang == null && language == null) locale(ctx) else Locale.forLanguageTag(lang)
        /**
         * If setLanguage throws, it counts as LANG_NOT_SUPPORTED, so that case also ends in the
         * substitute sound.
         */
        val r = runCatching { t.setLanguage(loc) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w("ImSpeech", "keine Stimme für $loc – Ersatzansage")
            return fallback(ctx, lang)
        }
        // Stimme: gewählte Stimme verwenden, wenn installiert;
        // getVoices() kann werfen → abfangen
        val voiceName = job.voice ?: voices[lang]
        val chosen = if (voiceName != null) runCatching { t.voices }.getOrNull()
            ?.firstOrNull { it.name == voiceName && it.features?.contains("notInstalled") != true } else null
        if (chosen != null) t.voice = chosen
        else if (voiceName != null) Log.w("ImSpeech", "Stimme $voiceName fehlt auf diesem Tablet – Standardstimme für $loc")
        // Ausgabe über den ALARM-Stream
        t.setAudioAttributes(alarmAttrs)
        /**
         * The volume is raised before speaking, and the listener below puts it back whether the
         * utterance finishes or fails.
         */
        raiseVolume(ctx)
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) = restore(ctx)
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) = restore(ctx)
        })
        /**
         * QUEUE_FLUSH drops any announcement still queued, so only the newest one is heard.
         */
        t.speak(job.text, TextToSpeech.QUEUE_FLUSH, null, "im-say")
        Log.i("ImSpeech", "Ansage ($loc, ${t.voice?.name}): ${job.text}")
    }

    private fun fallback(ctx: Context, requestedLang: String? = null) {
        val lang = requestedLang ?: language ?: locale(ctx).language
        // Ersatzton nach Sprache
        val resid = if (lang == "de") R.raw.door_window_open else R.raw.notify_beep
        runCatching {
            // The previous player is released first, so only one substitute sound plays at a time.
            player?.release()
            // Tonausgabe auf dem ALARM-Stream mit kurz angehobener Lautstärke
            raiseVolume(ctx)
            player = MediaPlayer().apply {
                setAudioAttributes(alarmAttrs)
                val afd = ctx.resources.openRawResourceFd(resid)
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                // The field is cleared only if it still points to this player, because a newer
                // fallback may already have replaced it.
                setOnCompletionListener { restore(ctx); it.release(); if (player === it) player = null }
                prepare(); start()
            }
        }.onFailure { Log.w("ImSpeech", "Ersatzansage: ${it.message}") }
    }

    private val alarmAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

    // Lautstärke-Korrektur: nur anheben, nach der Ansage wieder zurücksetzen
    private var restoreVolume: Int? = null

    private fun raiseVolume(ctx: Context) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        val cur = am.getStreamVolume(AudioManager.STREAM_ALARM)
        // Target is 80 % of the maximum, at least 1; e.g. max 7 gives 5.6, so 5, and a current
        // level of 3 is raised to 5.
        val want = (max * 0.8f).toInt().coerceAtLeast(1)
        // The level is saved only once, so overlapping announcements restore the user's original
        // level, not an already raised one.
        if (cur < want && restoreVolume == null) {
            restoreVolume = cur
            runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, want, 0) }  // ohne Töne
        }
    }

    private fun restore(ctx: Context) {
        val vol = restoreVolume ?: return
        // Clearing it lets the next raiseVolume record the level afresh and makes a second restore
        // do nothing.
        restoreVolume = null
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0) }
    }

    /** laufende Ansage stoppen und die Alarm-Lautstärke zurücksetzen */
    fun stop(ctx: Context) {
        tts?.stop()
        runCatching { player?.stop(); player?.release() }; player = null
        restore(ctx)
    }
}
