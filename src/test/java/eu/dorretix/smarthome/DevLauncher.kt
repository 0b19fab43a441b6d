package eu.dorretix.smarthome

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/** `java -cp ... eu.dorretix.smarthome.DevLauncherKt` (tools/run-app.sh): runs AppSession (Robolectric needs a JUnit runner). */
fun main() {
    val result = JUnitCore.runClasses(AppSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
