package nl.bradetec.miragedash.stubs

// The start command (README): runs the app on Robolectric as the Android host, the way a user
// starts it from the launcher. Options, as -D system properties:
//   frames=FILE  hex, one 300-byte frame or any fragment per line: the USB ECU stand-in is
//                attached and the lines are streamed, one a second, over USB and over BLE
//   fixes=FILE   "lat, lng, speed km/h, accuracy m" per line: one GPS fix a second
//   taps=A,B,…   taps, in order, on the element showing that text or content description;
//                "Label=text" types text into the field that Label names
// After the start and after each tap it lets the app run two seconds, then prints the screen's
// texts, the widget's texts and the commands the ECU stand-ins received, and writes a PNG of the
// screen under target/screens/.

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val host = Host()
    private var frames: List<ByteArray> = emptyList()
    private var fixes: List<List<Double>> = emptyList()
    private var second = 0
    private var step = 0

    @Test
    fun start() {
        frames = System.getProperty("frames")?.let { path ->
            File(path).readLines().map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
                ByteArray(line.length / 2) { line.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            }
        } ?: emptyList()
        fixes = System.getProperty("fixes")?.let { path ->
            File(path).readLines().filter { it.isNotBlank() }.map { l -> l.split(",").map { it.trim().toDouble() } }
        } ?: emptyList()
        val taps = System.getProperty("taps")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

        host.grantAll()
        if (frames.isNotEmpty()) {
            UsbEcu.attach(host.app)
            BleEcu.install(host.app)
        }
        host.launch()
        val widget = host.placeWidget()
        live(widget, "start")
        for (tap in taps) {
            val (label, text) = tap.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
            host.tap(label, text)
            live(widget, tap)
        }
    }

    // Two seconds of the app's life: a frame-file line and a GPS fix each second, then a report.
    private fun live(widget: Int, after: String) {
        repeat(2) {
            if (frames.isNotEmpty()) frames[second % frames.size].let { UsbEcu.feed(it); BleEcu.feed(it) }
            fixes.getOrNull(second)?.let { f -> host.gpsFix(f[0], f[1], f[2].toFloat(), f[3].toFloat()) }
            second++
            host.run(1_000)
        }
        step++
        println("\n=== after $after")
        println("screen:  " + host.screen().joinToString(" | "))
        println("widget:  " + host.widgetTexts(widget).joinToString(" | "))
        println("ECU got: USB " + UsbEcu.received.map { it.trim() } + ", BLE " + BleEcu.received.map { it.trim() })
        val view = host.activity.window.decorView
        val png = File("target/screens/%02d-%s.png".format(step, after.replace(Regex("[^A-Za-z0-9]+"), "_")))
        try {
            png.parentFile.mkdirs()
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: $png")
        } catch (e: Throwable) {
            println("picture: not drawn here ($e)")
        }
    }
}
