/*
 * Keeps a foreground service holding a BLE GATT link to one bound device, feeding notification
 * bytes into a frame window and sending queued text commands back. Two daemon threads start once
 * per service life. The supervisor connects, checks for stale data and retries with doubling
 * backoff, while the writer drains the shared command queue every 50 ms. The GATT callback takes
 * each connection through the MTU request, service discovery and the CCCD write that enables
 * notifications. On disconnect it clears the shared handles and interrupts the supervisor. The
 * gatt and writeChar handles are swapped under gattLock, and an adapter-state receiver closes the
 * link when the radio goes off and wakes the supervisor when it returns.
 */
package nl.bradetec.miragedash.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.data.Prefs
import nl.bradetec.miragedash.widget.BatteryWidgetProvider

/**
 * Binding is not offered, since onBind returns null, so the service runs only through start
 * requests.
 */
class EcuBleService : Service() {

    /**
     * The command queue lives in the companion so callers can enqueue without a service reference;
     * commands queued while no writer runs wait there until one drains them or onDestroy clears
     * them.
     */
    companion object {
        private const val TAG = "MirageEcuBle"
        private const val CHANNEL_ID = "miragedash_ecu_ble"
        private const val NOTIF_ID = 43

        /**
         * After discovery the callback subscribes to NOTIFY_UUID for incoming data and keeps
         * WRITE_UUID as the target for commands.
         */
        val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val NOTIFY_UUID: UUID  = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID   = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
        /**
         * Writing ENABLE_NOTIFICATION_VALUE to this descriptor is what makes the peer actually
         * send notifications.
         */
        private val CCCD_UUID  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Requested right after connecting; onMtuChanged starts service discovery whatever mtu or
         * status comes back.
         */
        private const val REQUESTED_MTU = 247
        /**
         * Checked only on the supervisor's 1 to 3 s ticks, so a silent link is noticed between 15
         * and roughly 18 s after its last data.
         */
        private const val STALE_DATA_MS = 15_000L
        /**
         * Failed connects wait 3, 6, 12, 24, 30, 30 s and so on; the delay returns to 3 s on
         * connect, when no device is bound, or when the adapter turns on.
         */
        private const val BACKOFF_MIN_MS = 3_000L
        private const val BACKOFF_MAX_MS = 30_000L

        /** FIFO of commands for the writer loop, which sends them once a
         *  write characteristic and GATT are available. */
        private val pendingCommands = ConcurrentLinkedQueue<String>()
        /**
         * Lock-free and unbounded, so callers on any thread never block and nothing is dropped
         * here.
         */
        internal fun enqueue(line: String) { pendingCommands.add(line) }
        /**
         * Returns null when the queue is empty, which the writer loop treats as nothing to send.
         */
        internal fun drainNext(): String? = pendingCommands.poll()
    }

    /**
     * onStartCommand sets it once so repeated starts spawn no extra threads; clearing it in
     * onDestroy ends both loops and silences updateStatus.
     */
    private val running = AtomicBoolean(false)
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Set after service discovery and cleared together with gatt; while it is null the writer
     * drops the commands it drains.
     */
    @Volatile private var writeChar: BluetoothGattCharacteristic? = null
    private var supervisor: Thread? = null
    private var writer: Thread? = null

    /**
     * Zero means the stale check is disarmed; it is set on connect and by the frame window
     * callback.
     */
    @Volatile private var lastDataMs: Long = 0L
    /**
     * Whatever value the frame window passes to this callback becomes lastDataMs, which the
     * supervisor compares with the wall clock.
     */
    private val frames = FrameWindow(this) { lastDataMs = it }

    /**
     * Used only for FAILED connects; the OK and ADAPTER_OFF paths sleep fixed times.
     */
    private var backoffMs: Long = BACKOFF_MIN_MS

