/*
 * Renders the battery pack screen from the latest ECU snapshot in DashState. CellsScreen collects
 * that flow with lifecycle awareness and derives the per-cell voltages, the shared empty-to-full
 * voltage curve and the trip flags. It then lays out a header, an optional banner and three module
 * rows. Each row pairs a ModuleLabel with six CellTile gauges, indexed as module*6+cell into the
 * 18-entry voltage array. Without a snapshot the screen falls back to zeroed cells and default
 * curve values, so the layout still draws. ownerFault turns the remaining trip bits into one plain
 * line, checked in a fixed priority order.
 */
package nl.bradetec.miragedash.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.ui.theme.accent
import nl.bradetec.miragedash.ui.theme.bgDeep
import nl.bradetec.miragedash.ui.theme.bgPanel
import nl.bradetec.miragedash.ui.theme.borderMuted
import nl.bradetec.miragedash.ui.theme.err
import nl.bradetec.miragedash.ui.theme.ok
import nl.bradetec.miragedash.ui.theme.textMain
import nl.bradetec.miragedash.ui.theme.textMuted
import nl.bradetec.miragedash.ui.theme.warn

/**
 * Battery pack view. Three module rows × six cell tiles, each a battery-shaped
 * gauge filled along the shared voltage curve (socFullV/18 full, socEmptyCellV
 * empty). Header carries pack temps + SoC + balance state; a banner tells the
 * owner about a fault or a full pack.
 */

// BMS trip bits as reported in activeTrips.
private const val TRIP_CELL_OV = 1
/**
 * Each trip is its own power of two, so several can be active at once and each is tested with a
 * bitwise and.
 */
private const val TRIP_CELL_UV = 2
private const val TRIP_IMBALANCE = 4
private const val TRIP_OVERTEMP = 8
private const val TRIP_MODULE_OFFLINE = 16
private const val TRIP_STALE = 32

