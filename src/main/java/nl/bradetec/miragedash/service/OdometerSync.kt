package nl.bradetec.miragedash.service

import java.util.Locale

import nl.bradetec.miragedash.data.EcuFrame

/**
 * Odometer sync.
 *
 * Tracks the distance travelled on the local trip counter since the last
 * push and periodically sends an absolute odometer value back via
 * `META:SET total_km=<absolute>`, computed as the sample's totalKm plus the
 * trip distance since the last push.
 */
object OdometerSync {

    private const val PUSH_MIN_DELTA_KM = 0.5f    // don't spam; push when ≥ 500 m
    private const val PUSH_MIN_INTERVAL_MS = 30_000L
    private const val MIN_DELTA_KM = 0.05f         // ignore sub-50-m noise

    private var baselineTripKm = 0f
    private var lastPushMs = 0L

    /**
     * Called from the ingest pipeline with every new sample.
     *
     * @param sample  the latest EcuFrame.Sample (used for totalKm resolution)
     * @param tripKm  local trip counter
     */
    fun tick(sample: EcuFrame.Sample?, tripKm: Float) {
        if (sample == null) return
        // If tripKm falls below the baseline without onTripReset, delta is negative and nothing is
        // pushed until the trip counter passes the baseline again.
        val delta = tripKm - baselineTripKm
        if (delta < MIN_DELTA_KM) return    // car stationary or barely moving
        val now = System.currentTimeMillis()
        val elapsedSinceLast = now - lastPushMs
        // Pushes after 0.5 km, or after 30 s once at least 0.05 km has been covered.
        val shouldPush = delta >= PUSH_MIN_DELTA_KM || elapsedSinceLast >= PUSH_MIN_INTERVAL_MS
        if (!shouldPush) return

        // Absolute total = odometer reported in the sample + distance
        // travelled since the last push.
        val newTotal = sample.totalKm + delta
        // An out-of-range total sends nothing and leaves the baseline as it was, so the distance
        // stays pending.
        if (newTotal < 0f || newTotal > 999_999f) return  // sanity guard
        val payload = "META:SET total_km=%.2f".format(Locale.US, newTotal)
        EcuTransport.sendCommand(payload)
        // The baseline only advances on a successful push, so skipped ticks keep adding to the
        // next delta.
        baselineTripKm = tripKm
        lastPushMs = now
    }

    /** Resets the trip baseline to zero. */
    fun onTripReset() {
        baselineTripKm = 0f
    }
}
