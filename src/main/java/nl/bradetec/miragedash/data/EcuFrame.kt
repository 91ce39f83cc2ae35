/*
 * Decodes a fixed-size little-endian byte frame into an immutable Sample snapshot of cell, pack,
 * relay, odometer and motor-controller readings. A caller hands the raw array to parse, which
 * first runs checksumOk and returns null on a wrong size or checksum. It then reads every field at
 * a fixed offset, masking to unsigned where the format is unsigned and scaling fixed-point
 * integers to floats. Sample adds derived values (cell min, max and delta, and nominal energy)
 * that are recomputed on each access. tripNames turns the trip bitmask into display labels, and
 * nothing here keeps state between calls.
 */
package nl.bradetec.miragedash.data

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 300-byte ECU telemetry frame, little-endian.
 *
 * Wire format:
 *   [0..3]   55 AA EB 90      preamble
 *   [6..41]  18 × u16 cell voltage (mV)
 * [150..153] u32 pack voltage (mV)
 * [162..167] 3 × s16 temps (°C×10, 0 = absent)
 * [168]      instruments bitmask
 * [169]      active bleed cell count (low 6 bits)
 * [170]      SOC valid flag
 * [173]      SOC 0-100%
 * [174]      active module bitmask
 * [175]      module count
 * [176]      relay mode
 * [177]      relay contacts closed (nonzero = closed)
 * [178]      active trip flags bitmask
 * [200..203] totalKm × 10
 * [204..207] lastServiceKm × 10
 * [208..211] lastServiceTs
 * [212..215] lifetimeKwh × 100
 * [216..217] socFullVoltage × 100 (V)
 * [218..219] socEmptyVoltage × 1000 (V/cell)
 * [220..221] packAh × 10
 * [222..223] votolMotorRPM (s16)
 * [224..225] votolPacketCurrent × 10 (s16, A)
 * [226..227] votolPackVoltage × 10 (u16, V)
 * [228]      votolControllerTemp + 50 (°C)
 * [229]      votolMotorTemp + 50
 * [230]      votolGear (bits 0-1) + votolStatus (high nibble)
 * [231]      votolValid flag (nonzero = valid)
 * [284..289] 3 × s16 module temps °C×10 (≤ -2900 = absent)
 * [290..291] s16 pack temp °C×10 (≤ -2900 = absent)
 * [299]      checksum = sum(bytes[0..298]) & 0xFF
 */
object EcuFrame {
    /**
     * checksumOk rejects any other length, and parse's fixed-offset reads stay inside the array
     * only because that check runs first.
     */
    const val SIZE = 300

    private const val OFF_CELLS            = 6
    private const val OFF_PACK_MV          = 150
    private const val OFF_TEMPS            = 162
    private const val OFF_INSTR            = 168
    private const val OFF_BAL              = 169
    private const val OFF_SOC_VALID        = 170
    private const val OFF_SOC              = 173
    private const val OFF_MODMASK          = 174
    private const val OFF_MODCOUNT         = 175
    private const val OFF_RELAY_MODE       = 176
    private const val OFF_RELAY_CONTACTS   = 177
    private const val OFF_TRIPS            = 178
    private const val OFF_META_TOTAL_KM    = 200
    private const val OFF_META_LAST_SVC_KM = 204
    private const val OFF_META_LAST_SVC_DT = 208
    private const val OFF_META_LIFETIME_KWH= 212
    private const val OFF_META_SOC_FULL_V  = 216
    private const val OFF_META_SOC_EMPTY_CELL_V = 218
    private const val OFF_META_PACK_AH     = 220
    private const val OFF_VOTOL_RPM        = 222
    private const val OFF_VOTOL_CURRENT    = 224
    private const val OFF_VOTOL_VOLTAGE    = 226
    private const val OFF_VOTOL_CTRL_TEMP  = 228
    private const val OFF_VOTOL_MOTOR_TEMP = 229
    private const val OFF_VOTOL_STATUS     = 230
    private const val OFF_VOTOL_VALID      = 231
    private const val OFF_MOD_TEMP_C10     = 284
    private const val OFF_PACK_TEMP_C10    = 290
    /**
     * Module and pack temperature words at or below this raw value (−290.0 °C) decode to null,
     * while the die temps at OFF_TEMPS use exactly 0 as absent.
     */
    private const val TEMP_INVALID_C10     = -2900

