package nl.bradetec.miragedash

import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.service.EcuTransport
import nl.bradetec.miragedash.stubs.Host
import nl.bradetec.miragedash.stubs.UsbEcu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The USB link, the default transport, to the USB ECU stand-in. */
@RunWith(RobolectricTestRunner::class)
class UsbLinkTest {
    private val host = Host()

    @Before fun setUp() {
        freshApp()
        host.grantAll()
        UsbEcu.attach(host.app)
        host.launch()
    }

    @After fun tearDown() = host.close()

    @Test fun `frames after junk and split across reads reach DashState, and commands reach the ECU`() {
        val second = Frames.frame { putInt(150, 70_000) }
        // Three junk bytes come before the first frame, and the second frame is cut at byte 120
        // and finished in the next read. This checks that leading bytes are skipped and that a
        // frame is joined across reads; 70 000 at offset 150 reads back as 70 V.
        UsbEcu.feed(byteArrayOf(0x13, 0x55, 0xAA.toByte()) + Frames.frame() + second.copyOf(120))
        UsbEcu.feed(second.copyOfRange(120, 300))
        host.until { DashState.ecu.value?.packVolts == 70f }
        EcuTransport.sendCommand("PING")
        assertEquals(listOf("PING\n"), UsbEcu.received)
    }

    @Test fun `detach clears the ECU data and drops commands, and a new attach opens it again`() {
        UsbEcu.feed(Frames.frame(soc = 60))
        host.until { DashState.ecu.value?.socPct == 60 }
        UsbEcu.detach(host.app)
        host.pump()
        assertEquals("MOCK data (no USB)", DashState.ecuStatus.value)
        // 55 is the mock data's SOC, not the 60 fed before the detach.
        assertEquals(55, DashState.ecu.value?.socPct)
        EcuTransport.sendCommand("PING")
        assertTrue(UsbEcu.received.isEmpty())
        UsbEcu.attach(host.app)
        host.pump()
        assertEquals("Connected to Voltron ECU (USB)", DashState.ecuStatus.value)
    }
}
