/*
 * Checks Prefs against Robolectric's SharedPreferences: defaults, setters ignored before init, the
 * fallback for an unknown stored transport, rejection of a non-positive ratio or diameter, and
 * that every setting is read back after a restart. restart nulls the static sp field, so the next
 * init reads storage as a new process would.
 */
package nl.bradetec.miragedash.data

import android.content.Context
import nl.bradetec.miragedash.freshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers.setStaticField

/** Settings storage. */
@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshApp()

    // A new process: nothing loaded yet.
    private fun restart() = setStaticField(Prefs::class.java, "sp", null)

    /**
     * The values Prefs holds with nothing stored: USB, no bound ECU, dongle off, and the default
     * ratio and tyre diameter.
     */
    private fun assertDefaults() {
        assertEquals(Prefs.Transport.USB, Prefs.transport.value)
        assertNull(Prefs.bleBoundMac.value)
        assertFalse(Prefs.votolDongle.value)
        assertEquals(Prefs.DEFAULT_DIFF_RATIO, Prefs.diffRatio.value)
        assertEquals(Prefs.DEFAULT_TYRE_DIAM_MM, Prefs.tyreDiameterMm.value)
    }

    @Test fun `setters before init change nothing, and init on empty storage gives the defaults`() {
        restart()
        assertFalse(Prefs.isReady)
        // These setters run while Prefs is not ready; the defaults, both now and after init, show
        // they neither changed values nor stored anything.
        Prefs.setTransport(Prefs.Transport.BLE)
        Prefs.setBleBinding("24:0A:C4:00:00:01", "VoltronMirageECU-1")
        Prefs.setVotolDongle(true)
        Prefs.setDiffRatio(9f)
        assertDefaults()
        Prefs.init(app)
        assertDefaults()
    }

    @Test fun `an unknown stored transport reads as USB`() {
        restart()
        // Stores a transport name that is not a Transport value under the file and key Prefs
        // reads, before init loads it.
        app.getSharedPreferences("miragedash", Context.MODE_PRIVATE).edit().putString("transport_mode", "CAN").commit()
        Prefs.init(app)
        assertEquals(Prefs.Transport.USB, Prefs.transport.value)
    }

    @Test fun `a zero or negative ratio or diameter is ignored`() {
        // 0 and −560 are both rejected, so only values above zero are kept.
        Prefs.setDiffRatio(0f)
        Prefs.setTyreDiameterMm(-560f)
        assertEquals(Prefs.DEFAULT_DIFF_RATIO, Prefs.diffRatio.value)
        assertEquals(Prefs.DEFAULT_TYRE_DIAM_MM, Prefs.tyreDiameterMm.value)
    }

    @Test fun `settings survive a restart`() {
        Prefs.setTransport(Prefs.Transport.BLE)
        Prefs.setBleBinding("24:0A:C4:00:00:01", "VoltronMirageECU-1")
        Prefs.setVotolDongle(true)
        Prefs.setDiffRatio(9.5f)
        Prefs.setTyreDiameterMm(600f)
        // restart drops only the in-memory state; what the setters stored stays, so init reloads
        // it.
        restart()
        Prefs.init(app)
        assertEquals(Prefs.Transport.BLE, Prefs.transport.value)
        assertEquals("24:0A:C4:00:00:01", Prefs.bleBoundMac.value)
        assertEquals("VoltronMirageECU-1", Prefs.bleBoundName.value)
        assertEquals(true, Prefs.votolDongle.value)
        assertEquals(9.5f, Prefs.diffRatio.value)
        assertEquals(600f, Prefs.tyreDiameterMm.value)
    }
}
