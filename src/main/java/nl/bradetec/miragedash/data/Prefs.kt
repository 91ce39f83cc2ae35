/*
 * Keeps the app's settings in one private SharedPreferences file and mirrors each setting in a
 * StateFlow for collectors to observe. init must run first: it opens the file once and loads every
 * stored value into the flows. Until then isReady is false and every setter returns without doing
 * anything. Each setter updates its flow first and then queues the disk write with apply(), so
 * collectors see the new value before it is stored.
 */
package nl.bradetec.miragedash.data

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Single place for SharedPreferences usage. All read-only fields are exposed
 * as StateFlow so writes immediately propagate to collectors.
 */
object Prefs {
    private const val NAME = "miragedash"
    private const val K_TRACKING   = "tracking_enabled"
    private const val K_CAR_NAME   = "car_name"
    private const val K_TRANSPORT  = "transport_mode"
    private const val K_BLE_MAC    = "ble_bound_mac"
    private const val K_BLE_NAME   = "ble_bound_name"
    private const val K_VOTOL      = "votol_dongle"
    private const val K_DIFF_RATIO    = "diff_ratio"
    private const val K_TYRE_DIAM_MM  = "tyre_diameter_mm"

    /** Default values used until the user stores their own. */
    const val DEFAULT_DIFF_RATIO    = 8f
    const val DEFAULT_TYRE_DIAM_MM  = 560f

    enum class Transport { USB, BLE }

    /**
     * Stays null until init runs; each setter checks it and returns early while it is null.
     */
    private var sp: SharedPreferences? = null

    private val _tracking    = MutableStateFlow(false); val trackingEnabled: StateFlow<Boolean> = _tracking
    private val _carName     = MutableStateFlow("");    val carName: StateFlow<String> = _carName
    private val _transport   = MutableStateFlow(Transport.USB); val transport: StateFlow<Transport> = _transport
    private val _bleMac      = MutableStateFlow<String?>(null); val bleBoundMac: StateFlow<String?> = _bleMac
    private val _bleName     = MutableStateFlow<String?>(null); val bleBoundName: StateFlow<String?> = _bleName
    private val _votol       = MutableStateFlow(false); val votolDongle: StateFlow<Boolean> = _votol
    private val _diffRatio   = MutableStateFlow(DEFAULT_DIFF_RATIO);   val diffRatio: StateFlow<Float> = _diffRatio
    private val _tyreDiamMm  = MutableStateFlow(DEFAULT_TYRE_DIAM_MM); val tyreDiameterMm: StateFlow<Float> = _tyreDiamMm

    @Synchronized
    fun init(ctx: Context) {
        // Later calls return here, so the first context's file is kept and the flows are not
        // reloaded from disk.
        if (sp != null) return
        sp = ctx.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        _tracking.value = sp!!.getBoolean(K_TRACKING, false)
        _carName.value  = sp!!.getString(K_CAR_NAME, "") ?: ""
        // A stored name that matches no Transport constant makes valueOf throw, and runCatching
        // maps that to USB; for example, "WIFI" yields USB.
        _transport.value = runCatching { Transport.valueOf(sp!!.getString(K_TRANSPORT, Transport.USB.name) ?: Transport.USB.name) }
            .getOrDefault(Transport.USB)
        _bleMac.value  = sp!!.getString(K_BLE_MAC,  null)
        _bleName.value = sp!!.getString(K_BLE_NAME, null)
        _votol.value   = sp!!.getBoolean(K_VOTOL, false)
        _diffRatio.value  = sp!!.getFloat(K_DIFF_RATIO,   DEFAULT_DIFF_RATIO)
        _tyreDiamMm.value = sp!!.getFloat(K_TYRE_DIAM_MM, DEFAULT_TYRE_DIAM_MM)
    }

    /**
     * Callers can check this before relying on the flows, which hold only defaults until init has
     * loaded the file.
     */
    val isReady get() = sp != null

    fun setTracking(on: Boolean) {
        val p = sp ?: return
        _tracking.value = on
        p.edit().putBoolean(K_TRACKING, on).apply()
    }

    fun setCarName(name: String) {
        val p = sp ?: return
        _carName.value = name
        p.edit().putString(K_CAR_NAME, name).apply()
    }

    fun setTransport(t: Transport) {
        val p = sp ?: return
        // Setting the transport it already has changes nothing and skips the write.
        if (_transport.value == t) return
        _transport.value = t
        p.edit().putString(K_TRANSPORT, t.name).apply()
    }

    fun setBleBinding(mac: String?, name: String?) {
        val p = sp ?: return
        _bleMac.value  = mac
        _bleName.value = name
        // Both values are written in one edit. A null argument makes SharedPreferences remove that
        // key, so the next init reads null for it again.
        p.edit().putString(K_BLE_MAC, mac).putString(K_BLE_NAME, name).apply()
    }

    fun setVotolDongle(on: Boolean) {
        val p = sp ?: return
        _votol.value = on
        p.edit().putBoolean(K_VOTOL, on).apply()
    }

    fun setDiffRatio(ratio: Float) {
        val p = sp ?: return
        // A zero or negative ratio is ignored, and the flow and stored value keep their previous
        // ratio.
        if (ratio <= 0f) return
        _diffRatio.value = ratio
        p.edit().putFloat(K_DIFF_RATIO, ratio).apply()
    }

    fun setTyreDiameterMm(mm: Float) {
        val p = sp ?: return
        // A zero or negative diameter is ignored in the same way, leaving the previous value in
        // place.
        if (mm <= 0f) return
        _tyreDiamMm.value = mm
        p.edit().putFloat(K_TYRE_DIAM_MM, mm).apply()
    }
}
