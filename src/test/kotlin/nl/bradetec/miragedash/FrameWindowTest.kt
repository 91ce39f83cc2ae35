/*
 * Feeds a FrameWindow byte chunks directly, counts its frame callbacks and checks the SOC that
 * reaches DashState. freshApp resets state before each test.
 */
package nl.bradetec.miragedash

import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.service.FrameWindow
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The frame window that both links read through. */
@RunWith(RobolectricTestRunner::class)
class FrameWindowTest {
    private var frames = 0
    private val window = FrameWindow(RuntimeEnvironment.getApplication()) { frames++ }

    @Before fun setUp() = freshApp()

    @Test fun `junk before a frame is skipped`() {
        // The scan steps past the three leading bytes one at a time and finds the frame at offset
        // 3.
        window.ingestBytes(byteArrayOf(0x55, 0xAA.toByte(), 0x01) + Frames.frame(soc = 41))
        assertEquals(1, frames)
        assertEquals(41, DashState.ecu.value?.socPct)
    }

    @Test fun `a frame split across chunks is joined`() {
        val f = Frames.frame(soc = 42)
        // 100 bytes are short of a 300-byte span, so nothing is scanned and they stay in the
        // window.
        window.ingestBytes(f.copyOf(100))
        assertEquals(0, frames)
        // The remaining 200 bytes complete the frame at offset 0.
        window.ingestBytes(f.copyOfRange(100, 300))
        assertEquals(42, DashState.ecu.value?.socPct)
    }

    @Test fun `a frame with a bad checksum is skipped whole`() {
        // The last byte is bumped so the frame fails its check. Its 300 bytes are still consumed,
        // so the good frame starts at offset 300 and gives the only callback.
        val bad = Frames.frame(soc = 43).also { it[299] = (it[299] + 1).toByte() }
        window.ingestBytes(bad + Frames.frame(soc = 44))
        assertEquals(1, frames)
        assertEquals(44, DashState.ecu.value?.socPct)
    }
}
