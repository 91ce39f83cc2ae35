/*
 * Exercises DashState's speed and trip logic: GPS fixes through ingestGps, ECU frames with
 * optional Votol dongle fields through ingest, and loss of GPS through gpsLost. The fix helper
 * advances the main looper 36 s after each fix, so the next fix sees that gap, which at 36 km/h is
 * 0.36 km. Prefs.setVotolDongle decides whether dongle data may take over the speed.
 */
package nl.bradetec.miragedash.data

import android.os.Looper
import java.time.Duration
import nl.bradetec.miragedash.Frames
import nl.bradetec.miragedash.freshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Speed source and trip distance. */
@RunWith(RobolectricTestRunner::class)
class DashStateTest {

    @Before fun setUp() = freshApp()

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each call leaves 36 s on the clock before the next fix or assertion.
     */
    private fun fix(kmh: Float, accuracyM: Float? = 5f) {
        DashState.ingestGps(52.09, 5.12, kmh, accuracyM)
        pass(36)
    }

    /**
     * 5000 at offset 222 with the byte at 231 set to 1 forms a dongle sample: 5000 / 8 × π × 0.56
     * m × 60 = 65.97 km/h.
     */
    private val votol = Frames.sample { putShort(222, 5000); put(231, 1) }

    @Test fun `GPS speed under 3 km per h reads 0 while smoothing and distance take the raw speed`() {
        fix(10f)
        fix(10f)                        // smoothed 3, then 5.1: 36 s at 10 km/h count
        DashState.ingestGps(52.09, 5.12, 2.9f, 5f)
        // Below 3 km/h the displayed speed is 0, but speedValid stays true, so the fix is not
        // treated as missing.
        assertEquals(0f, DashState.speedKmh.value)
        assertTrue(DashState.speedValid.value)
        // smoothed 5.1 + (2.9 - 5.1) × 0.3 = 4.44, still over 4: 36 s at 2.9 km/h count too
        assertEquals(0.1f + 0.029f, DashState.tripKm.value, 0.0005f)
    }

    @Test fun `trip distance needs a previous fix, smoothed speed over 4 km per h and accuracy under 20 m`() {
        fix(36f)                         // first fix: no previous one
        assertEquals(0f, DashState.tripKm.value)
        // Exactly 20 m and an unknown accuracy both fail the under-20 m rule, so these fixes add
        // no distance.
        fix(36f, accuracyM = 20f)
        fix(36f, accuracyM = null)
        assertEquals(0f, DashState.tripKm.value)
        fix(36f)                         // 36 s at 36 km/h
        assertEquals(0.36f, DashState.tripKm.value, 0.001f)
        DashState.gpsLost()
        fix(36f)                         // the first fix after a loss only sets the time
        assertEquals(0.36f, DashState.tripKm.value, 0.001f)
        DashState.resetTrip()
        assertEquals(0f, DashState.tripKm.value)
    }

    @Test fun `the Votol dongle takes over the speed and falls back to GPS`() {
        Prefs.setVotolDongle(true)
        DashState.ingestGps(52.09, 5.12, 20f, 5f)
        // The dongle sample replaces the 20 km/h GPS speed.
        DashState.ingest(votol)
        assertEquals(DashState.SpeedSource.VOTOL, DashState.speedSource.value)
        assertEquals(65.97f, DashState.speedKmh.value, 0.01f)   // 5000 rpm, ratio 8, 560 mm
        DashState.ingestGps(52.09, 5.12, 30f, 5f)
        // While the dongle is the source, a newer GPS speed does not change the displayed speed.
        assertEquals(65.97f, DashState.speedKmh.value, 0.01f)
        DashState.ingest(Frames.sample())                        // no dongle data
        assertEquals(DashState.SpeedSource.GPS, DashState.speedSource.value)
        assertEquals(30f, DashState.speedKmh.value)
    }

    @Test fun `a frame that changes only the dongle's status is taken in`() {
        // The two frames differ only in the status half of byte 230, 0 and then 2, yet the second
        // is taken in.
        DashState.ingest(Frames.sample { put(230, 0x01) })
        DashState.ingest(Frames.sample { put(230, 0x21) })
        assertEquals(2, DashState.ecu.value?.votolStatus)
    }

    @Test fun `the dongle is ignored while it is switched off`() {
        // Prefs holds the dongle as off after freshApp, so the Votol frame leaves GPS as the
        // source and, with no fix, the speed invalid.
        DashState.ingest(votol)
        assertEquals(DashState.SpeedSource.GPS, DashState.speedSource.value)
        assertFalse(DashState.speedValid.value)
    }

    @Test fun `a gap between dongle samples counts 3 s at most`() {
        Prefs.setVotolDongle(true)
        DashState.ingest(votol)
        // Ten seconds pass, but only 3 s count: 65.97 × 3 / 3600 ≈ 0.055 km.
        pass(10)
        DashState.ingest(votol)
        assertEquals(65.97f * 3 / 3600, DashState.tripKm.value, 0.0005f)
    }

    @Test fun `losing GPS keeps the dongle's speed, and clears the GPS speed`() {
        Prefs.setVotolDongle(true)
        DashState.ingest(votol)
        // Losing GPS keeps a dongle speed valid. Once a frame without dongle data hands the speed
        // back to GPS, losing GPS leaves it at 0 and invalid.
        DashState.gpsLost()
        assertEquals(65.97f, DashState.speedKmh.value, 0.01f)
        assertTrue(DashState.speedValid.value)
        DashState.ingest(Frames.sample())
        DashState.ingestGps(52.09, 5.12, 30f, 5f)
        DashState.gpsLost()
        assertEquals(0f, DashState.speedKmh.value)
        assertFalse(DashState.speedValid.value)
    }
}
