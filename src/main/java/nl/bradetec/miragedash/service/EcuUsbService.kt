/*
 * Keeps a USB serial link to the ECU as a foreground service. onStartCommand and attach broadcasts
 * call openEcu. openEcu finds a device that matches the filter ids and asks for permission when
 * needed. open then claims the interfaces, takes the first bulk IN and bulk OUT endpoints, raises
 * DTR and RTS, and starts a reader thread. The reader hands bytes to the FrameWindow, whose frame
 * callback stamps lastDataMs. A gap longer than STALE_DATA_MS, a detach, or the service ending
 * closes the port and clears the ECU data in DashState. The port lives in the companion, so
 * sendCommand works without a service reference.
 */
package nl.bradetec.miragedash.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import org.xmlpull.v1.XmlPullParser
import nl.bradetec.miragedash.R
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.widget.BatteryWidgetProvider

/**
 * The ECU link over USB, the default transport: the ECU is a CDC serial port with the ids of
 * res/xml/usb_device_filter.xml. A reader thread feeds its bytes through the [FrameWindow] into
 * [DashState]; [sendCommand] writes command lines to it. While no ECU is attached, [MockEcuSource]
 * feeds the dashboard instead.
 */
class EcuUsbService : Service() {

    companion object {
        private const val TAG = "MirageEcuUsb"
        private const val CHANNEL_ID = "miragedash_ecu_usb"
        private const val NOTIF_ID = 42
        /**
         * The action of the broadcast that carries the user's answer to the permission request.
         * The intent is limited to this package and the receiver is not exported.
         */
        private const val ACTION_PERMISSION = "nl.bradetec.miragedash.USB_PERMISSION"

        /** Without a parsed frame for this long, the port is closed and opened again. */
        private const val STALE_DATA_MS = 15_000L
        /**
         * Each bulk read waits at most 250 ms, so the reader checks running, its port and the
         * stale timer at least that often.
         */
        private const val READ_TIMEOUT_MS = 250
        private const val WRITE_TIMEOUT_MS = 1_000

        // CDC ACM SET_CONTROL_LINE_STATE with DTR and RTS raised: the ECU sends once a host is there.
        private const val CDC_REQUEST_TYPE = 0x21
        private const val CDC_SET_CONTROL_LINE_STATE = 0x22
        private const val CDC_DTR_RTS = 0x03

        /**
         * Volatile because the main thread, the reader thread and sendCommand callers all read it.
         * The reader compares it by identity to tell whether its own Port is still current.
         */
        @Volatile private var port: Port? = null

        /** Writes `line` and a newline as ASCII to the ECU; with no open port the line is dropped. */
        fun sendCommand(line: String) {
            // port is read once, so the write goes to the Port seen at that moment even if
            // closePort runs meanwhile.
            port?.write((line + "\n").toByteArray(Charsets.US_ASCII))
        }
    }

    /**
     * One opened device, with its connection and the two bulk endpoints. The device is kept so a
     * detach broadcast can be matched against it by name.
     */
    private class Port(
        val device: UsbDevice,
        val conn: UsbDeviceConnection,
        val inEp: UsbEndpoint,
        val outEp: UsbEndpoint,
    ) {
        fun write(bytes: ByteArray) {
            // Locking on the Port keeps writes from different threads from interleaving. Reads in
            // readLoop do not take this lock.
            synchronized(this) { conn.bulkTransfer(outEp, bytes, bytes.size, WRITE_TIMEOUT_MS) }
        }
    }

