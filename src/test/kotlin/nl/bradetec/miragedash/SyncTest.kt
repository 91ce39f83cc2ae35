package nl.bradetec.miragedash

import android.os.Looper
import java.time.Duration
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.data.Prefs
import nl.bradetec.miragedash.service.EcuBleService
import nl.bradetec.miragedash.service.LifetimeKwhSync
import nl.bradetec.miragedash.service.OdometerSync
import nl.bradetec.miragedash.stubs.Host
import nl.bradetec.miragedash.stubs.UsbEcu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Odometer and lifetime-energy sync back to the ECU. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val host = Host()

    @Before fun setUp() {
        // freshApp must run first so that Prefs, DashState and the syncs' static push times, last
        // SOC and accumulated energy start from defaults rather than from a previous test.
        freshApp()
        host.grantAll()
    }

    @After fun tearDown() = host.close()

    /**
     * Advances the main looper's clock by the given seconds, running whatever is posted in that
     * span; the throttle and rate tests use it to let time pass between ticks.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    // ── Through the app: frames over USB, commands back to the USB ECU ──────────

    @Test fun `a 2 percent SOC drop sends its energy to the ECU`() {
        UsbEcu.attach(host.app)
        host.launch()
        UsbEcu.feed(Frames.frame(soc = 60))
        // Waits for the 60 % frame to be taken in, so it becomes the reference before the drop
        // arrives.
        host.until { DashState.ecu.value?.socPct == 60 }
        UsbEcu.feed(Frames.frame(soc = 58))
        // 2 % of 2.592 kWh is 0.05184, sent rounded to 0.052; waiting for a received line makes
        // the assertion see the command sent after the 58 % frame.
        host.until { UsbEcu.received.isNotEmpty() }
        // 2 % of 2.592 kWh
        assertEquals(listOf("META:SET lifetime_kwh_add=0.052\n"), UsbEcu.received)
    }

    @Test fun `a trip past 0,5 km sends the frame's odometer plus the trip`() {
        UsbEcu.attach(host.app)
        host.launch()
        host.gpsFix(52.0900, 5.12, 40f, 4f)
        for (second in listOf(10, 20, 30, 40, 50)) {
            // Each frame carries a different value at offset 208, so the wait below matches this
            // frame and not an earlier one.
            UsbEcu.feed(Frames.frame { putInt(208, second) })
            host.until { DashState.ecu.value?.lastSvcDt == second }
            // Ten seconds per frame, five frames: 50 s of driving at the 40 km/h fix.
            host.run(10_000, stepMs = 10_000)
        }
        host.gpsFix(52.0950, 5.12, 40f, 4f)
        UsbEcu.feed(Frames.frame())
        // 40 km/h for 50 s is 0.556 km, and 1247.3 + 0.556 = 1247.856, which is sent to two
        // decimals as 1247.86.
        host.until { UsbEcu.received.isNotEmpty() }
        // 1247.3 km + 40 km/h for 50 s
        assertEquals(listOf("META:SET total_km=1247.86\n"), UsbEcu.received)
    }

    // ── The rules, with commands read from the BLE writer's queue ────────────────

    private fun sent(): List<String> = generateSequence { EcuBleService.drainNext() }.toList()

    /**
     * With BLE as the transport, commands queue in EcuBleService for sent() to drain, without the
     * trailing newline the USB lines carry.
     */
    private fun bleQueue() = Prefs.setTransport(Prefs.Transport.BLE)

    /**
     * 60 to 59 is a 1-point drop, under the 2-point step, so nothing is sent; 58 five seconds
     * later then completes 2 points from the same 60 reference.
     */
    @Test fun `a drop under 2 percent stays pending against the same reference`() {
        bleQueue()
        LifetimeKwhSync.tick(Frames.sample(60))
        LifetimeKwhSync.tick(Frames.sample(59))
        assertEquals(emptyList<String>(), sent())
        pass(5)
        LifetimeKwhSync.tick(Frames.sample(58))
        assertEquals(listOf("META:SET lifetime_kwh_add=0.052"), sent())
    }

    /**
     * Five points in one second is not counted; the single 0.052 push shows that only the later
     * 2-point step, 55 to 53, was counted.
     */
    @Test fun `an implausibly fast drop is not counted`() {
        bleQueue()
        LifetimeKwhSync.tick(Frames.sample(60))
        pass(1)
        LifetimeKwhSync.tick(Frames.sample(55))
        pass(5)
        LifetimeKwhSync.tick(Frames.sample(53))
        assertEquals(listOf("META:SET lifetime_kwh_add=0.052"), sent())
    }

    /**
     * A 0 at byte 170 marks the SOC invalid; after it, 58 has no reference to drop from, so
     * nothing is sent.
     */
    @Test fun `an invalid sample clears the reference`() {
        bleQueue()
        LifetimeKwhSync.tick(Frames.sample(60))
        LifetimeKwhSync.tick(Frames.sample(60) { put(170, 0) })
        pass(5)
        LifetimeKwhSync.tick(Frames.sample(58))
        assertEquals(emptyList<String>(), sent())
    }

    /**
     * 60 to 58 is pushed at once; 58 to 56 five seconds later is held. Because sent() drains the
     * queue, the second assertion shows that the held 0.052 goes out on the first tick after 30 s.
     */
    @Test fun `energy is pushed at most every 30 s`() {
        bleQueue()
        for (soc in listOf(60, 58, 56)) { LifetimeKwhSync.tick(Frames.sample(soc)); pass(5) }
        assertEquals(listOf("META:SET lifetime_kwh_add=0.052"), sent())
        pass(30)
        LifetimeKwhSync.tick(Frames.sample(56))
        assertEquals(listOf("META:SET lifetime_kwh_add=0.052"), sent())
    }

    /**
     * The first tick is pushed at once, and the second tick, inside 30 s, adds nothing, as the
     * single drained line shows.
     */
    @Test fun `a short trip is pushed at most every 30 s`() {
        bleQueue()
        OdometerSync.tick(Frames.sample(), 0.1f)
        OdometerSync.tick(Frames.sample(), 0.2f)
        assertEquals(listOf("META:SET total_km=1247.40"), sent())
        pass(30)
        OdometerSync.tick(Frames.sample(), 0.2f)
        assertEquals(listOf("META:SET total_km=1247.40"), sent())
    }

    /**
     * 1247.3 + 0.6 gives 1247.90. After resetTrip the next tick comes only one second later, yet
     * it sends 1247.3 + 0.55 = 1247.85, so a reset is not held by the 30 s limit.
     */
    @Test fun `a trip reset moves the baseline back to zero`() {
        bleQueue()
        OdometerSync.tick(Frames.sample(), 0.6f)
        DashState.resetTrip()
        pass(1)
        OdometerSync.tick(Frames.sample(), 0.55f)
        assertEquals(listOf("META:SET total_km=1247.90", "META:SET total_km=1247.85"), sent())
    }
}
