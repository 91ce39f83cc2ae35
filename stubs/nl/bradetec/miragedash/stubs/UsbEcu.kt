package nl.bradetec.miragedash.stubs

// Stand-in for the battery ECU on USB (a device, not rebuilt): an attached CDC serial device under
// Robolectric's USB shadows. The app reads what `feed` is given, in chunks of any size; what the
// app writes is recorded in `received`. It computes nothing for the app.

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

object UsbEcu {
    // The ids of res/xml/usb_device_filter.xml.
    const val VENDOR_ID = 0x303A
    const val PRODUCT_ID = 0x1001

    /** Every chunk the app wrote, as ASCII. */
    val received = CopyOnWriteArrayList<String>()
    /** The port the app holds open, if any. */
    @Volatile internal var open: ShadowEcuUsbConnection? = null
    private var device: UsbDevice? = null

    /** Plugs the ECU in, Android's broadcast included; [allowed]: the app may open it. */
    fun attach(ctx: Context, allowed: Boolean = true): UsbDevice {
        received.clear()
        val comm = UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1)
        comm.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)))
        val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "ECU", 0x80, 50)
        config.setInterfaces(arrayOf(comm, data))
        val d = UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID,
            UsbConstants.USB_CLASS_MISC, 2, 1, "Voltron", "Mirage ECU", "1.00", arrayOf(config),
            "ECU0001", false, false, false, false, false)
            .build(ReflectionHelpers.createNullProxy(android.hardware.usb.IUsbSerialReader::class.java))
        shadowOf(usb(ctx)).addOrUpdateUsbDevice(d, allowed)
        device = d
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
        return d
    }

    /** Unplugs it: Android's broadcast to the app included. */
    fun detach(ctx: Context) {
        val d = device ?: return
        shadowOf(usb(ctx)).removeUsbDevice(d)
        open = null
        device = null
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
            .putExtra(UsbManager.EXTRA_DEVICE, d))
    }

    /** Bytes the ECU sends, read in reads of the app's own size; dropped while no port is open. */
    fun feed(bytes: ByteArray) {
        open?.toApp?.add(bytes)
    }

    private fun usb(ctx: Context) = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
}

/** The open port: IN reads come from [UsbEcu.feed], OUT writes go to [UsbEcu.received]. */
@Implements(UsbDeviceConnection::class)
class ShadowEcuUsbConnection : ShadowUsbDeviceConnection() {
    internal val toApp = LinkedBlockingDeque<ByteArray>()

    @Implementation
    override fun claimInterface(intf: UsbInterface?, force: Boolean): Boolean {
        UsbEcu.open = this
        return true
    }

    @Implementation
    fun close() {
        if (UsbEcu.open === this) UsbEcu.open = null
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(
        endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int,
    ): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            UsbEcu.received += String(buffer, offset, length, Charsets.US_ASCII)
            return length
        }
        val chunk = toApp.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(length, chunk.size)
        System.arraycopy(chunk, 0, buffer, offset, n)
        if (n < chunk.size) toApp.addFirst(chunk.copyOfRange(n, chunk.size))
        return n
    }
}
