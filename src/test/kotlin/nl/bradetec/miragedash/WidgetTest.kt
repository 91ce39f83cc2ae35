/*
 * Places the battery widget through Host, fills DashState with a frame and optionally a GPS fix,
 * and asks BatteryWidgetProvider to refresh all widgets. The tests then read the widget's texts,
 * colours and click behaviour. Each test starts from freshApp, so a widget with nothing ingested
 * shows dashes.
 */
package nl.bradetec.miragedash

import android.widget.TextView
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.stubs.Host
import nl.bradetec.miragedash.widget.BatteryWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen battery widget, placed as a launcher places it and refreshed as the links do. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val host = Host()
    /**
     * The widget id from placeWidget, set anew in each setUp.
     */
    private var id = 0

    @Before fun setUp() {
        freshApp()
        id = host.placeWidget()
    }

    private fun text(viewId: Int) = host.widgetView(id).findViewById<TextView>(viewId)!!

    private fun show(soc: Int, socValid: Boolean = true, kmh: Float? = null) {
        // Byte 170 is the SOC-valid flag, and 0 makes the frame's SOC invalid; the re-sealed frame
        // still parses.
        DashState.ingest(Frames.sample(soc) { put(170, if (socValid) 1 else 0) })
        kmh?.let { DashState.ingestGps(52.09, 5.12, it, 4f) }
        // The widget is read only after this refresh, so every assertion sees the state just
        // ingested.
        BatteryWidgetProvider.pokeAll(host.app)
    }

    @Test fun `a frame and a fix show as SOC, voltage, range and speed`() {
        show(60, kmh = 30f)
        // The 22 km range comes from the default frame at 60 %, the same value DashComputeTest
        // checks.
        assertEquals(listOf("60%", "69.8V", "22", " km", "30", " km/h"), host.widgetTexts(id))
    }

    @Test fun `a tap opens the app`() {
        host.widgetView(id).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
    }

    @Test fun `no data shows dashes and an invalid SOC hides SOC and range only`() {
        assertEquals(listOf("—%", "—V", "—", " km", "—", " km/h"), host.widgetTexts(id))
        show(60, socValid = false)
        assertEquals(listOf("—%", "69.8V", "—"), host.widgetTexts(id).take(3))
    }

    @Test fun `SOC colours red under 15, amber under 30, green above`() {
        val colours = listOf(14, 29, 30).map { soc -> show(soc); text(R.id.w_soc).currentTextColor }
        // 14, 29 and 30 fall into the three bands; the range text takes the SOC colour, checked on
        // the last, green one.
        assertEquals(listOf(0xFFFF4060, 0xFFFFD740, 0xFF51CF66).map { it.toInt() }, colours)
        assertEquals(colours.last(), text(R.id.w_range).currentTextColor)
    }

    @Test fun `speed above 45 km per h turns red`() {
        show(60, kmh = 46f)
        assertEquals(0xFFFF4060.toInt(), text(R.id.w_speed).currentTextColor)
    }
}
