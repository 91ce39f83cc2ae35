package nl.bradetec.miragedash.ui

import nl.bradetec.miragedash.Frames
import nl.bradetec.miragedash.putShort
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.freshApp
import nl.bradetec.miragedash.stubs.Host
import nl.bradetec.miragedash.stubs.UsbEcu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The banner of the cell screen: a fault for the owner, or a full pack. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land")
class CellsScreenTest {
    private val host = Host()
    private val banners = listOf("!", "⚡")

    @Before fun setUp() {
        freshApp()
        UsbEcu.attach(host.app)
        host.launch()
        host.tap("TAP")
    }

    @After fun tearDown() = host.close()

    // The banner's line, or null for none.
    private fun banner(edit: java.nio.ByteBuffer.() -> Unit): String? {
        DashState.ingest(Frames.sample(edit = edit))
        host.pump()
        val screen = host.screen()
        // The marker and its text are separate screen entries, so the entry after the marker is
        // the banner's line.
        return screen.indexOfFirst { it in banners }.takeIf { it >= 0 }?.let { screen[it + 1] }
    }

    @Test fun `no data shows no banner, a dead module outranks dead cells`() {
        assertEquals(null, host.screen().firstOrNull { it in banners })
        assertEquals("A battery module is not reporting — do not drive, call Kestrel",
            banner { for (c in 6 until 12) putShort(6 + c * 2, 0); putShort(6, 400); put(178, 8) })
        // Two cells set low still outrank the overtemp bit.
        assertEquals("2 cells not reporting — call Kestrel", banner { putShort(6, 400); putShort(8, 300); put(178, 8) })
        assertEquals("1 cell not reporting — call Kestrel", banner { putShort(6, 400) })
        assertEquals(null, banner { putShort(6, 0) })
    }

    @Test fun `each hard fault has its owner's line, the weightiest first`() {
        // Each pair joins a heavier and a lighter bit: 16+8 is module offline over overtemp, 8+2
        // is overtemp over cell UV, and 2+32 is UV over stale; 32 and 64 then stand alone.
        val lines = listOf(16 + 8, 8 + 2, 2 + 32, 32, 64).map { trips -> banner { put(178, trips.toByte()) } }
        assertEquals(listOf(
            "A battery module is not reporting — do not drive, call Kestrel",
            "Battery too hot — let it cool before charging",
            "Battery very low — charge now",
            "No battery data — call Kestrel",
            "Battery protection active — call Kestrel"), lines)
    }

    @Test fun `a full pack is good news, and a fault outranks it`() {
        // Bits 1 and 4, CELL OV and IMBALANCE, read as a full pack, while adding bit 8 instead
        // shows the overtemp line.
        assertEquals("Battery is full — ride free", banner { put(178, (1 + 4).toByte()) })
        assertEquals("Battery too hot — let it cool before charging", banner { put(178, (1 + 8).toByte()) })
    }
}
