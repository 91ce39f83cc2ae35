/*
 * Draws an upright, pill-like battery whose size comes entirely from the caller's modifier. A
 * small cap sits in the 24 px top margin, above a stroked body 85 % of the width wide. When data
 * is fresh and SOC is above zero, a gradient fill grows upward from the inner bottom, and a faint
 * horizontal glow band marks its top edge. All geometry is recomputed from the current canvas size
 * on every draw.
 */
package nl.bradetec.miragedash.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke

import nl.bradetec.miragedash.ui.theme.borderMuted
import nl.bradetec.miragedash.ui.theme.err
import nl.bradetec.miragedash.ui.theme.ok
import nl.bradetec.miragedash.ui.theme.warn

/**
 * Upright battery visualization. The fill level tracks SOC, the fill colour
 * is threat-coded (ok ≥ 40 %, warn ≥ 15 %, err below), and a soft glow is
 * drawn at the fill edge. [voltageLabel] is accepted but not drawn.
 */
@Composable
fun FatBattery(
    socPct: Int,
    fresh: Boolean,
    voltageLabel: String,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height

        // A corner radius of 0.42 × width is close to half the body width (0.425 × width), which
        // rounds the ends almost fully.
        val r = w * 0.42f
        val bodyTop = 24f
        val bodyBottom = h - 24f
        // Centres the body, leaving 7.5 % of the width free on each side.
        val bodyLeft = (w - w * 0.85f) / 2f
        val bodyRight = bodyLeft + 0.85f * w
        val borderW = 5f

        // ── Terminal cap (the little nub on top) ────────────────────────
        val capW = (bodyRight - bodyLeft) * 0.35f
        val capLeft = bodyLeft + (bodyRight - bodyLeft - capW) / 2f
        // The cap spans from bodyTop - 14 up to bodyTop, so it rests directly on the outline's top
        // edge.
        drawRoundRect(
            color = borderMuted,
            topLeft = Offset(capLeft, bodyTop - 14f),
            size = Size(capW, 14f),
            cornerRadius = CornerRadius(4f, 4f),
        )

        // ── Body outline ────────────────────────────────────────────────
        drawRoundRect(
            color = borderMuted,
            topLeft = Offset(bodyLeft, bodyTop),
            size = Size(bodyRight - bodyLeft, bodyBottom - bodyTop),
            cornerRadius = CornerRadius(r, r),
            style = Stroke(width = borderW),
        )

        // ── Fill ────────────────────────────────────────────────────────
        if (fresh && socPct > 0) {
            // The caller's check already rules out values at or below 0, so only the upper bound
            // matters here. A reported 120 draws as a full 100 %.
            val clamp = socPct.coerceIn(0, 100)
            val fillColor = when {
                clamp >= 40 -> ok
                clamp >= 15 -> warn
                else -> err
            }
            val pad = borderW + 6f
            val innerTop = bodyTop + pad
            val innerBottom = bodyBottom - pad
            // The fill is anchored at innerBottom and grows upward. For example, a 200 px inner
            // height at 30 % gives a 60 px fill with the warn colour, and fillTop = innerBottom -
            // 60.
            val fillH = (innerBottom - innerTop) * (clamp / 100f)
            val fillTop = innerBottom - fillH

            // Vertical gradient for a "liquid filling" feel.
            val brush = Brush.verticalGradient(
                colors = listOf(fillColor.copy(alpha = 0.55f), fillColor),
                startY = innerTop,
                endY = innerBottom,
            )
            // The gradient runs over the whole inner height rather than just the fill. A low fill
            // therefore shows only the nearly opaque bottom end, while a full one shows the full
            // 0.55-to-1 alpha range.
            drawRoundRect(
                brush = brush,
                topLeft = Offset(bodyLeft + pad, fillTop),
                size = Size(bodyRight - bodyLeft - 2 * pad, fillH),
                cornerRadius = CornerRadius(r * 0.7f, r * 0.7f),
            )

            // Soft glow band centred on the fill level.
            val highlight = fillColor.copy(alpha = 0.35f)
            // The band is 24 px tall and centred on fillTop. It is transparent at both ends and
            // brightest exactly at the fill edge, and it spans the full body width, reaching over
            // the inner padding and the outline stroke.
            val glowRect = Rect(bodyLeft, fillTop - 12f, bodyRight, fillTop + 12f)
            drawRoundRect(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        highlight,
                        Color.Transparent,
                    ),
                    startY = glowRect.top,
                    endY = glowRect.bottom,
                ),
                topLeft = Offset(glowRect.left, glowRect.top),
                size = Size(glowRect.width, glowRect.height),
                cornerRadius = CornerRadius.Zero,
            )
        }
    }
}
