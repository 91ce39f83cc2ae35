package nl.bradetec.miragedash.service

import java.util.Locale

import nl.bradetec.miragedash.data.EcuFrame

/**
 * Accumulates a lifetime kWh counter from SOC drops.
 *
 * - Only drops of at least [MIN_SOC_DROP] % are counted; smaller drops stay
 *   pending against the same reference SOC.
 * - Drops faster than [MAX_SOC_DROP_PER_SEC] are rejected as artefacts.
 * - The accumulated energy is pushed as an increment via
 *   `META:SET lifetime_kwh_add=...`, so the total only ever goes up.
 */
object LifetimeKwhSync {

    private const val MIN_SOC_DROP = 2              // ignore 1 % noise
    private const val MAX_SOC_DROP_PER_SEC = 1.0f    // 60 %/min upper bound
    private const val PUSH_INTERVAL_MS = 30_000L
    private const val PUSH_MIN_KWH = 0.05f           // ≥ 50 Wh accumulated

    private var lastSoc = -1
    private var lastSocMs = 0L
    private var accumulatedKwh = 0f
    private var lastPushMs = 0L

    /** Call from the ingest pipeline with each new sample. */
    fun tick(sample: EcuFrame.Sample?) {
        // Any invalid, missing or zero-SOC sample clears the reference, so the next valid sample
        // starts fresh and no drop is counted across the gap.
        if (sample == null || !sample.socValid || sample.socPct <= 0) {
            lastSoc = -1
            return
        }
        val now = System.currentTimeMillis()
        val curSoc = sample.socPct

        if (lastSoc >= 0 && curSoc < lastSoc) {
            val dSoc = lastSoc - curSoc
            // Keep the reference SOC until the drop is large enough to count
            if (dSoc < MIN_SOC_DROP) return
            // Elapsed time is floored at 1 ms so the rate bound never sees zero seconds.
            val elapsedSec = (now - lastSocMs).coerceAtLeast(1L) / 1000f
            // Floored at MIN_SOC_DROP, so a 2 % drop is always accepted even when it arrives
            // within a second.
            val maxDrop = (MAX_SOC_DROP_PER_SEC * elapsedSec).coerceAtLeast(MIN_SOC_DROP.toFloat())
            if (dSoc <= maxDrop) {
                // For example, 75 kWh nominal and a 2 % drop add 1.5 kWh.
                accumulatedKwh += (sample.nominalKwh * dSoc) / 100f
            }
            // else: implausible rate, drop sample
        }
        // Charging and rejected drops also move the reference, so that SOC change is discarded,
        // not retried.
        lastSoc = curSoc
        lastSocMs = now

        if (accumulatedKwh >= PUSH_MIN_KWH && now - lastPushMs >= PUSH_INTERVAL_MS) {
            // Sent as an increment, not an absolute value.
            val payload = "META:SET lifetime_kwh_add=%.3f".format(Locale.US, accumulatedKwh)
            EcuTransport.sendCommand(payload)
            // Cleared after sending because the payload is an increment; keeping it would count
            // the energy twice.
            accumulatedKwh = 0f
            lastPushMs = now
        }
    }
}