@Composable
fun CellsScreen(onClose: () -> Unit) {
    // The system back gesture goes to the same onClose that the header arrow calls.
    BackHandler { onClose() }

    val ecu by DashState.ecu.collectAsStateWithLifecycle()
    // Copying the delegated state into a local val gives the null checks below one stable snapshot
    // to work on for this composition.
    val s = ecu

    // With no snapshot the array is 18 zeros, which the tiles show as dead cells; the banner stays
    // off because s is null.
    val cells = s?.cellsMv ?: IntArray(18)
    val mn = s?.cellMinMv
    val mx = s?.cellMaxMv
    val delta = s?.cellDeltaMv
    val temps = s?.modTempsC ?: listOf(null, null, null)
    val dieTemps = s?.dieTempsC ?: listOf(null, null, null)
    // SoC is shown only when the snapshot marks it valid; a null snapshot compares unequal to
    // true, so it counts as not fresh.
    val fresh = s?.socValid == true
    // The average ignores readings of 500 mV or less, the same threshold the tiles use for a live
    // cell; if no reading passes, the average is null.
    val avg = cells.filter { it > 500 }.let { if (it.isNotEmpty()) it.average().toInt() else null }
    // The pack's shared voltage curve: full = socFullV/18, empty = socEmptyCellV.
    val fullMv = s?.let { (it.socFullV * 1000 / 18).toInt() } ?: 4000
    // Example: socFullV 75.6 gives 75.6*1000/18 = 4200 mV per cell, and socEmptyCellV 3.0 gives
    // 3000 mV; without a snapshot the curve runs from 3300 to 4000 mV.
    val emptyMv = s?.let { (it.socEmptyCellV * 1000).toInt() } ?: 3300
    val trips = s?.activeTrips ?: 0

    // Cell over-voltage and imbalance are not owner faults: over-voltage means
    // a full pack, shown as good news rather than a red banner.
    val hardFaults = trips and (TRIP_CELL_OV or TRIP_IMBALANCE).inv()
    // Counts only nonzero readings at or below 500 mV among the first 18 entries.
    val deadCells = cells.take(18).count { it in 1..500 }
    // A module counts as dead when all six of its slots read 500 mV or less, with a missing index
    // counting as 0; for example, indexes 6..11 all at zero mark the second module.
    val deadModule = (0 until 3).any { m -> (0 until 6).all { (cells.getOrNull(m * 6 + it) ?: 0) <= 500 } }
    // Order sets priority: no snapshot shows nothing, a dead module outranks dead cells, and dead
    // cells outrank trip bits. Since hardFaults clears the OV and imbalance bits, trips 9 (OV plus
    // overtemp) leaves 8 and gives the overheating line, while trips 5 leaves 0 and gives no
    // banner.
    val banner = when {
        s == null -> null
        deadModule -> "A battery module is not reporting — do not drive, call Kestrel"
        deadCells > 0 -> "$deadCells cell${if (deadCells == 1) "" else "s"} not reporting — call Kestrel"
        hardFaults != 0 -> ownerFault(hardFaults)
        else -> null
    }
    // packFull reads the raw trips, so it can be true alongside a banner; the when below then
    // shows only the banner.
    val packFull = (trips and TRIP_CELL_OV) != 0

    Column(Modifier.fillMaxSize().background(bgDeep)) {
        // Slim header — pack stats only.
        Row(
            Modifier.fillMaxWidth().background(bgPanel).padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                    tint = textMuted, modifier = Modifier.size(18.dp))
            }
            Text("PACK", color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 4.dp))

            Spacer(Modifier.weight(1f))
            // One stat per module temperature entry, giving three dashes with no snapshot; 0 °C or
            // below shows in accent and above 55 °C in err.
            temps.forEachIndexed { i, t ->
                InlineStat(
                    label = "PACK ${i + 1}",
                    value = if (t != null) "%.0f".format(t) else "—",
                    unit = "°C",
                    valueColor = when {
                        t == null -> textMuted
                        t <= 0f -> accent
                        t > 55f -> err
                        else -> ok
                    },
                )
            }
            InlineStat("SoC", if (fresh) "${s.socPct}" else "—", "%",
                if (fresh) accent else textMuted)

            // Balance at a glance: how many cells are bleeding.
            val bleeding = s?.bleedCount ?: 0
            // The header reads the pack-wide bleedCount, so it switches to Balancing as soon as
            // any cell bleeds.
            Column(Modifier.padding(start = 14.dp)) {
                Text(
                    if (bleeding > 0) "Balancing" else "Balanced",
                    color = ok, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    if (bleeding > 0) "$bleeding cells" else "all cells even",
                    color = textMuted, fontSize = 10.sp,
                )
            }
        }

        // Banner: a hard fault is an owner-facing warning; a pack sitting full
        // is plain good news, never a red alarm.
        when {
            // Only one banner shows, and the fault arm is tested first, so a full pack is
            // announced only when no fault banner applies.
            banner != null -> Row(
                Modifier.fillMaxWidth().background(err.copy(alpha = 0.16f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("!", color = err, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 10.dp))
                Text(banner, color = err, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            packFull -> Row(
                Modifier.fillMaxWidth().background(ok.copy(alpha = 0.14f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("⚡", color = ok, fontSize = 16.sp,
                    modifier = Modifier.padding(end = 10.dp))
                Text("Battery is full — ride free", color = ok, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold)
            }
        }

        // Module rows — label column (name + temps) then six cell tiles.
        Column(Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The three rows split the remaining height equally through weight(1f).
            for (mod in 0 until 3) {
                Row(Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Each module gets the same pack-wide bleed count as its balancing flag.
                    ModuleLabel(
                        moduleIdx = mod + 1,
                        tempC = temps.getOrNull(mod),
                        bmsTempC = dieTemps.getOrNull(mod),
                        balancing = (s?.bleedCount ?: 0) > 0,
                        modifier = Modifier.width(74.dp).fillMaxHeight(),
                    )
                    for (c in 0 until 6) {
                        // Maps module and column to the flat array; for example, mod 2 and c 3
                        // give index 15, labelled C16.
                        val idx = mod * 6 + c
                        CellTile(
                            cellIdx = idx + 1,
                            mv = cells.getOrNull(idx) ?: 0,
                            packAvgMv = avg,
                            cellFullMv = fullMv,
                            cellEmptyMv = emptyMv,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
            }
        }
    }
}

/** Owner-facing line for a hard fault — no DV / per-cell jargon. */
private fun ownerFault(bits: Int): String = when {
    (bits and TRIP_MODULE_OFFLINE) != 0 -> "A battery module is not reporting — do not drive, call Kestrel"
    (bits and TRIP_OVERTEMP) != 0 -> "Battery too hot — let it cool before charging"
    (bits and TRIP_CELL_UV) != 0 -> "Battery very low — charge now"
    (bits and TRIP_STALE) != 0 -> "No battery data — call Kestrel"
    else -> "Battery protection active — call Kestrel"
}

/**
 * Draws a muted label, a bold monospace value in the given colour, then the unit unless it is
 * empty.
 */
@Composable
private fun InlineStat(label: String, value: String, unit: String, valueColor: Color) {
    Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("$label ", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = valueColor, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace)
        if (unit.isNotEmpty())
            Text(unit, color = textMuted, fontSize = 10.sp,
                modifier = Modifier.padding(start = 2.dp))
    }
}

/** Module label column: name + 6-cell pack temp + the module BMS chip with
 *  its balance-activity arrow. */
@Composable
private fun ModuleLabel(
    moduleIdx: Int,
    tempC: Float?,
    bmsTempC: Float?,
    balancing: Boolean,
    modifier: Modifier = Modifier,
) {
    // alive only dims the M label; the temperature colour below is worked out separately.
    val alive = tempC != null // the module reported a temperature
    // The owner's warnings: BMS chip hot paints red; rising early in amber;
    // a balancing module shows a green ⇅ — it is protecting the pack, not broken.
    val bmsColor = when {
        // Heat is checked before balancing, so a balancing chip at 80 °C shows red, at 65 °C
        // amber, and at 50 °C green.
        bmsTempC == null -> textMuted
        bmsTempC > 75f -> err
        bmsTempC > 60f -> warn
        balancing -> ok
        else -> textMuted
    }
    // Thresholds by example: -5 °C gives accent, 20 °C ok, 45 °C warn and 60 °C err.
    val tempColor = when {
        tempC == null -> textMuted
        tempC <= 0f -> accent
        tempC > 55f -> err
        tempC > 40f -> warn
        else -> ok
    }
    Column(
        modifier.background(bgPanel, RoundedCornerShape(8.dp)).padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            "M$moduleIdx",
            color = if (alive) textMain else textMuted,
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            if (tempC != null) "%.1f°".format(tempC) else "—",
            color = tempColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        // The BMS chip: its own die temp, with the balance arrow beside it.
        // Dim grey when the chip doesn't answer at all.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow is green only while balancing; otherwise it is a half-transparent muted
            // grey.
            Text(
                "⇅", fontSize = 11.sp, fontWeight = FontWeight.Bold,
                color = if (balancing) ok else textMuted.copy(alpha = 0.5f),
            )
            Spacer(Modifier.width(3.dp))
            Text(
                if (bmsTempC != null) "%.0f°".format(bmsTempC) else "—",
                color = bmsColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
private fun CellTile(
    cellIdx: Int,
    mv: Int,
    packAvgMv: Int?,
    cellFullMv: Int,
    cellEmptyMv: Int,
    modifier: Modifier = Modifier,
) {
    // A reading above 500 mV counts as live; a reading of 500 or below gets an empty outline and a
    // dash.
    val alive = mv > 500
    // Fill tracks the shared voltage curve: 0 at socEmptyCellV → 1 at the
    // pack's (per-cell) full voltage.
    val span = (cellFullMv - cellEmptyMv).coerceAtLeast(1)
    // Example with empty 3000 and full 4200, so span 1200: 3600 mV gives 0.5, 4300 is clamped to 1
    // and 2900 to 0. coerceAtLeast(1) keeps the division finite if full is not above empty.
    val fill: Float? = if (!alive) null else ((mv - cellEmptyMv).toFloat() / span).coerceIn(0f, 1f)
    val fillColor = if (alive) ok else err

    Column(
        modifier.background(bgPanel, RoundedCornerShape(8.dp))
            .padding(horizontal = 3.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Text("C$cellIdx", color = textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)

        // The gauge: a drawn battery, fluid rising from the bottom.
        Canvas(Modifier.weight(1f).fillMaxWidth().padding(vertical = 3.dp)) {
            // Sizes are in pixels: a 4 px nub, a 2 px gap, then the body from 6 px down to the
            // bottom, 68% of the width and centred.
            val w = size.width
            val h = size.height
            val bodyW = w * 0.68f
            val bodyLeft = (w - bodyW) / 2f
            val tipH = 4f
            val bodyTop = tipH + 2f
            val bodyBottom = h
            val corner = CornerRadius(bodyW * 0.22f, bodyW * 0.22f)

            // The terminal nub.
            drawRoundRect(
                color = textMuted,
                topLeft = Offset(bodyLeft + bodyW * 0.22f, 0f),
                size = Size(bodyW * 0.56f, tipH),
                cornerRadius = CornerRadius(1.5f, 1.5f),
            )
            // Body outline — always drawn, so a dead cell is still visible.
            drawRoundRect(
                color = borderMuted,
                topLeft = Offset(bodyLeft, bodyTop),
                size = Size(bodyW, bodyBottom - bodyTop),
                cornerRadius = corner,
                style = Stroke(width = 1.6f),
            )
            // Fluid — only for a live cell, a vertical gradient of the fill colour.
            if (fill != null && alive) {
                val pad = 2.5f
                val innerTop = bodyTop + pad
                val innerBottom = bodyBottom - pad
                val innerH = innerBottom - innerTop
                // A 5% floor keeps a sliver of fluid visible for a cell at or below empty; for
                // example, an inner height of 100 px with fill 0 still draws 5 px.
                val fluidH = innerH * fill.coerceAtLeast(0.05f)
                val fluidTop = innerBottom - fluidH
                // The gradient spans the whole inner height whatever the fluid level, so a short
                // column shows only its lower, near-opaque end.
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        listOf(fillColor.copy(alpha = 0.55f), fillColor),
                        startY = innerTop,
                        endY = innerBottom,
                    ),
                    topLeft = Offset(bodyLeft + pad, fluidTop),
                    size = Size(bodyW - 2 * pad, fluidH),
                    cornerRadius = CornerRadius(corner.x * 0.7f, corner.y * 0.7f),
                )
            }
        }

        // Shows volts to three decimals; for example, 3612 mV reads "3.612".
        Text(
            if (alive) "%.3f".format(mv / 1000f) else "—",
            color = if (alive) textMain else textMuted,
            fontSize = 11.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}
