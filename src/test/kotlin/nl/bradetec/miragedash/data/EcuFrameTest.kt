/*
 * Checks EcuFrame's parsing rules on frames built by Frames: the length and byte-sum checksum,
 * unsigned 32-bit fields, signed tenths, sentinel values meaning absent, bit-packed bytes and
 * equality. Frames.frame re-seals the checksum after each edit, so every edited sample still
 * parses.
 */
package nl.bradetec.miragedash.data

import nl.bradetec.miragedash.Frames
import nl.bradetec.miragedash.putShort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EcuFrameTest {

    @Test fun `checksum rejects a wrong length and a wrong sum, and sums bytes unsigned`() {
        // 299 and 301 bytes both fail, the first through checksumOk and the second through parse
        // returning null.
        assertFalse(EcuFrame.checksumOk(Frames.frame().copyOf(299)))
        assertNull(EcuFrame.parse(Frames.frame().copyOf(301)))
        val f = Frames.frame()
        // Bumping the checksum byte breaks the sum while the length is right.
        f[299] = (f[299] + 1).toByte()
        assertFalse(EcuFrame.checksumOk(f))
        // 52 bytes of 0xFF would make a signed sum go negative; the frame passes because each byte
        // counts as 0–255.
        assertTrue(EcuFrame.checksumOk(Frames.frame { for (i in 232 until 284) put(i, 0xFF.toByte()) }))
    }

    @Test fun `pack voltage and odometer stay unsigned above 2^31`() {
        // Int.MIN_VALUE read unsigned is 2 147 483 648 thousandths, or 2 147 483.648 V; -1 is 4
        // 294 967 295 tenths, or 429 496 729.5 km.
        val s = Frames.sample { putInt(150, Int.MIN_VALUE); putInt(200, -1) }
        assertEquals(2_147_483.648f, s.packVolts)
        assertEquals(429_496_729.5f, s.totalKm)
    }

    @Test fun `temperatures and currents are signed tenths`() {
        val s = Frames.sample { putShort(162, -105); putShort(224, -125); putShort(290, -2899) }
        assertEquals(-10.5f, s.dieTempsC[0])
        assertEquals(-12.5f, s.votolCurrentA)
        assertEquals(-289.9f, s.packTempC)
    }

    @Test fun `a die temp of 0 and module or pack temps at or below -2900 are absent`() {
        // Die temps left at 0 are absent. -2900 at 284 and -3000 at 286 are absent, while 288,
        // left at 0, reads 0 °C.
        val s = Frames.sample { putShort(164, 253); putShort(284, -2900); putShort(286, -3000); putShort(290, -2900) }
        assertEquals(listOf(null, 25.3f, null), s.dieTempsC)
        assertEquals(listOf(null, null, 0f), s.modTempsC)
        assertNull(s.packTempC)
    }

    @Test fun `gear and status share a byte, and only 6 bits count balancing cells`() {
        // 0xB2 splits into gear 2 in the low half and status 11 in the high half. 0xFF at 169
        // counts 63, the low 6 bits. 75 and 0 at 228 and 229 read 25 and −50, an offset of 50.
        val s = Frames.sample { put(230, 0xB2.toByte()); put(169, 0xFF.toByte()); put(228, 75); put(229, 0) }
        assertEquals(2, s.votolGear)
        assertEquals(11, s.votolStatus)
        assertEquals(63, s.bleedCount)
        assertEquals(25, s.votolCtrlTempC)
        assertEquals(-50, s.votolMotorTempC)
    }

    @Test fun `trip names come low bit first and unknown bits have none`() {
        // Bits 0 to 5 name the six trips in that order; 0xC0 sets only bits 6 and 7, which have no
        // name.
        assertEquals(listOf("CELL OV", "CELL UV", "IMBALANCE", "OVERTEMP", "MODULE OFFLINE", "STALE"),
            EcuFrame.tripNames(0xFF))
        assertEquals(emptyList<String>(), EcuFrame.tripNames(0xC0))
    }

    @Test fun `samples are equal on cell contents and differ on the Votol temps`() {
        val a = Frames.sample()
        val b = Frames.sample()
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        // a and b are separate parses, so their equality compares cell contents, while a changed
        // cell voltage or Votol temp at 228 makes them differ.
        assertNotEquals(a, Frames.sample { putShort(6, 3000) })
        assertNotEquals(a, Frames.sample { put(228, 99) })
    }
}
