/*
 * Draws a range gauge on a Canvas: a full-width rounded track first, then a left-anchored gradient
 * fill whose width and color both come from one clamped ratio.
 */
package nl.bradetec.miragedash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import nl.bradetec.miragedash.ui.theme.bgPanel2
import nl.bradetec.miragedash.ui.theme.err
import nl.bradetec.miragedash.ui.theme.ok
import nl.bradetec.miragedash.ui.theme.warn

/**
 * A slim rounded bar that fills from the left in proportion to the remaining
 * range, colored [ok], [warn] or [err] depending on that ratio.
 */
@Composable
fun RangeBar(remainingKm: Int, maxKm: Int, modifier: Modifier = Modifier) {
    // A zero or negative maxKm yields an empty bar, and remaining above max clamps to full; for
    // example, 120 of 300 km gives 0.4.
    val ratio = if (maxKm > 0) (remainingKm.toFloat() / maxKm).coerceIn(0f, 1f) else 0f
    // Thresholds are inclusive at their lower bound, so 0.40 is ok, 0.15 is warn, and 0.149 is
    // err.
    val color = when {
        ratio >= 0.40f -> ok
        ratio >= 0.15f -> warn
        else           -> err
    }

    Canvas(modifier = modifier) {
        val h = size.height
        val w = size.width
        // A radius of half the height makes both ends semicircular.
        val r = h / 2f
        drawRoundRect(
            color = bgPanel2,
            topLeft = Offset.Zero,
            size = Size(w, h),
            cornerRadius = CornerRadius(r, r),
        )
        if (ratio > 0f) {
            // A tiny ratio still draws at least a circle; with w=200 and h=8, ratio 0.01 gives 2,
            // raised to 8.
            val fillW = (w * ratio).coerceAtLeast(h)
            // Ending the gradient at fillW means the full color is always reached at the fill's
            // right edge.
            val brush = Brush.horizontalGradient(
                colors = listOf(color.copy(alpha = 0.6f), color),
                startX = 0f,
                endX = fillW,
            )
            drawRoundRect(
                brush = brush,
                topLeft = Offset.Zero,
                size = Size(fillW, h),
                cornerRadius = CornerRadius(r, r),
            )
        }
    }
}
