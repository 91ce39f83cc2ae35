/*
 * Checks DashCompute's range and Votol speed formulas on edge inputs, with frames from
 * Frames.sample and no Robolectric runner.
 */
package nl.bradetec.miragedash.data

import nl.bradetec.miragedash.Frames
import org.junit.Assert.assertEquals
import org.junit.Test

class DashComputeTest {

    @Test fun `range is 0 with an invalid or zero SOC`() {
        assertEquals(22, DashCompute.remainingKm(Frames.sample(60)))
        assertEquals(0, DashCompute.remainingKm(Frames.sample(60) { put(170, 0) }))
        assertEquals(0, DashCompute.remainingKm(Frames.sample(0)))
    }

    @Test fun `max range is never below 1`() {
        assertEquals(37, DashCompute.maxRangeKm(Frames.sample()))
        assertEquals(1, DashCompute.maxRangeKm(Frames.sample { putShort(220, 0) }))
    }

    @Test fun `Votol speed reads standstill with a ratio at or below 0 and under 1 km per h`() {
        // 5000 rpm over ratio 10 is 500 wheel rpm, times π × 0.5 m × 60, giving 47.12 km/h even
        // from a negative rpm. 100 rpm gives 0.94 km/h, under 1, so it reads 0.
        assertEquals(47.12f, DashCompute.votolSpeedKmh(-5000, 10f, 500f), 0.01f)
        assertEquals(0f, DashCompute.votolSpeedKmh(5000, 0f, 500f))
        assertEquals(0f, DashCompute.votolSpeedKmh(5000, -2f, 500f))
        assertEquals(0f, DashCompute.votolSpeedKmh(100, 10f, 500f))
    }
}
