/*
 * Draws a circular speedometer in two layers: a canvas holding faint ellipses below the centre, a
 * grey track circle, a speed arc and a red limit tick, with the speed number and unit label
 * centred on top. The arc and the tick use the same mapping, where 160 km/h fills a 280-degree
 * sweep, so the tick sits exactly where the arc ends at the limit speed. The arc and the number
 * follow one colour rule: muted without a GPS fix, error colour above the limit, otherwise accent
 * or main text. Nothing is remembered, so every drawing comes straight from the parameters.
 */
package nl.bradetec.miragedash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import nl.bradetec.miragedash.ui.theme.accent
import nl.bradetec.miragedash.ui.theme.borderMuted
import nl.bradetec.miragedash.ui.theme.err
import nl.bradetec.miragedash.ui.theme.textMain
import nl.bradetec.miragedash.ui.theme.textMuted

@Composable
fun SpeedRing(
    speedKmh: Float,
    limitKmh: Float,
    gpsFix: Boolean,
    sourceLabel: String? = null,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // The radius is 44% of the shorter side, so a 400 x 300 canvas gives a radius of 132.
            val baseR = min(size.width, size.height) * 0.44f

            // ── Ellipses beneath the ring ────────────────────────
            val puddleCenter = Offset(cx, cy + baseR * 0.55f)
            // Each of the five ellipses grows wider, taller and fainter in turn: the radius goes
            // from 1.05 to 1.37 of baseR, alpha from 0.25 to 0.09, and stroke width from 2 to 1.
            for (i in 0 until 5) {
                val a = (0.25f - i * 0.04f).coerceAtLeast(0.04f)
                val r = baseR * (1.05f + i * 0.08f)
                val ellipseHeight = r * (0.25f + i * 0.05f) * 2f
                drawOval(
                    color = accent.copy(alpha = a),
                    topLeft = Offset(puddleCenter.x - r, puddleCenter.y - ellipseHeight / 2f),
                    size = Size(r * 2f, ellipseHeight),
                    style = Stroke(width = 2f - i * 0.25f),
                )
            }

            // ── Track ────────────────────────────────────────────
            drawCircle(
                color = borderMuted,
                radius = baseR,
                center = Offset(cx, cy),
                style = Stroke(width = 4f),
            )

            // ── Progress arc ─────────────────────────────────────
            val maxSpeedKmh = 160f
            // The speed is clamped to 0..1 of full scale, so negative speeds give no arc and
            // speeds over 160 give a full one. For example, 80 km/h gives 140 degrees.
            val arcDeg = (speedKmh / maxSpeedKmh).coerceIn(0f, 1f) * 280f
            // A missing fix is checked first, so it overrides the overspeed colour.
            val arcColor = when {
                !gpsFix -> borderMuted
                speedKmh > limitKmh -> err
                else -> accent
            }
            // Compose measures angles clockwise from three o'clock, so 130 degrees starts at lower
            // left. The 8 px inset puts the centre of the stroke on radius baseR - 8.
            drawArc(
                color = arcColor,
                startAngle = 130f,
                sweepAngle = arcDeg,
                useCenter = false,
                topLeft = Offset(cx - baseR + 8f, cy - baseR + 8f),
                size = Size(baseR * 2f - 16f, baseR * 2f - 16f),
                style = Stroke(width = 14f, cap = StrokeCap.Round),
            )

            // ── Limit marker ─────────────────────────────────────
            val limitAngleDeg = 130f + 280f * (limitKmh / maxSpeedKmh).coerceIn(0f, 1f)
            // Because screen y points down, cos and sin follow the same clockwise angles as
            // drawArc. For example, a 100 km/h limit gives 130 + 175 = 305 degrees.
            val rad = Math.toRadians(limitAngleDeg.toDouble())
            // The tick runs inward, from 2 px to 22 px inside the track.
            val markerStartR = baseR - 2f
            val markerEndR = baseR - 22f
            val sx = cx + markerStartR * cos(rad).toFloat()
            val sy = cy + markerStartR * sin(rad).toFloat()
            val ex = cx + markerEndR * cos(rad).toFloat()
            val ey = cy + markerEndR * sin(rad).toFloat()
            drawLine(
                color = err,
                start = Offset(sx, sy),
                end = Offset(ex, ey),
                strokeWidth = 4f,
            )
        }

        // ── Speed number ─────────────────────────────────────────
        Box(contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // toInt truncates, so 59.9 km/h shows as 59. Without a fix, a dash replaces the
                // number.
                Text(
                    text = if (gpsFix) speedKmh.toInt().toString() else "—",
                    color = when {
                        !gpsFix -> textMuted
                        speedKmh > limitKmh -> err
                        else -> textMain
                    },
                    fontSize = 220.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 220.sp,
                )
                // When a source label is given, it follows the unit after a middle dot.
                Text(
                    text = "KM/H" + (if (sourceLabel != null) " · $sourceLabel" else ""),
                    color = textMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