    /**
     * Set true in onCreate and false in onDestroy. open, readLoop and updateStatus check it, so
     * nothing opens or posts once the service ends.
     */
    @Volatile private var running = false
    /**
     * Stamped when a port opens and by each parsed frame through the FrameWindow callback.
     * readLoop measures the stale gap from it.
     */
    @Volatile private var lastDataMs: Long = 0L
    private val frames = FrameWindow(this) { lastDataMs = it }
    private val usb get() = getSystemService(USB_SERVICE) as UsbManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist before startForeground posts to it. Creating a channel again with
        // the same id changes nothing.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "ECU link (USB)", NotificationManager.IMPORTANCE_LOW))
        // startForegroundService from the activity requires a prompt startForeground call, so it
        // is made in onCreate.
        startForeground(NOTIF_ID, buildNotification("Looking for ECU (USB)\u2026"))
        running = true
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_PERMISSION)
        }
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start, such as the activity re-emitting the transport, leaves an open port
        // alone.
        if (port == null) openEcu()
        // After the system kills the service it recreates it and calls this again with a null
        // intent, which tries to open again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first so the reader loop exits and updateStatus stops posting before the port is
        // closed.
        running = false
        try { unregisterReceiver(usbReceiver) } catch (_: Exception) {}
        closePort()
        MockEcuSource.stop()
        lost("USB service stopped")
        super.onDestroy()
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a device extra are ignored.
            val device = IntentCompat.getParcelableExtra(
                intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
            when (intent.action) {
                // Opens only when no port is held, so a second attach does not replace the current
                // link.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> if (port == null) openEcu()
                // Only the detach of the open device counts. The two are compared by deviceName,
                // because the broadcast carries its own UsbDevice object.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> if (port?.device?.deviceName == device.deviceName) {
                    closePort()
                    lost("USB ECU detached")
                    MockEcuSource.start()
                }
                ACTION_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open(device)
                    else updateStatus("USB permission denied")
            }
        }
    }

    // The ECU: an attached device whose vendor and product id the device filter lists.
    private fun findEcu(): UsbDevice? {
        val ids = mutableListOf<Pair<Int, Int>>()
        resources.getXml(R.xml.usb_device_filter).use { p ->
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.eventType == XmlPullParser.START_TAG && p.name == "usb-device")
                    // A filter entry missing an id gives -1, which no attached device reports, so
                    // that entry never matches.
                    ids += p.getAttributeIntValue(null, "vendor-id", -1) to
                        p.getAttributeIntValue(null, "product-id", -1)
            }
        }
        // With several matching devices attached, the first one in deviceList iteration order is
        // taken.
        return usb.deviceList.values.firstOrNull { d -> (d.vendorId to d.productId) in ids }
    }

    private fun openEcu() {
        // With no matching device, mock data feeds the dashboard and nothing is opened.
        val device = findEcu() ?: run { MockEcuSource.start(); return }
        // With permission already held, the device opens at once without a dialog.
        if (usb.hasPermission(device)) { open(device); return }
        updateStatus("Waiting for USB permission\u2026")
        val pi = PendingIntent.getBroadcast(this, 0,
            Intent(ACTION_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE)
        usb.requestPermission(device, pi)
    }

    /**
     * Synchronized on the service, like closePort, so opens from the receiver and from the reader
     * thread cannot both set port.
     */
    @Synchronized
    private fun open(device: UsbDevice) {
        // A late permission reply or a second attach opens nothing while stopping or while a port
        // is already open.
        if (!running || port != null) return
        val conn = usb.openDevice(device) ?: run { lost("USB open failed"); return }
        var inEp: UsbEndpoint? = null
        var outEp: UsbEndpoint? = null
        var commIface = 0
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            // Every interface is claimed with force set, which detaches any kernel driver bound to
            // it.
            conn.claimInterface(intf, true)
            // If no communication-class interface exists, commIface stays 0 and the control
            // request goes to interface 0.
            if (intf.interfaceClass == UsbConstants.USB_CLASS_COMM) commIface = intf.id
            for (e in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(e)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                // Across all interfaces, only the first bulk IN and the first bulk OUT endpoint
                // are kept.
                if (ep.direction == UsbConstants.USB_DIR_IN) inEp = inEp ?: ep else outEp = outEp ?: ep
            }
        }
        if (inEp == null || outEp == null) {
            // port stays null, so a later attach or stale reopen can try again.
            conn.close()
            lost("USB ECU has no serial endpoints")
            return
        }
        // wIndex names the communication interface found above; the request has no data stage.
        conn.controlTransfer(CDC_REQUEST_TYPE, CDC_SET_CONTROL_LINE_STATE, CDC_DTR_RTS, commIface,
            null, 0, WRITE_TIMEOUT_MS)
        // Stopped before port is set, so mock data and live frames never feed DashState together.
        MockEcuSource.stop()
        // Drops bytes left over from an earlier link so they cannot join the first new frame.
        frames.clear()
        // Gives the new link a full STALE_DATA_MS to deliver its first parsed frame.
        lastDataMs = System.currentTimeMillis()
        val p = Port(device, conn, inEp, outEp)
        port = p
        updateStatus("Connected to Voltron ECU (USB)")
        // A daemon thread, one for each opened Port; it ends when port no longer refers to that
        // Port.
        Thread({ readLoop(p) }, "ecu-usb-reader").apply { isDaemon = true; start() }
    }

    private fun readLoop(p: Port) {
        // The buffer is maxPacketSize or 64 bytes, whichever is larger; a 512-byte high-speed
        // endpoint gets 512.
        val buf = ByteArray(p.inEp.maxPacketSize.coerceAtLeast(64))
        // After closePort or a newer open, the old reader stops here and the new reader owns the
        // new Port.
        while (running && port === p) {
            val n = p.conn.bulkTransfer(p.inEp, buf, buf.size, READ_TIMEOUT_MS)
            // Only the n bytes read are passed on. A timeout or error returns 0 or less and passes
            // nothing.
            if (n > 0) frames.ingestBytes(buf.copyOf(n))
            // With the last frame at t = 0, the first check after 15 000 ms closes and reopens.
            if (System.currentTimeMillis() - lastDataMs > STALE_DATA_MS) {
                Log.w(TAG, "No data for ${STALE_DATA_MS}ms — reopening")
                closePort()
                lost("USB stale")
                // closePort has already set port to null, so this loop ends after openEcu whether
                // that call opens a new Port, waits for permission, or starts mock data.
                if (running) openEcu()
            }
        }
    }

    @Synchronized
    private fun closePort() {
        // Repeated closes from detach, stale and destroy do nothing after the first.
        val p = port ?: return
        // Cleared before closing, so readLoop stops at its next check and sendCommand drops lines.
        port = null
        try { p.conn.close() } catch (_: Exception) {}
    }

    /**
     * Unlike updateStatus, this runs even after running is false. onDestroy uses it to clear the
     * ECU data on the way out.
     */
    private fun lost(reason: String) {
        DashState.clearEcu(reason)
        // A failure in the widget update does not interrupt link handling.
        try { BatteryWidgetProvider.pokeAll(this) } catch (_: Exception) {}
    }

    private fun buildNotification(text: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("MirageDash \u00b7 USB")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()

    /**
     * The status goes both to DashState and to the ongoing notification, which is replaced under
     * the same id.
     */
    private fun updateStatus(text: String) {
        // After onDestroy nothing is posted, so a stopped service does not put its notification
        // back.
        if (!running) return
        DashState.setEcuStatus(text)
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(text))
        } catch (_: Exception) {}
    }
}
