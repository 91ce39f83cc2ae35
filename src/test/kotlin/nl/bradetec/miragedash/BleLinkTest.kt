/*
 * Exercises settings and the BLE link against the BleEcu stub, which is installed before launch.
 * The tests cover scanning and binding from the settings screen, frames in and commands out, the
 * scanner's timeout handling, the number fields' parsing, and reconnection after a drop. Each test
 * starts from a fresh app with permissions granted and the activity launched.
 */
package nl.bradetec.miragedash

import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.data.Prefs
import nl.bradetec.miragedash.service.BleScanner
import nl.bradetec.miragedash.service.EcuTransport
import nl.bradetec.miragedash.stubs.BleEcu
import nl.bradetec.miragedash.stubs.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings and the BLE link to the BLE ECU stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land")
class BleLinkTest {
    private val host = Host()

    @Before fun setUp() {
        freshApp()
        host.grantAll()
        // Installed before launch so the scanner and the link see the stub from the first start.
        BleEcu.install(host.app)
        host.launch()
    }

    @After fun tearDown() = host.close()

    @Test fun `settings scan and bind the ECU, and on BLE its frames arrive and commands reach it`() {
        host.tap("Settings")
        // Scan, tap the found device to bind it, then pick the BLE chip, which makes the activity
        // start the BLE service.
        host.tap("Scan")
        host.tap(BleEcu.NAME)
        host.tap("BLE")
        assertEquals(BleEcu.MAC, Prefs.bleBoundMac.value)
        host.until { BleEcu.subscribed }
        BleEcu.feed(Frames.frame(soc = 57))
        host.until { DashState.ecu.value?.socPct == 57 }
        // The check expects the line followed by a newline at the stub.
        EcuTransport.sendCommand("PING")
        host.until { "PING\n" in BleEcu.received }
        host.tap("Back")
        assertTrue("Connected to Voltron ECU (BLE)" in host.screen())
    }

    @Test fun `a scan started again is not stopped by the earlier scan's timeout`() {
        BleScanner.start(host.app, timeoutMs = 300)
        // The first scan's 300 ms timeout passes during the 600 ms sleep; scanning still true
        // shows it did not end the newer scan.
        BleScanner.start(host.app, timeoutMs = 60_000)
        Thread.sleep(600)
        assertTrue(BleScanner.scanning.value)
        BleScanner.stop(host.app)
    }

    @Test fun `the wheel geometry keeps only entries that read as numbers`() {
        host.tap("Settings")
        // 9,5x does not parse, so the diff ratio keeps its default; 610 parses and is stored.
        host.tap("Diff ratio", "9,5x")
        host.tap("Tyre diameter (mm)", "610")
        assertEquals(Prefs.DEFAULT_DIFF_RATIO, Prefs.diffRatio.value)
        assertEquals(610f, Prefs.tyreDiameterMm.value)
        assertTrue("saved: 610.0" in host.screen())
    }

    @Test fun `a dropped link clears the data and connects again`() {
        Prefs.setBleBinding(BleEcu.MAC, BleEcu.NAME)
        Prefs.setTransport(Prefs.Transport.BLE)
        host.until { BleEcu.subscribed }
        BleEcu.feed(Frames.frame())
        host.until { DashState.ecu.value != null }
        BleEcu.disconnect()
        // Checked without waiting: the ECU data is already cleared when disconnect returns.
        assertNull(DashState.ecu.value)
        // A second connection counts the reconnect.
        host.until { BleEcu.connections == 2 && BleEcu.subscribed }
        // The drop woke the supervisor; its later sleeps must wait again, not return at once.
        host.run(500)
        assertTrue(Thread.getAllStackTraces().keys.filter { it.name == "ecu-ble-supervisor" }
            .all { it.state == Thread.State.TIMED_WAITING })
    }
}
