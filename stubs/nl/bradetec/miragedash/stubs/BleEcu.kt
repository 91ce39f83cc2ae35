package nl.bradetec.miragedash.stubs

// Stand-in for the battery ECU on Bluetooth LE (a device, not rebuilt), on Robolectric's Bluetooth
// shadows: a peripheral named "VoltronMirageECU-…" that a scan finds. When the app connects it
// offers service ffe0 with notify characteristic ffe1 (and its CCCD) and write characteristic
// ffe2, answers MTU, discovery and the CCCD write through the app's own callback, then sends what
// `feed` is given as notifications in MTU-sized chunks. Every line the app writes is recorded.

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

object BleEcu {
    const val MAC = "24:0A:C4:12:34:56"
    const val NAME = "VoltronMirageECU-3456"
    private val SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    private val NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
    private val WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
    private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Every line the app wrote, as ASCII. */
    val received = CopyOnWriteArrayList<String>()
    /** How many times the app connected. */
    @Volatile var connections = 0
    /** The app is connected and subscribed to the ECU's notifications. */
    val subscribed get() = link?.subscribed == true
    @Volatile private var link: Link? = null
    private lateinit var device: BluetoothDevice

    private class Link(val gatt: BluetoothGatt, val notify: BluetoothGattCharacteristic) {
        @Volatile var mtu = 23
        @Volatile var subscribed = false
    }

    /** Puts the ECU in range of a scan. */
    fun install(ctx: Context) {
        received.clear(); connections = 0; link = null
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        device = adapter.getRemoteDevice(MAC)
        shadowOf(device).setName(NAME)
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -58, 0L))
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    private fun accept(gatt: BluetoothGatt) {
        val svc = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val write = BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        svc.addCharacteristic(notify)
        svc.addCharacteristic(write)
        val sg = shadowOf(gatt)
        sg.addDiscoverableService(svc)
        sg.allowCharacteristicNotification(notify)
        val l = Link(gatt, notify)
        sg.setGattCallback(Recorder(sg.gattCallback, l))
        link = l
        connections++
        sg.notifyConnection(MAC)
    }

    /** Bytes the ECU notifies, in chunks of MTU - 3; dropped while nothing is subscribed. */
    fun feed(bytes: ByteArray) {
        val l = link?.takeIf { it.subscribed } ?: return
        val cb = shadowOf(l.gatt).gattCallback
        for (chunk in bytes.asList().chunked(l.mtu - 3)) cb.onCharacteristicChanged(l.gatt, l.notify, chunk.toByteArray())
    }

    /** The ECU drops the link, as when it goes out of range. */
    fun disconnect() {
        val l = link ?: return
        link = null
        shadowOf(l.gatt).notifyDisconnection(MAC)
    }

    // The app's callback, with the ECU's side of each exchange noted on the way.
    private class Recorder(val app: BluetoothGattCallback, val link: Link) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            link.mtu = mtu
            app.onMtuChanged(g, mtu, status)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            link.subscribed = status == BluetoothGatt.GATT_SUCCESS
            app.onDescriptorWrite(g, d, status)
        }
        @Deprecated("The app writes through the value-less call")
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            received += String(ch.value, Charsets.US_ASCII)
            app.onCharacteristicWrite(g, ch, status)
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(g, ch, value)
    }
}