    private const val CELL_COUNT = 18

    val PREAMBLE = byteArrayOf(
        0x55, 0xAA.toByte(), 0xEB.toByte(), 0x90.toByte()
    )

    /**
     * Sums bytes 0..298 as unsigned values and compares the low 8 bits with byte 299; for a byte
     * sum of 0x1234 the last byte must be 0x34. The Int sum cannot overflow, since it is at most
     * 299 × 255 = 76245.
     */
    fun checksumOk(frame: ByteArray): Boolean {
        if (frame.size != SIZE) return false
        var sum = 0
        // Masking is needed because Kotlin bytes are signed; without it 0xAA would add −86 instead
        // of 170.
        for (i in 0 until SIZE - 1) sum += frame[i].toInt() and 0xFF
        return (sum and 0xFF) == (frame[SIZE - 1].toInt() and 0xFF)
    }

    data class Sample(
        val cellsMv: IntArray,           // 18 cells, mV
        val packVolts: Float,            // u32 mV → V
        val dieTempsC: List<Float?>,     // 3 temps; null = absent
        val modTempsC: List<Float?>,     // 3 module temps; null = absent
        val packTempC: Float?,           // pack temp; null = absent
        val instruments: Int,            // bitmask
        val bleedCount: Int,
        val socValid: Boolean,
        val socPct: Int,
        val modMaskAlive: Int,
        val moduleCount: Int,
        val relayMode: Int,
        val relayClosed: Boolean,
        val activeTrips: Int,
        val totalKm: Float,
        val lastSvcKm: Float,
        val lastSvcDt: Int,
        val lifetimeKwh: Float,
        val socFullV: Float,
        val socEmptyCellV: Float,        // V/cell
        val packAh: Float,               // Ah
        val votolRpm: Int,
        val votolCurrentA: Float,        // A
        val votolVoltageV: Float,
        val votolCtrlTempC: Int,
        val votolMotorTempC: Int,
        val votolGear: Int,              // 0..3
        val votolStatus: Int,
        val votolValid: Boolean,
    ) {
        /**
         * Readings of 500 mV or less are left out as empty channels; if all 18 are that low, min
         * and max are null.
         */
        val cellMinMv: Int? get() = cellsMv.filter { it > 500 }.minOrNull()
        val cellMaxMv: Int? get() = cellsMv.filter { it > 500 }.maxOrNull()
        /**
         * Spread between the highest and lowest valid cell, e.g. 3350 and 3310 give 40; null when
         * no cell is above 500 mV.
         */
        val cellDeltaMv: Int?
            get() {
                val mn = cellMinMv ?: return null
                val mx = cellMaxMv ?: return null
                return mx - mn
            }
        // Nominal pack energy: Ah × average pack voltage at full/empty endpoints.
        val nominalKwh: Float
            get() {
                // socFullV is a whole-pack voltage but socEmptyCellV is per cell, so the empty end
                // is scaled by 18 before averaging. Example: full 75.6 V, empty 3.0 V/cell → 54.0
                // V, average 64.8 V, and with 40 Ah that is 40 × 64.8 / 1000 = 2.592 kWh.
                val emptyPack = socEmptyCellV * CELL_COUNT
                val avgPack   = (socFullV + emptyPack) / 2f
                return packAh * avgPack / 1000f
            }

        // Compares cell contents and every other field, so a frame that changes only one of them is not dropped.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Sample) return false
            return cellsMv.contentEquals(other.cellsMv) &&
                packVolts == other.packVolts &&
                dieTempsC == other.dieTempsC &&
                modTempsC == other.modTempsC &&
                packTempC == other.packTempC &&
                instruments == other.instruments &&
                bleedCount == other.bleedCount &&
                socValid == other.socValid &&
                socPct == other.socPct &&
                modMaskAlive == other.modMaskAlive &&
                moduleCount == other.moduleCount &&
                relayMode == other.relayMode &&
                relayClosed == other.relayClosed &&
                activeTrips == other.activeTrips &&
                totalKm == other.totalKm &&
                lastSvcKm == other.lastSvcKm &&
                lastSvcDt == other.lastSvcDt &&
                lifetimeKwh == other.lifetimeKwh &&
                socFullV == other.socFullV &&
                socEmptyCellV == other.socEmptyCellV &&
                packAh == other.packAh &&
                votolRpm == other.votolRpm &&
                votolCurrentA == other.votolCurrentA &&
                votolVoltageV == other.votolVoltageV &&
                votolCtrlTempC == other.votolCtrlTempC &&
                votolMotorTempC == other.votolMotorTempC &&
                votolGear == other.votolGear &&
                votolStatus == other.votolStatus &&
                votolValid == other.votolValid
        }

