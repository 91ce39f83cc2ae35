/*
 * Runs the ECU link and GPS from one activity and shows either the dashboard or the settings
 * screen. On create it initialises Prefs, asks for the Bluetooth, location and notification
 * permissions, and collects Prefs.transport. Each transport value it receives starts the matching
 * foreground service and stops the other. GPS fixes go from a LocationListener into DashState. The
 * listener is registered again when the permission answer comes back, and it is removed on
 * destroy.
 */
package nl.bradetec.miragedash

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.data.Prefs
import nl.bradetec.miragedash.service.EcuBleService
import nl.bradetec.miragedash.service.EcuUsbService
import nl.bradetec.miragedash.ui.DashboardScreen
import nl.bradetec.miragedash.ui.SettingsScreen
import nl.bradetec.miragedash.ui.theme.MirageTheme

/**
 * The app's one activity: the launcher entry, the widget's tap target and the USB ECU's attach
 * target. It keeps the ECU link of the chosen transport running, feeds GPS fixes to [DashState]
 * and shows the dashboard, or the settings screen that its gear button opens.
 */
class SplashActivity : ComponentActivity() {

    /**
     * The callback runs once the user answers, whatever was granted. startGps registers only when
     * fine location is held, so GPS refused at onCreate can still begin here.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) {
        // A link that lacked its permission (BLE stops itself without it) starts again.
        startEcuService(Prefs.transport.value)
        startGps()
    }

    private val gpsListener = object : LocationListener {
        override fun onLocationChanged(fix: Location) {
            // Location.speed is in metres per second, so multiplying by 3.6 gives km/h: 10 m/s
            // becomes 36 km/h. Accuracy is passed only when the fix carries one; otherwise it is
            // null.
            DashState.ingestGps(fix.latitude, fix.longitude, fix.speed * 3.6f,
                if (fix.hasAccuracy()) fix.accuracy else null)
        }
        // Switching the GPS provider off tells DashState that GPS is lost, which blanks the speed
        // readout.
        override fun onProviderDisabled(provider: String) = DashState.gpsLost()
        override fun onProviderEnabled(provider: String) {}
        @Deprecated("Called before Android 10 only")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    private val locations get() = getSystemService(LOCATION_SERVICE) as LocationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        // The request is asynchronous, so the lines after it run before any answer. The transport
        // collector launched next receives the current value at once, because StateFlow collection
        // starts with the present value.
        permissions.launch(arrayOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS))
        // The link follows the transport setting: the one runs, the other is stopped.
        lifecycleScope.launch { Prefs.transport.collect(::startEcuService) }
        // Registers only if the permission is already held; on a first run it returns early, and
        // the permission callback starts GPS instead.
        startGps()
        setContent {
            MirageTheme {
                // rememberSaveable keeps the chosen screen across rotation and activity
                // recreation.
                var settingsOpen by rememberSaveable { mutableStateOf(false) }
                if (settingsOpen) SettingsScreen(onClose = { settingsOpen = false })
                else DashboardScreen(onOpenSettings = { settingsOpen = true })
            }
        }
    }

    override fun onDestroy() {
        // The listener is an inner object of this activity, so removing it here stops updates from
        // reaching a destroyed activity.
        locations.removeUpdates(gpsListener)
        super.onDestroy()
    }

    private fun startEcuService(transport: Prefs.Transport) {
        // Each transport maps to a pair of service classes, the one to start and the one to stop.
        // For example, BLE starts EcuBleService and stops EcuUsbService.
        val (start, stop) = when (transport) {
            Prefs.Transport.USB -> EcuUsbService::class.java to EcuBleService::class.java
            Prefs.Transport.BLE -> EcuBleService::class.java to EcuUsbService::class.java
        }
        // Starting a service that is already running only delivers onStartCommand again, so
        // re-emitting the same transport does not reopen a link.
        stopService(Intent(this, stop))
        ContextCompat.startForegroundService(this, Intent(this, start))
    }

    @SuppressLint("MissingPermission")
    private fun startGps() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return
        // The listener is registered from both onCreate and the permission callback; removing it
        // first leaves a single registration.
        locations.removeUpdates(gpsListener)
        // Asks for GPS fixes about every 1000 ms with no minimum distance. They arrive on the main
        // thread, the caller's looper.
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, gpsListener)
    }
}
