/*
 * Draws the motor readout of one ECU sample as a column of three panels: an RPM level bar, a
 * compact row of motor temperature, bus voltage, direction and status, and a current level bar.
 * MotorBars turns the sample into text, ratios and threshold colours, and passes them to
 * MotorBarCard, which lays out a label and value above a LevelBar. When the sample is null or
 * votolValid is false, every value shows "—" in muted colour and both bars stay empty because
 * their ratios are zero.
 */
package nl.bradetec.miragedash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import nl.bradetec.miragedash.data.DashCompute
import nl.bradetec.miragedash.data.EcuFrame
import nl.bradetec.miragedash.ui.theme.accent
import nl.bradetec.miragedash.ui.theme.bgPanel
import nl.bradetec.miragedash.ui.theme.bgPanel2
import nl.bradetec.miragedash.ui.theme.err
import nl.bradetec.miragedash.ui.theme.ok
import nl.bradetec.miragedash.ui.theme.textMain
import nl.bradetec.miragedash.ui.theme.textMuted
import nl.bradetec.miragedash.ui.theme.warn

/**
 * Motor-side instruments as horizontal bars: RPM, motor temp / DC bus
 * voltage / direction / controller status, and motor current.
 */
@Composable
fun MotorBars(sample: EcuFrame.Sample?, modifier: Modifier = Modifier) {
    // A null sample counts as invalid, so every later use of sample sits behind valid being true.
    val valid = sample?.votolValid == true
    // The bar and its text show the magnitude only; the sign goes to the direction letter, so
    // -7000 displays as 7000 and turns red above 6800.
    val rpm = if (valid) abs(sample.votolRpm) else 0
    val amps = if (valid) sample.votolCurrentA else 0f
    // The -0.5 A dead band stops near-zero noise from flipping the label: -0.4 A still reads
    // "CURRENT", while -3.2 A reads "CURRENT · REGEN".
    val regen = amps < -0.5f

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MotorBarCard(
            label = "MOTOR RPM",
            text = if (valid) rpm.toString() else "—",
            unit = "rpm",
            ratio = rpm / DashCompute.RPM_BAR_MAX,
            color = if (rpm > 6800) err else if (rpm > 5200) warn else accent,
            valid = valid,
        )
        // MOT TEMP · BUS · DIR · STATUS share a second, tighter row.
        val bigPill = 16.sp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(bgPanel, RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text("MOT ", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 1.dp))
                val t = if (valid) sample.votolMotorTempC.toString() + "°" else "—"
                // Thresholds are strict, so 90° stays main text, 95° is warn and 120° is still
                // warn, with red only from 121°.
                Text(t, color = if (!valid) textMuted
                    else if (sample.votolMotorTempC > 120) err
                    else if (sample.votolMotorTempC > 90) warn else textMain,
                    fontSize = bigPill, fontWeight = FontWeight.Bold)
            }
            Row(verticalAlignment = Alignment.Bottom) {
                val v = if (valid) "%.1f".format(sample.votolVoltageV) else "—"
                Text(v, color = if (valid) textMain else textMuted,
                    fontSize = bigPill, fontWeight = FontWeight.Bold)
                Text(" V", color = textMuted, fontSize = 10.sp,
                    modifier = Modifier.padding(bottom = 1.dp))
            }
            // Zero RPM counts as forward, so a stopped motor shows "F".
            val dir = when {
                !valid -> "—"
                sample.votolRpm >= 0 -> "F"
                else -> "R"
            }
            // The "R" check comes first, so reverse is always warn; otherwise a valid forward
            // reading is ok and the "—" case is muted.
            Text(dir, fontSize = bigPill, fontWeight = FontWeight.Bold,
                color = when { dir == "R" -> warn; valid -> ok; else -> textMuted })
            // Codes 0 to 6 have names and any other value, negative ones included, shows "FAULT",
            // which statusColor below paints with err.
            val statusStr = if (!valid) "—" else when (sample.votolStatus) {
                0 -> "IDLE"
                1 -> "RUN"
                2 -> "BRAKE"
                3 -> "READY"
                4 -> "BOOST"
                5 -> "CRUISE"
                6 -> "ECO"
                else -> "FAULT"
            }
            // This mapping must stay in step with statusStr: 3 to 6 share accent, and anything
            // outside 0..6 gets err to match "FAULT".
            val statusColor = when {
                !valid -> textMuted
                sample.votolStatus == 0 -> textMuted
                sample.votolStatus == 1 -> ok
                sample.votolStatus == 2 -> warn
                sample.votolStatus in 3..6 -> accent
                else -> err
            }
            Text(statusStr, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = statusColor)
        }
        // The ratio uses the absolute current, so a regen value of -30 A fills the same length as
        // +30 A.
        MotorBarCard(
            label = if (regen) "CURRENT · REGEN" else "CURRENT",
            text = if (valid) "%.1f".format(amps) else "—",
            unit = "A",
            ratio = abs(amps) / DashCompute.AMPS_BAR_MAX,
            color = when { regen -> ok; abs(amps) > 60f -> err; abs(amps) > 40f -> warn; else -> accent },
            valid = valid,
        )
    }
}

/** Card with a label row holding the large value text, above a level bar. */
@Composable
private fun MotorBarCard(label: String, text: String, unit: String, ratio: Float, color: Color, valid: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(label, color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).padding(bottom = 4.dp))
            Text(text, color = if (valid) textMain else textMuted,
                fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
            Text(" $unit", color = textMuted, fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 2.dp))
        }
        Spacer(Modifier.height(6.dp))
        LevelBar(ratio = ratio, color = color, modifier = Modifier.fillMaxWidth().height(10.dp))
    }
}

@Composable
private fun LevelBar(ratio: Float, color: Color, modifier: Modifier) {
    // Ratios beyond the range are clamped, so an overshoot draws a full bar and a negative ratio
    // draws only the track.
    val r = ratio.coerceIn(0f, 1f)
    Canvas(modifier = modifier) {
        val h = size.height
        val w = size.width
        // A corner radius of half the height gives both the track and the fill fully rounded pill
        // ends.
        val corner = CornerRadius(h / 2f, h / 2f)
        drawRoundRect(color = bgPanel2, topLeft = Offset.Zero, size = Size(w, h), cornerRadius = corner)
        if (r > 0f) {
            // The fill is never shorter than the bar height, so a tiny nonzero ratio still shows a
            // round cap: with w = 300 and h = 10, r = 0.01 gives 3, which is raised to 10.
            val fill = (w * r).coerceAtLeast(h)
            // The gradient ends at the fill's own width, so every fill runs from 60% alpha to full
            // colour however long it is.
            drawRoundRect(
                brush = Brush.horizontalGradient(listOf(color.copy(alpha = 0.6f), color), endX = fill),
                topLeft = Offset.Zero, size = Size(fill, h), cornerRadius = corner,
            )
        }
    }
}
