package eu.dorretix.smarthome

import java.io.BufferedReader
import java.io.InputStreamReader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test (surefire's default includes skip it): a manual session with the real app inside
 * Robolectric at tablet size (robolectric.properties). Started by tools/run-app.sh. Commands come
 * from -Dapp.script="cmd;cmd;..." or, if absent, from stdin:
 *   texts | click <text-or-testTag> | type <text> | tap <x> <y> | wait <ms> | back | shot <name> | quit
 * `wait` lets real time pass (network replies) while the main looper and the fake clock run.
 */
@RunWith(RobolectricTestRunner::class)
class AppSession {
    @Test
    fun session() {
        val ui = UiDriver.launch()
        ui.idle()
        println("app> started ${ui.decor.width}x${ui.decor.height}; texts=${ui.texts()}")
        val underSurefire = System.getProperty("surefire.real.class.path") != null  // its stdin is not ours
        val script = System.getProperty("app.script") ?: if (underSurefire) "texts;shot session" else null
        val commands: Sequence<String> = script?.split(';')?.asSequence()
            ?: BufferedReader(InputStreamReader(System.`in`)).lineSequence()
        for (raw in commands) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            try {
                when (cmd) {
                    "texts" -> println("app> ${ui.texts()}")
                    "click" -> { ui.click(arg); println("app> clicked '$arg' -> ${ui.texts()}") }
                    "type" -> { ui.type(arg); println("app> typed '$arg' -> ${ui.texts()}") }
                    "tap" -> { val (x, y) = arg.split(' ').map(String::toFloat); ui.tap(x, y); println("app> ${ui.texts()}") }
                    "wait" -> {
                        val end = System.currentTimeMillis() + arg.toLong()
                        while (System.currentTimeMillis() < end) { Thread.sleep(50); ui.waitMs(50) }
                        println("app> waited $arg ms -> ${ui.texts()}")
                    }
                    "back" -> { ui.back(); println("app> back -> ${ui.texts()}") }
                    "shot" -> println("app> wrote ${ui.shot(arg.ifEmpty { "session" }).absolutePath}")
                    "quit" -> break
                    else -> println("app> ? texts | click X | type TEXT | tap X Y | wait MS | back | shot NAME | quit")
                }
            } catch (e: Throwable) {
                println("app> error: $e")
            }
        }
    }
}
