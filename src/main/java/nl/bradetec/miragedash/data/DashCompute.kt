/*
 * Turns a motor RPM into road speed using the diff ratio and tyre diameter. It also estimates
 * remaining and full-pack range from a sample's charge and nominal kWh, at one fixed km-per-kWh
 * figure.
 */
package nl.bradetec.miragedash.data

import kotlin.math.abs

object DashCompute {

    // Speed from motor RPM: wheel_rpm=|rpm|/diff, km/h = π·D·wheel_rpm·60 / 10⁶.
    fun votolSpeedKmh(rpm: Int, diffRatio: Float, tyreDiameterMm: Float): Float {
        if (diffRatio <= 0f) return 0f
        val wheelRpm = abs(rpm) / diffRatio
        // For example, 3000 rpm with a diff ratio of 5 and a 500 mm tyre gives 600 wheel rpm,
        // which works out to about 56.5 km/h.
        val kmh = Math.PI.toFloat() * tyreDiameterMm / 1_000_000f * wheelRpm * 60f
        return if (kmh < 1f) 0f else kmh    // below 1 km/h reads as standstill
    }

    fun remainingKm(s: EcuFrame.Sample): Int {
        if (!s.socValid || s.socPct <= 0) return 0
        val remainKwh = s.socPct / 100f * s.nominalKwh
        return (remainKwh * kmPerKwh(s)).toInt().coerceIn(0, 999)
    }

    fun maxRangeKm(s: EcuFrame.Sample): Int =
        (s.nominalKwh * kmPerKwh(s)).toInt().coerceAtLeast(1)

    // Hardcoded consumption baseline.
    private fun kmPerKwh(s: EcuFrame.Sample): Float = 14.29f

    // Range-bar maxima.
    const val RPM_BAR_MAX = 8000f
    const val AMPS_BAR_MAX = 200f
    const val SPEED_LIMIT_KMH = 45f
}
