/*
 * Draws the landscape battery on a fixed-size canvas. The outline colour and the fill both depend
 * on `fresh`, so stale data shows an empty, muted shell. Coordinates inside the Canvas are pixels,
 * not dp.
 */
package nl.bradetec.miragedash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import nl.bradetec.miragedash.ui.theme.borderMuted
import nl.bradetec.miragedash.ui.theme.err
import nl.bradetec.miragedash.ui.theme.ok
import nl.bradetec.miragedash.ui.theme.textMain
import nl.bradetec.miragedash.ui.theme.warn

/**
 * Horizontal 320 x 140 dp battery gauge. The fill width tracks SOC and is
 * only drawn while the data is `fresh`; stale data shows a muted outline.
 */
@Composable
fun BatteryGraphic(
    socPct: Int,
    fresh: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(width = 320.dp, height = 140.dp)) {
        val cornerR = 18f
        val borderW = 8f
        val bodyL = borderW * 1.5f
        val bodyT = borderW * 3f
        // Reserves borderW * 5.5 = 44 px on the right for the terminal nub. The nub starts 4 px
        // past bodyR and is 24 px wide.
        val bodyR = size.width - borderW * 5.5f
        val bodyB = size.height - borderW * 3f
        val termW = borderW * 3f
        // The terminal is 60 px shorter than the body and drawn 30 px lower, so it sits vertically
        // centred on the body's right edge.
        val termH = (bodyB - bodyT) - borderW * 7.5f

        val outline = if (fresh) textMain else borderMuted
        drawRoundRect(
            color = outline,
            topLeft = Offset(bodyL, bodyT),
            size = Size(bodyR - bodyL, bodyB - bodyT),
            cornerRadius = CornerRadius(cornerR, cornerR),
            style = Stroke(width = borderW),
        )
        drawRect(
            color = outline,
            topLeft = Offset(bodyR + borderW * 0.5f, bodyT + borderW * 3.75f),
            size = Size(termW, termH),
        )

        // A SOC of 0 draws no fill at all. Colour thresholds work out as 40 → ok, 39 → warn, 14 →
        // err.
        if (fresh && socPct > 0) {
            val color = when {
                socPct >= 40 -> ok
                socPct >= 15 -> warn
                else -> err
            }
            val pad = borderW + 6f
            // The fill is inset 14 px (the stroke width plus 6) from each side, and its width
            // scales that inner span linearly. At 50 % it covers half the space between the
            // insets.
            val w = (bodyR - pad - (bodyL + pad)) * (socPct / 100f)
            drawRoundRect(
                color = color,
                topLeft = Offset(bodyL + pad, bodyT + pad),
                size = Size(w, (bodyB - bodyT) - pad * 2f),
                cornerRadius = CornerRadius(10f, 10f),
            )
        }
    }
}