    // +==============================================================+
    // | Lifecycle                                                    |
    // +==============================================================+

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel is created first because every notification built later refers to CHANNEL_ID.
     */
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "ECU link (BLE)",
                NotificationManager.IMPORTANCE_LOW)
        )
        // Even without permission the service posts a foreground notice explaining why before
        // stopping itself; failures of that call are ignored.
        if (!hasBluetoothConnect()) {
            Log.w(TAG, "no BLUETOOTH_CONNECT — bailing out cleanly")
            try { startForeground(NOTIF_ID, buildNotification("Bluetooth permission required")) }
            catch (_: Exception) {}
            stopSelf()
            return
        }
        // If the system refuses foreground status the service stops rather than going on without
        // it.
        try {
            startForeground(NOTIF_ID, buildNotification("Looking for ECU (BLE)\u2026"))
        } catch (se: SecurityException) {
            Log.e(TAG, "startForeground rejected", se)
            stopSelf()
            return
        }
        // The receiver is registered only on this path, which is why onDestroy wraps its
        // unregister call.
        try {
            registerReceiver(btStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        } catch (_: Exception) {}
    }

    /**
     * Rechecked on every start, since the permission can be revoked after onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!hasBluetoothConnect()) { stopSelf(); return START_NOT_STICKY }
        // Later start commands do nothing while the threads run, and START_STICKY asks the system
        // to restart the service if it is killed.
        if (running.compareAndSet(false, true)) {
            supervisor = Thread(::supervisorLoop, "ecu-ble-supervisor").apply {
                isDaemon = true; start()
            }
            writer = Thread(::writerLoop, "ecu-ble-writer").apply {
                isDaemon = true; start()
            }
        }
        return START_STICKY
    }

    /**
     * running is cleared first so both loops stop at their next check; the interrupts cut their
     * sleeps short and closeGatt releases the link.
     */
    override fun onDestroy() {
        running.set(false)
        pendingCommands.clear()
        try { unregisterReceiver(btStateReceiver) } catch (_: Exception) {}
        try { supervisor?.interrupt() } catch (_: Exception) {}
        try { writer?.interrupt() } catch (_: Exception) {}
        closeGatt()
        DashState.clearEcu("BLE service stopped")
        try { BatteryWidgetProvider.pokeAll(this) } catch (_: Exception) {}
        super.onDestroy()
    }

    // +==============================================================+
    // | Adapter state listener                                       |
    // +==============================================================+

    private val btStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without the extra yields ERROR and matches no branch, so nothing happens.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                // Turning-off already closes the link instead of waiting for a disconnect
                // callback.
                BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                    Log.w(TAG, "BT adapter OFF — closing GATT")
                    closeGatt()
                    DashState.clearEcu("Waiting for Bluetooth\u2026")
                    try { BatteryWidgetProvider.pokeAll(this@EcuBleService) } catch (_: Exception) {}
                }
                BluetoothAdapter.STATE_ON -> {
                    Log.i(TAG, "BT adapter ON — waking supervisor")
                    // The interrupt ends the supervisor's current sleep, so it tries to connect at
                    // once, and any later failure waits only 3 s.
                    resetBackoff()
                    supervisor?.interrupt()
                }
            }
        }
    }

    // +==============================================================+
    // | Notification                                                 |
    // +==============================================================+

    private fun buildNotification(text: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("MirageDash \u00b7 BLE")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true)
            .build()

    /**
     * Returns early after onDestroy, so late GATT callbacks cannot re-post the notification or
     * overwrite DashState.
     */
    private fun updateStatus(text: String) {
        if (!running.get()) return
        DashState.setEcuStatus(text)
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(text))
        } catch (_: Exception) {}
    }

    // +==============================================================+
    // | Permission helper                                            |
    // +==============================================================+

    private fun hasBluetoothConnect(): Boolean {
        // Before Android 12 this runtime permission does not exist, so it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(this,
            Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    // +==============================================================+
    // | Supervisor                                                   |
    // +==============================================================+

    private fun supervisorLoop() {
        // Each pass checks one condition and sleeps; the disconnect callback and the adapter
        // receiver interrupt the sleep to force an early pass.
        while (running.get()) {
            // Until Prefs reports ready, the loop polls once a second.
            if (!Prefs.isReady) { sleep(1_000); continue }

            val mac = Prefs.bleBoundMac.value
            // The backoff resets here so the first failure after a device is bound waits only 3 s.
            if (mac.isNullOrBlank()) {
                updateStatus("No BLE device bound — open Settings \u2192 Transport")
                resetBackoff()
                sleep(2_000)
                continue
            }

            // A connect is attempted only when no handle exists; a link that is still negotiating
            // is left to the callbacks.
            val g = synchronized(gattLock) { gatt }
            if (g == null) {
                when (connect(mac)) {
                    // OK only means a handle was returned; the 3 s sleep gives the callbacks time,
                    // and a disconnect interrupts it.
                    ConnResult.OK -> { sleep(3_000); continue }
                    // An adapter that is off does not raise the backoff; the STATE_ON broadcast
                    // wakes the loop instead.
                    ConnResult.ADAPTER_OFF -> { sleep(2_000); continue }
                    ConnResult.FAILED -> {
                        sleep(backoffMs)
                        bumpBackoff()
                        continue
                    }
                }
            }

            // Example: last data at 100000 ms and now 115001 ms gives a gap of 15001, over 15000,
            // so the link is closed. Resetting lastDataMs to 0 keeps the check disarmed until the
            // next connect.
            if (lastDataMs > 0 && System.currentTimeMillis() - lastDataMs > STALE_DATA_MS) {
                Log.w(TAG, "No data for ${STALE_DATA_MS}ms — forcing reconnect")
                updateStatus("BLE stale — reconnecting\u2026")
                DashState.clearEcu("BLE stale")
                try { BatteryWidgetProvider.pokeAll(this@EcuBleService) } catch (_: Exception) {}
                closeGatt()
                lastDataMs = 0L
                sleep(1_000)
                continue
            }
            sleep(3_000)
        }
    }

    private enum class ConnResult { OK, ADAPTER_OFF, FAILED }

    @SuppressLint("MissingPermission")
    private fun connect(mac: String): ConnResult {
        if (!hasBluetoothConnect()) {
            updateStatus("Bluetooth permission missing")
            return ConnResult.FAILED
        }
        // Each failed precondition posts a status and returns FAILED, so the supervisor backs off
        // before retrying.
        val mgr = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
            ?: run { updateStatus("Bluetooth service unavailable"); return ConnResult.FAILED }
        val adapter = mgr.adapter
            ?: run { updateStatus("No Bluetooth adapter"); return ConnResult.FAILED }
        if (!adapter.isEnabled) {
            updateStatus("Waiting for Bluetooth\u2026")
            return ConnResult.ADAPTER_OFF
        }

        // A malformed address throws here and counts as FAILED, so it is retried with growing
        // backoff until the bound MAC changes.
        val dev = try { adapter.getRemoteDevice(mac) } catch (_: IllegalArgumentException) {
            updateStatus("Invalid BLE MAC: $mac"); return ConnResult.FAILED
        }

        updateStatus("Connecting ${Prefs.bleBoundName.value ?: "MirageECU"}\u2026")
        return try {
            // Connect over the LE transport explicitly.
            val g = dev.connectGatt(this, /* autoConnect= */ false, gattCb,
                BluetoothDevice.TRANSPORT_LE)
            if (g == null) {
                updateStatus("connectGatt returned null"); ConnResult.FAILED
            } else {
                // Any older handle is closed before the new one is stored, so the service keeps a
                // single GATT client.
                synchronized(gattLock) {
                    gatt?.also { old -> try { old.close() } catch (_: Exception) {} }
                    gatt = g
                }
                ConnResult.OK
            }
        } catch (se: SecurityException) {
            // Permission was revoked between the check above and this call.
            updateStatus("BLUETOOTH_CONNECT revoked"); ConnResult.FAILED
        } catch (t: Throwable) {
            Log.e(TAG, "connectGatt threw", t)
            updateStatus("BLE connect error: ${t.message}")
            ConnResult.FAILED
        }
    }

    // +==============================================================+
    // | Writer loop                                                  |
    // +==============================================================+

    @SuppressLint("MissingPermission")
    private fun writerLoop() {
        // One command is sent per pass, then the loop sleeps 50 ms, so at most about 20 commands
        // go out per second.
        while (running.get()) {
            drainNext()?.let { line ->
                val (wc, g) = synchronized(gattLock) { writeChar to gatt }
                // Without a link or write characteristic the drained command is dropped, not put
                // back.
                if (wc != null && g != null) {
                    try {
                        // Each command is terminated with a newline before encoding, so "ABC" goes
                        // out as four bytes.
                        val payload = (line + "\n").toByteArray(Charsets.US_ASCII)
                        @Suppress("DEPRECATION")
                        run {
                            wc.value = payload
                            // Write without response, so the loop never waits for a write
                            // acknowledgement.
                            wc.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                            g.writeCharacteristic(wc)
                        }
                    } catch (_: Exception) {}
                }
            }
            sleep(50)
        }
    }

    // +==============================================================+
    // | GATT callback                                                |
    // +==============================================================+

    private val gattCb = object : BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    updateStatus("BLE connected — negotiating…")
                    // Old partial frames are dropped, and lastDataMs is set to now so the peer has
                    // 15 s to send data before the stale check fires.
                    frames.clear()
                    resetBackoff()
                    lastDataMs = System.currentTimeMillis()
                    // This starts the handshake chain: onMtuChanged, then discoverServices, then
                    // onServicesDiscovered, then the CCCD write.
                    try { g.requestMtu(REQUESTED_MTU) } catch (_: Exception) {}
                    try {
                        g.requestConnectionPriority(
                            BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    } catch (_: Exception) {}
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (status != BluetoothGatt.GATT_SUCCESS)
                        Log.w(TAG, "disconnect status=$status")
                    updateStatus("BLE disconnected — reconnecting…")
                    DashState.clearEcu("BLE disconnected")
                    try { BatteryWidgetProvider.pokeAll(this@EcuBleService) } catch (_: Exception) {}
                    // Handles are cleared only if g is still the current link, so a late
                    // disconnect from a replaced link leaves the newer one intact.
                    synchronized(gattLock) {
                        if (gatt === g) { gatt = null; writeChar = null }
                    }
                    try { g.close() } catch (_: Exception) {}
                    supervisor?.interrupt()
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            Log.i(TAG, "mtu=$mtu status=$status")
            // Discovery runs even when the MTU request failed; status is only logged.
            try { g.discoverServices() } catch (_: Exception) {}
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                updateStatus("BLE service discovery failed ($status)")
                return
            }
            val svc = g.getService(SERVICE_UUID)
                ?: run { updateStatus("ECU service not found on device"); return }
            val notifyC = svc.getCharacteristic(NOTIFY_UUID)
                ?: run { updateStatus("Notify characteristic missing"); return }

            // Null if the device lacks WRITE_UUID; notifications still work while queued commands
            // are dropped.
            synchronized(gattLock) {
                writeChar = svc.getCharacteristic(WRITE_UUID)
            }

            // Enabling notification locally is not enough; the peer needs a CCCD
            // write. If the device exposes no CCCD, tear down so the supervisor retries.
            var missingCccd = false
            try {
                g.setCharacteristicNotification(notifyC, true)
                val desc = notifyC.getDescriptor(CCCD_UUID)
                if (desc == null) {
                    Log.e(TAG, "CCCD descriptor missing — cannot subscribe")
                    updateStatus("BLE: no CCCD — reconnecting")
                    missingCccd = true
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    }
                    g.writeDescriptor(desc)
                }
            } catch (_: Exception) {}
            // disconnect leads to onConnectionStateChange, which clears the handles and wakes the
            // supervisor to reconnect.
            if (missingCccd) {
                try { g.disconnect() } catch (_: Exception) {}
            } else {
                // Reported before the CCCD write finishes; a failure of that write shows up in
                // onDescriptorWrite.
                updateStatus("Connected to Voltron ECU (BLE)")
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(
            g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int
        ) {
            // The CCCD is the only descriptor this service writes, so any failure here means the
            // subscription failed and the link is torn down.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "CCCD write failed status=$status — forcing reconnect")
                updateStatus("BLE notify failed ($status) — reconnecting")
                try { g.disconnect() } catch (_: Exception) {}
            }
        }

        // Legacy delivery path: value is read from ch.value.
        @Deprecated("Overridden for legacy delivery path")
        override fun onCharacteristicChanged(
            g: BluetoothGatt, ch: BluetoothGattCharacteristic
        ) {
            // Both overloads are overridden with the same NOTIFY_UUID filter, so either delivery
            // path feeds the frame window.
            if (ch.uuid != NOTIFY_UUID) return
            @Suppress("DEPRECATION")
            val chunk = ch.value ?: return
            frames.ingestBytes(chunk)
        }

        // Value delivered as a parameter.
        override fun onCharacteristicChanged(
            g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray
        ) {
            if (ch.uuid != NOTIFY_UUID) return
            frames.ingestBytes(value)
        }
    }

    // +==============================================================+
    // | GATT cleanup + backoff                                       |
    // +==============================================================+

    private val gattLock = Object()

    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        // Handles are taken and cleared under the lock, then disconnect and close run without
        // holding gattLock.
        val g = synchronized(gattLock) {
            val old = gatt
            gatt = null
            writeChar = null
            old
        }
        try { g?.disconnect() } catch (_: Exception) {}
        try { g?.close() } catch (_: Exception) {}
    }

    private fun resetBackoff() { backoffMs = BACKOFF_MIN_MS }
    /**
     * Doubling is capped: 24 s would become 48 s and is cut to 30 s.
     */
    private fun bumpBackoff() { backoffMs = (backoffMs * 2).coerceAtMost(BACKOFF_MAX_MS) }

    private fun sleep(ms: Long) {
        // An interrupt only cuts this sleep short: the loops check `running` themselves.
        try { Thread.sleep(ms) } catch (_: InterruptedException) {}
    }
}
