/*
 * Runs one BLE scan at a time for devices whose advertised name starts with the prefix, publishing
 * them in results with the strongest signal first and exposing scanning as a flag. start stops any
 * earlier scan, clears results, registers a new callback and starts a daemon thread that ends the
 * scan after the timeout. stop clears the stored callback and asks the system scanner to stop. The
 * callback field marks the current scan, so a timer only ends the scan that created it.
 */
package nl.bradetec.miragedash.service

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-scoped, singleton BLE scanner. Discovered devices keyed by MAC; the
 * latest RSSI wins. Filtered to names starting with "VoltronMirageECU".
 */
object BleScanner {

    private const val TAG = "BleScanner"
    private const val NAME_PREFIX = "VoltronMirageECU"
    const val DEFAULT_TIMEOUT_MS = 12_000L

    data class Discovered(val mac: String, val name: String, val rssi: Int)

    private val _results = MutableStateFlow<List<Discovered>>(emptyList())
    val results: StateFlow<List<Discovered>> = _results

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning

    @Volatile private var callback: ScanCallback? = null
    @Volatile private var stopAt: Long = 0L

    @SuppressLint("MissingPermission")
    fun start(ctx: Context, timeoutMs: Long = DEFAULT_TIMEOUT_MS) {
        // With no adapter, a disabled adapter or no LE scanner, start returns without touching
        // results or scanning.
        val adapter = adapter(ctx) ?: run { Log.w(TAG, "no BluetoothAdapter"); return }
        if (!adapter.isEnabled) { Log.w(TAG, "adapter disabled"); return }
        val scanner = adapter.bluetoothLeScanner ?: return
        // Stopping before clearing results keeps an earlier scan's callback from adding entries to
        // the new list.
        stop(ctx)   // idempotent
        _results.value = emptyList()
        _scanning.value = true
        stopAt = System.currentTimeMillis() + timeoutMs

        val cb = object : ScanCallback() {
            @SuppressLint("MissingPermission")
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device
                // The device name is used first, and the advertised name is the fallback; devices
                // with neither are skipped.
                val name = dev.name ?: result.scanRecord?.deviceName ?: return
                if (!name.startsWith(NAME_PREFIX)) return
                val row = Discovered(dev.address, name, result.rssi)
                // A device seen again replaces its row by MAC, and the list is then re-sorted. For
                // example, [A -70, B -60] plus A at -50 becomes [A -50, B -60].
                val cur = _results.value.toMutableList()
                val idx = cur.indexOfFirst { it.mac == row.mac }
                if (idx >= 0) cur[idx] = row else cur.add(row)
                _results.value = cur.sortedByDescending { it.rssi }
            }
            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "scan failed: $errorCode")
                _scanning.value = false
            }
        }
        callback = cb
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            scanner.startScan(null, settings, cb)
        } catch (e: SecurityException) {
            Log.w(TAG, "no BLUETOOTH_SCAN permission: ${e.message}"); _scanning.value = false; return
        }
        // timer to auto-stop this scan only; a later start's scan keeps its own timer
        Thread({
            try { Thread.sleep(timeoutMs) } catch (_: InterruptedException) {}
            // Identity check: if a newer start or a stop has replaced the callback, this timer
            // does nothing.
            if (callback === cb) stop(ctx)
        }, "ble-scan-timer").apply { isDaemon = true }.start()
    }

    @SuppressLint("MissingPermission")
    fun stop(ctx: Context) {
        // With no active callback, stop only clears the flag, so repeated calls have no further
        // effect.
        val cb = callback ?: run { _scanning.value = false; return }
        callback = null
        try {
            adapter(ctx)?.bluetoothLeScanner?.stopScan(cb)
        } catch (_: SecurityException) {
        } catch (_: Exception) {}
        _scanning.value = false
    }

    private fun adapter(ctx: Context): BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
}
