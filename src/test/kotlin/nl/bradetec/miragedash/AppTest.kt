/*
 * Drives the whole app under Robolectric in a 960×600 dp landscape configuration, through a Host
 * that launches the activity, taps text, reads the screen and waits for conditions. Each test
 * starts from freshApp with all permissions granted and closes the host afterwards. Inputs come
 * from the UsbEcu stub, GPS fixes given through the host, and frames built by Frames.frame. Checks
 * read both the rendered text and the DashState flows.
 */
package nl.bradetec.miragedash

import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.stubs.Host
import nl.bradetec.miragedash.stubs.UsbEcu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

/** The app as a user starts it from the launcher: the dashboard and what is reached from it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land")
class AppTest {
    private val host = Host()

    @Before fun setUp() { freshApp(); host.grantAll() }
    @After fun tearDown() = host.close()

    @Test fun `the launcher opens the dashboard on the USB ECU's SOC, voltage and range`() {
        // Attached before launch, so the service's first openEcu finds the ECU instead of starting
        // mock data.
        UsbEcu.attach(host.app)
        host.launch()
        UsbEcu.feed(Frames.frame(soc = 60))
        // Frames are read off the main thread, so the test waits for the value to reach the
        // screen.
        host.until { "60%" in host.screen() }
        // The status text comes from EcuUsbService.open; the other values come from the frame.
        assertTrue(host.screen().containsAll(listOf("Connected to Voltron ECU (USB)", "69.8V", "22")))
    }

    @Test fun `a GPS fix moves the speed readout, and switching GPS off blanks it`() {
        host.launch()
        host.gpsFix(52.09, 5.12, 31f, 4f)
        assertTrue(host.screen().contains("31"))
        // Disabling the provider through the shadow reaches onProviderDisabled once the looper is
        // pumped.
        shadowOf(host.app.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        host.pump()
        assertEquals(false, DashState.speedValid.value)
        assertTrue("31" !in host.screen())
    }

    @Test fun `without a USB ECU the dashboard runs on mock data`() {
        host.launch()
        // With nothing attached, openEcu finds no device and the mock source feeds the dashboard.
        host.until { "MOCK data (no USB)" in host.screen() && "55%" in host.screen() }
    }

    @Test fun `the battery column opens the cells and back returns`() {
        host.launch()
        host.tap("TAP")
        assertTrue("C18" in host.screen())
        host.back()
        assertTrue("TAP" in host.screen())
    }

    @Test fun `reset trip zeroes the trip counter`() {
        host.launch()
        host.gpsFix(52.0900, 5.12, 36f, 4f)
        // Moves the main looper clock 10 s between the two fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // 0.0009 degrees of latitude is about 0.1 km, which shows as 0.10.
        host.gpsFix(52.0909, 5.12, 36f, 4f)
        assertTrue("0.10" in host.screen())
        host.tap("Reset trip")
        assertEquals(0f, DashState.tripKm.value)
        assertTrue("0.00" in host.screen())
    }

    @Test fun `each blinker edge beeps and speech comes at most every 4 s`() {
        UsbEcu.attach(host.app)
        host.launch()
        // Each frame is awaited, then 1 s is run, so the three values arrive within about 3 s,
        // inside one 4 s speech window.
        for (instruments in listOf(1, 0, 1)) {
            UsbEcu.feed(Frames.frame { put(168, instruments.toByte()) })
            host.until { DashState.ecu.value?.instruments == instruments }
            host.run(1_000)
        }
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf("turning left"), tts.spokenTextList)
    }

    @Test fun `the Votol switch puts the motor's speed, brake and bars on the dashboard, and off again`() {
        UsbEcu.attach(host.app)
        host.launch()
        // 2274 rpm through a diff of 8.0 on a 560 mm tyre is 30 km/h; status 2 is braking.
        val votol = Frames.frame { putShort(222, 2274).put(230, 0x21).put(231, 1) }
        // The first pass turns the switch on and the second turns it off. The same frame is fed
        // both times, so only the setting differs.
        for (on in listOf(true, false)) {
            host.tap("Settings")
            host.tap("Speed from the motor controller")
            host.tap("Back")
            UsbEcu.feed(votol)
            // The label follows the switch at once; the speed source only once the frame is in.
            host.until { (DashState.speedSource.value == DashState.SpeedSource.VOTOL) == on &&
                ("KM/H · VOTOL" in host.screen()) == on && ("KM/H" in host.screen()) != on }
            // Speed, BRAKE and MOTOR RPM all appear exactly when the switch is on.
            assertEquals(listOf(on, on, on), listOf("30", "BRAKE", "MOTOR RPM").map { it in host.screen() })
        }
    }
}
