package nl.bradetec.miragedash

import java.nio.ByteBuffer
import java.nio.ByteOrder
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.data.EcuFrame
import nl.bradetec.miragedash.data.Prefs
import nl.bradetec.miragedash.service.LifetimeKwhSync
import nl.bradetec.miragedash.service.OdometerSync
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers.setStaticField

/** Test frames: a valid 300-byte ECU frame, SOC 60 %, 69.84 V, 2.592 kWh nominal, 1247.3 km. */
object Frames {
    fun frame(soc: Int = 60, edit: ByteBuffer.() -> Unit = {}): ByteArray {
        val b = ByteBuffer.allocate(EcuFrame.SIZE).order(ByteOrder.LITTLE_ENDIAN)
        b.put(EcuFrame.PREAMBLE)
        for (i in 0 until 18) b.putShort(6 + i * 2, 3880)
        b.putInt(150, 69_840)
        b.put(170, 1).put(173, soc.toByte()).put(174, 7).put(175, 3)
        b.putInt(200, 12_473).putInt(212, 14_360)
        b.putShort(216, 7_560).putShort(218, 3_000).putShort(220, 400)
        b.edit()
        return seal(b.array())
    }

    fun seal(f: ByteArray): ByteArray =
        f.also { it[299] = (it.take(299).sumOf { b -> b.toInt() and 0xFF } and 0xFF).toByte() }

    fun sample(soc: Int = 60, edit: ByteBuffer.() -> Unit = {}) = EcuFrame.parse(frame(soc, edit))!!
}

/** A frame field of two bytes, set from an Int as the frame's offsets are written. */
fun ByteBuffer.putShort(at: Int, v: Int): ByteBuffer = putShort(at, v.toShort())

/** The app's process-wide singletons outlive a Robolectric test: each test starts them afresh. */
fun freshApp() {
    setStaticField(Prefs::class.java, "sp", null)
    Prefs.init(RuntimeEnvironment.getApplication())
    DashState.clearEcu("test")
    DashState.gpsLost()
    DashState.resetTrip()
    for (sync in listOf(OdometerSync::class.java, LifetimeKwhSync::class.java)) setStaticField(sync, "lastPushMs", 0L)
    setStaticField(LifetimeKwhSync::class.java, "lastSoc", -1)
    setStaticField(LifetimeKwhSync::class.java, "accumulatedKwh", 0f)
}
