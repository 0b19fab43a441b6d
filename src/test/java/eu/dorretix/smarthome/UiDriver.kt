package eu.dorretix.smarthome

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Drives a Compose activity through its windows (MotionEvents) and reads the Compose semantics trees. */
class UiDriver(val activity: ComponentActivity) {
    val decor: View get() = activity.window.decorView

    /** runs what is due and the next frames (frames only come when the fake clock advances) */
    fun idle() = waitMs(50)

    /** Robolectric draws nothing, and Compose lays out changes only when drawn: lay out by hand */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun layOut(root: ViewRootForTest) = root.also { it.measureAndLayoutForTest() }

    /** advances Robolectric's fake clock: runs frames, delayed posts, animations */
    fun waitMs(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** [runLooperUntil], telling the texts on a timeout */
    fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) = runLooperUntil(timeoutMs, { "texts: ${texts()}" }, cond)

    /** Compose roots of every window (activity, dialogs), topmost window first */
    private fun roots(): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.reversed().forEach(::walk)
        return out
    }

    private fun nodesOf(root: ViewRootForTest): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)   // merged tree: a Button carries its Text
        return out
    }

    fun nodes(): List<SemanticsNode> = roots().map(::layOut).flatMap(::nodesOf)

    /** a node's texts: its Text parts and, for a text field, the text typed into it */
    fun textsOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })
    fun textOf(n: SemanticsNode) = textsOf(n).joinToString()
    fun tagOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.TestTag)
    private fun matches(n: SemanticsNode, textOrTag: String) =
        tagOf(n) == textOrTag || textOf(n) == textOrTag || textOrTag in textsOf(n)

    fun texts() = nodes().map(::textOf).filter { it.isNotEmpty() }

    /** a text anywhere, also inside a merged (clickable) node */
    fun shows(t: String) = nodes().any { t in textsOf(it) }

    fun find(textOrTag: String): SemanticsNode =
        nodes().firstOrNull { matches(it, textOrTag) } ?: throw AssertionError("no node '$textOrTag' in ${texts()}")

    /** a tap at window coordinates of [target] (default: the activity's window) */
    fun tap(x: Float, y: Float, target: View = decor) {
        val t = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun click(textOrTag: String) {
        for (root in roots()) {
            val n = nodesOf(layOut(root)).firstOrNull { matches(it, textOrTag) } ?: continue
            val b = n.boundsInWindow
            return tap((b.left + b.right) / 2, (b.top + b.bottom) / 2, root.view.rootView)
        }
        throw AssertionError("no node '$textOrTag' in ${texts()}")
    }

    /** replaces the text of the focused text field, else of the only one */
    fun type(text: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.singleOrNull() ?: throw AssertionError("${fields.size} text fields in ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** PNG of the activity window (real pixels only with -Drobolectric.graphicsMode=NATIVE) */
    fun shot(name: String): File {
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        return File(dir, "$name.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    companion object {
        /** for replies from other threads (network): real time passes, the main looper keeps running;
         *  [seen] tells on a timeout what was there */
        fun runLooperUntil(timeoutMs: Long = 10000, seen: () -> Any? = { null }, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                if (cond()) return
                if (System.currentTimeMillis() > end) throw AssertionError("timeout after $timeoutMs ms; ${seen()}")
            }
        }

        /** Starts [cls] with frames paused until the fake clock advances, so that endless animations
         *  (spinners, blinking) can't keep the main looper busy forever. */
        fun launch(cls: Class<out ComponentActivity> = MainActivity::class.java): UiDriver {
            ShadowChoreographer.setPaused(true)
            // the tablet is on Wi-Fi (Robolectric's default network is mobile data)
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
            // one Application per test: the cached factory would hand view models the first test's
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            return UiDriver(Robolectric.buildActivity(cls).setup().get()).also { it.idle() }
        }
    }
}
