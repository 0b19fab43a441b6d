package eu.dorretix.smarthome.ui

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eu.dorretix.smarthome.data.AlarmTestInfo

// Ein laufender Alarm-Selbsttest als prozessweiter Zustand.
object AlarmTestRun {
    // Beobachtbar als Compose-State.
    var id by mutableStateOf("")
    var kind by mutableStateOf("")
    var until by mutableLongStateOf(0L)

    val running get() = System.currentTimeMillis() < until

    // Übernimmt eine neue Übung; liefert true, wenn sie noch nicht bekannt war.
    fun take(t: AlarmTestInfo?): Boolean {
        // Null or an already-known id returns false, so repeated delivery of the same test never
        // restarts its countdown.
        if (t == null || t.id == id) return false
        id = t.id
        kind = t.kind
        // Seconds become milliseconds; 30 s gives until = now + 30000.
        until = System.currentTimeMillis() + t.seconds * 1000L
        Log.i("ImLeak", "Alarm-Test ${t.kind} für ${t.seconds} s")
        return true
    }
}
