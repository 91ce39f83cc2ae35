/*
 * Keeps the live dash readings in StateFlows and decides which source drives the shown speed. ECU
 * samples come in through ingest, which stores each one and stamps its arrival time. It then runs
 * the Votol speed path and passes the sample to the odometer and lifetime-energy syncs. GPS fixes
 * come in through ingestGps. While the source is VOTOL, dongle speed fills speedKmh and adds to
 * tripKm, and GPS fixes only update position; otherwise GPS speed does both. votolLost and gpsLost
 * clear the timestamps used for distance, so the first sample after a gap adds no distance.
 */
package nl.bradetec.miragedash.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import nl.bradetec.miragedash.service.LifetimeKwhSync
import nl.bradetec.miragedash.service.OdometerSync

/**
 * Process-lifetime singleton holding all live dash data, exposed
 * through StateFlows.
 */
object DashState {

    // ── ECU ────────────────────────────────────────────────────────────
    private val _ecu = MutableStateFlow<EcuFrame.Sample?>(null)
    val ecu: StateFlow<EcuFrame.Sample?> = _ecu

    private val _ecuAgeMsAt = MutableStateFlow(0L)
    /**
     * Wall-clock millis at which the latest sample was ingested.
     */
    val ecuAgeMsAt: StateFlow<Long> = _ecuAgeMsAt

    /** human-readable status banner, e.g. "Waiting for Voltron Mirage ECU…" */
    private val _ecuStatus = MutableStateFlow("Waiting for Voltron Mirage ECU…")
    val ecuStatus: StateFlow<String> = _ecuStatus

    fun ingest(sample: EcuFrame.Sample) {
        _ecu.value = sample
        _ecuAgeMsAt.value = System.currentTimeMillis()
        ingestVotol(sample)
        // Runs after ingestVotol, so the trip value passed on already includes this sample's
        // dongle distance.
        OdometerSync.tick(sample, _tripKm.value)
        LifetimeKwhSync.tick(sample)
    }

    fun clearEcu(reason: String) {
        _ecu.value = null
        _ecuStatus.value = reason
        votolLost()
    }

    fun setEcuStatus(msg: String) { _ecuStatus.value = msg }

    // ── Speed source ───────────────────────────────────────────────────
    /** GPS = phone location fix (also the fallback); VOTOL = Votol dongle + tyre geometry. */
    enum class SpeedSource { GPS, VOTOL }

    private val _speedKmh = MutableStateFlow(0f)
    val speedKmh: StateFlow<Float> = _speedKmh

    private val _speedValid = MutableStateFlow(false)
    val speedValid: StateFlow<Boolean> = _speedValid

    private val _speedSource = MutableStateFlow(SpeedSource.GPS)
    val speedSource: StateFlow<SpeedSource> = _speedSource
    private fun votolActive() = _speedSource.value == SpeedSource.VOTOL

    // ── GPS (raw phone fix) ────────────────────────────────────────────
    private val _gpsSpeedKmh = MutableStateFlow(0f)
    val gpsSpeedKmh: StateFlow<Float> = _gpsSpeedKmh

    private val _gpsAccuracyM = MutableStateFlow<Float?>(null)
    val gpsAccuracyM: StateFlow<Float?> = _gpsAccuracyM

    private val _gpsHasFix = MutableStateFlow(false)
    val gpsHasFix: StateFlow<Boolean> = _gpsHasFix

    private val _lat = MutableStateFlow<Double?>(null)
    val lat: StateFlow<Double?> = _lat

    private val _lng = MutableStateFlow<Double?>(null)
    val lng: StateFlow<Double?> = _lng

    /** accumulated trip distance since last reset (km) */
    private val _tripKm = MutableStateFlow(0f)
    val tripKm: StateFlow<Float> = _tripKm

    @Volatile private var lastFixMs = 0L
    @Volatile private var smoothedSpeed = 0f
    private val stillThreshold = 4f // km/h

    fun ingestGps(lat: Double, lng: Double, speedKmh: Float, accuracyM: Float?) {
        _lat.value = lat
        _lng.value = lng
        _gpsAccuracyM.value = accuracyM
        _gpsHasFix.value = true
        // Speeds under 3 km/h show as 0, while the smoothing below still uses the raw speed.
        _gpsSpeedKmh.value = if (speedKmh < 3f) 0f else speedKmh
        // Exponential smoothing with factor 0.3. From 0, a steady 10 km/h gives 3, then 5.1, then
        // 6.57.
        smoothedSpeed += (speedKmh - smoothedSpeed) * 0.3f

        val now = System.currentTimeMillis()
        if (votolActive()) { // dongle speed is the readout; we still track GPS position
            lastFixMs = now
            return
        }
        _speedKmh.value = _gpsSpeedKmh.value
        _speedValid.value = true
        val accOk = accuracyM != null && accuracyM < 20f
        // Distance is added only when there was an earlier fix, the smoothed speed is above 4 km/h
        // and the accuracy is under 20 m. For example, 36 km/h over 1000 ms adds 0.01 km.
        if (lastFixMs != 0L && smoothedSpeed > stillThreshold && accOk) {
            val dtH = (now - lastFixMs) / 3_600_000f
            _tripKm.value = _tripKm.value + speedKmh * dtH
        }
        lastFixMs = now
    }

    fun gpsLost() {
        _gpsHasFix.value = false
        _gpsSpeedKmh.value = 0f
        _lat.value = null
        _lng.value = null
        smoothedSpeed = 0f
        lastFixMs = 0L
        if (!votolActive()) {
            _speedKmh.value = 0f
            _speedValid.value = false
        }
    }

    // ── Votol dongle path ──────────────────────────────────────────────
    @Volatile private var lastVotolMs = 0L

    private fun ingestVotol(s: EcuFrame.Sample) {
        // Falls back to GPS when prefs are not loaded, the dongle option is off, or the sample has
        // no valid Votol reading.
        if (!Prefs.isReady || !Prefs.votolDongle.value || !s.votolValid) {
            votolLost(); return
        }
        val kmh = DashCompute.votolSpeedKmh(
            s.votolRpm, Prefs.diffRatio.value, Prefs.tyreDiameterMm.value)
        _speedSource.value = SpeedSource.VOTOL
        _speedKmh.value = kmh
        _speedValid.value = true
        val now = System.currentTimeMillis()
        if (lastVotolMs != 0L) {
            // A 10 s gap counts as 3000 ms, so at 60 km/h it adds 0.05 km instead of about 0.167
            // km.
            val dtMs = (now - lastVotolMs).coerceAtMost(3_000L)  // clamp long gaps between samples
            _tripKm.value = _tripKm.value + (dtMs * kmh / 3_600_000f)
        }
        lastVotolMs = now
    }

    private fun votolLost() {
        lastVotolMs = 0L
        // Returns early when GPS already drives speed, leaving speedKmh and speedValid as
        // ingestGps and gpsLost set them.
        if (!votolActive()) return
        _speedSource.value = SpeedSource.GPS
        _speedKmh.value = _gpsSpeedKmh.value
        _speedValid.value = _gpsHasFix.value
    }

    fun resetTrip() {
        _tripKm.value = 0f
        OdometerSync.onTripReset()
    }
}
