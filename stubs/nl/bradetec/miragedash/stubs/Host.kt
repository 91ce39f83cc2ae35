package nl.bradetec.miragedash.stubs

// Host glue: Robolectric stands in for the phone (Android itself is not rebuilt). This does only
// the host's part that Robolectric leaves out: the clock's date, the launcher's start, the user's
// "Allow" on the permission questions, Bluetooth switched on, the speech engine ready, the
// services that the app asks Android to start created and started (and stopped), a battery widget
// on the home screen, GPS fixes, and reading or tapping the screen through its semantics as a
// finger would.

import android.Manifest
import android.app.Application
import android.app.Service
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import java.util.Locale
import nl.bradetec.miragedash.R
import nl.bradetec.miragedash.SplashActivity
import nl.bradetec.miragedash.widget.BatteryWidgetProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val ttsReady = mutableSetOf<TextToSpeech>()
    private var screen: ActivityController<SplashActivity>? = null
    val activity: SplashActivity get() = screen!!.get()

    // The phone's clock reads today's date, not Robolectric's start at 0.
    init { SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) }

    /** The phone as the user set it up: permissions allowed, speech ready, Bluetooth on. */
    fun grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    }

    /** A tap on the launcher icon. */
    fun launch(): SplashActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, SplashActivity::class.java)
        screen = Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        pump()
        return activity
    }

    /** The user leaves the app: the activity and every service end, as Android would end them. */
    fun close() {
        services.values.forEach { it.destroy() }
        services.clear()
        screen?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the main thread run what is due and does what Android would for the app's requests. */
    fun pump() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val stop = shadowOf(app).nextStoppedService ?: break
                services.remove(stop.component!!.className)?.destroy()
            }
            while (true) {
                val start = shadowOf(app).nextStartedService ?: break
                val name = start.component!!.className
                val running = services[name]
                if (running != null) { running.startCommand(0, 1); continue }
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name) as Class<out Service>
                services[name] = Robolectric.buildService(cls, start).create().startCommand(0, 1)
            }
            // A service that stopped itself is gone.
            services.entries.removeAll { (_, c) ->
                shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() }
            }
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
                if (ttsReady.add(tts)) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
        }
    }

    /** Lets [ms] pass on the phone's clock, in steps of [stepMs], with the app's threads running. */
    fun run(ms: Long, stepMs: Long = 250) {
        var left = ms
        while (left > 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            pump()
            left -= stepMs
        }
    }

    /** Lets the app run until [done] holds, for at most [timeoutMs] of real time. */
    fun until(timeoutMs: Long = 5_000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "the app did not get there: ${screen()}" }
            Thread.sleep(20)
            pump()
        }
        pump()
    }

    /** One fix from the phone's GPS. */
    fun gpsFix(lat: Double, lng: Double, speedKmh: Float, accuracyM: Float) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; speed = speedKmh / 3.6f; accuracy = accuracyM
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        pump()
    }

    /** A battery widget placed on the home screen; returns its id. */
    fun placeWidget(): Int = shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(BatteryWidgetProvider::class.java, R.layout.widget_battery)

    fun widgetView(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

    /** The texts a widget shows, in layout order. */
    fun widgetTexts(id: Int): List<String> = buildList {
        fun walk(v: View) {
            if (v is TextView) add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(widgetView(id))
    }

    private fun root(): SemanticsNode {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun nodes(n: SemanticsNode = root()): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun labels(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text and content description on the screen, in reading order. */
    fun screen(): List<String> = nodes().flatMap { labels(it) }

    /** The phone's back key. */
    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        pump()
    }

    /**
     * Taps the element that shows [label] (or, where it can't be clicked, the control that follows
     * it), or types [text] into the field that [label] names;
     * "Back" with no such element on screen is the phone's back key.
     */
    fun tap(label: String, text: String? = null) {
        val hit = nodes().firstOrNull { n -> labels(n).any { it == label } }
            ?: if (label == "Back" && text == null) return back()
            else error("nothing on screen shows \"$label\": ${screen()}")
        var n: SemanticsNode? = hit
        if (text == null) {
            while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
            // A label that can't be clicked names the control that follows it (a switch beside it).
            n = n ?: hit.parent!!.children.dropWhile { it.id != hit.id }.firstOrNull { SemanticsActions.OnClick in it.config }
            n!!.config[SemanticsActions.OnClick].action!!()
        } else {
            while (n != null && SemanticsActions.SetText !in n.config) n = n.parent
            n!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        }
        pump()
    }
}