        /**
         * Hashes cell contents plus only five fields, all of which equals also compares, so equal
         * samples always hash equal; samples that differ elsewhere just collide and are told apart
         * by equals.
         */
        override fun hashCode(): Int {
            var h = cellsMv.contentHashCode()
            h = h * 31 + packVolts.hashCode()
            h = h * 31 + socPct
            h = h * 31 + instruments
            h = h * 31 + activeTrips
            h = h * 31 + votolRpm
            return h
        }
    }

    /** Decode a single 300-byte frame into a Sample. Returns null on bad checksum. */
    fun parse(frame: ByteArray): Sample? {
        if (!checksumOk(frame)) return null
        // Absolute get calls read at fixed offsets without moving the buffer position, so the
        // order of the reads below does not matter; the buffer is backed by the caller's array.
        val bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
        // Cells are unsigned, so a raw 0xFFFF becomes 65535 rather than −1.
        val cells = IntArray(CELL_COUNT) { i ->
            bb.getShort(OFF_CELLS + i * 2).toInt() and 0xFFFF
        }
        val temps = List(3) { i ->
            val raw = bb.getShort(OFF_TEMPS + i * 2).toInt()
            // Values are signed tenths, so raw −125 gives −12.5 °C; a true 0.0 °C reading comes
            // out the same as an absent sensor.
            if (raw == 0) null else raw / 10f   // 0 = sensor absent
        }
        // Widened to Long and masked so values at or above 2^31 mV stay positive; the division to
        // volts happens in the Sample call.
        val packMv     = bb.getInt(OFF_PACK_MV).toLong() and 0xFFFFFFFFL
        val modTempsC  = List(3) { i ->
            val raw = bb.getShort(OFF_MOD_TEMP_C10 + i * 2).toInt()
            if (raw <= TEMP_INVALID_C10) null else raw / 10f
        }
        val packTempRaw = bb.getShort(OFF_PACK_TEMP_C10).toInt()
        val packTempC   = if (packTempRaw <= TEMP_INVALID_C10) null else packTempRaw / 10f

        val instr      = frame[OFF_INSTR].toInt() and 0xFF
        // Only the low 6 bits count, so a raw 0xC5 gives 5.
        val bal        = frame[OFF_BAL].toInt() and 0x3F
        val socValid   = (frame[OFF_SOC_VALID].toInt() and 0xFF) != 0
        val soc        = frame[OFF_SOC].toInt() and 0xFF
        val modMask    = frame[OFF_MODMASK].toInt() and 0xFF
        val modCount   = frame[OFF_MODCOUNT].toInt() and 0xFF
        val relayMode  = frame[OFF_RELAY_MODE].toInt() and 0xFF
        val relayClsd  = (frame[OFF_RELAY_CONTACTS].toInt() and 0xFF) != 0
        val trips      = frame[OFF_TRIPS].toInt() and 0xFF

        // Odometer fields are unsigned tenths of a km, e.g. raw 123456 → 12345.6 km.
        val totalKm    = (bb.getInt(OFF_META_TOTAL_KM).toLong() and 0xFFFFFFFFL) / 10f
        val lastSvcKm  = (bb.getInt(OFF_META_LAST_SVC_KM).toLong() and 0xFFFFFFFFL) / 10f
        // Kept as the raw signed Int, unlike the other scaled meta fields.
        val lastSvcDt  = bb.getInt(OFF_META_LAST_SVC_DT)
        val lifetimeKwh= (bb.getInt(OFF_META_LIFETIME_KWH).toLong() and 0xFFFFFFFFL) / 100f
        // Hundredths of a volt for the whole pack, e.g. raw 7560 → 75.60 V; the next line uses
        // thousandths per cell, so raw 3000 → 3.000 V/cell.
        val socFullV   = (bb.getShort(OFF_META_SOC_FULL_V).toInt() and 0xFFFF) / 100f
        val socEmptyV  = (bb.getShort(OFF_META_SOC_EMPTY_CELL_V).toInt() and 0xFFFF) / 1000f
        val packAh     = (bb.getShort(OFF_META_PACK_AH).toInt() and 0xFFFF) / 10f

        val votolRpm   = bb.getShort(OFF_VOTOL_RPM).toInt()
        // Signed tenths, so raw −153 → −15.3 A, whereas voltage on the next line is unsigned
        // tenths.
        val votolCurA  = bb.getShort(OFF_VOTOL_CURRENT).toInt() / 10f
        val votolVolt  = (bb.getShort(OFF_VOTOL_VOLTAGE).toInt() and 0xFFFF) / 10f
        // Both temperature bytes carry a +50 offset so sub-zero values fit in an unsigned byte;
        // the 50 is subtracted in the Sample call, so raw 0 → −50 °C and raw 255 → 205 °C.
        val ctrlRaw    = frame[OFF_VOTOL_CTRL_TEMP].toInt() and 0xFF
        val motorRaw   = frame[OFF_VOTOL_MOTOR_TEMP].toInt() and 0xFF
        // One byte holds gear in bits 0–1 and status in bits 4–7; raw 0x52 gives gear 2 and status
        // 5, and bits 2–3 are ignored.
        val gear       = frame[OFF_VOTOL_STATUS].toInt() and 0x03
        val status     = (frame[OFF_VOTOL_STATUS].toInt() and 0xFF) shr 4
        val votolValid = (frame[OFF_VOTOL_VALID].toInt() and 0xFF) != 0

        // Arguments are positional and must follow Sample's constructor order; swapping two Float
        // fields would still compile.
        return Sample(
            cells, packMv / 1000f, temps, modTempsC, packTempC,
            instr, bal, socValid, soc, modMask, modCount,
            relayMode, relayClsd, trips,
            totalKm, lastSvcKm, lastSvcDt, lifetimeKwh, socFullV, socEmptyV, packAh,
            votolRpm, votolCurA, votolVolt,
            ctrlRaw - 50, motorRaw - 50, gear, status, votolValid,
        )
    }

    /**
     * Each set bit from 0 to 5 adds one label in bit order, higher bits are ignored, and 0 gives
     * an empty list; 0x05 yields CELL OV and IMBALANCE.
     */
    fun tripNames(bits: Int): List<String> = buildList {
        if (bits and 0x01 != 0) add("CELL OV")
        if (bits and 0x02 != 0) add("CELL UV")
        if (bits and 0x04 != 0) add("IMBALANCE")
        if (bits and 0x08 != 0) add("OVERTEMP")
        if (bits and 0x10 != 0) add("MODULE OFFLINE")
        if (bits and 0x20 != 0) add("STALE")
    }
}
