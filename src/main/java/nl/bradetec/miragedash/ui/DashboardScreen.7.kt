package nl.bradetec.miragedash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.miragedash.data.EcuFrame
import nl.bradetec.miragedash.ui.theme.bgPanel
import nl.bradetec.miragedash.ui.theme.err
import nl.bradetec.miragedash.ui.theme.ok
import nl.bradetec.miragedash.ui.theme.textMain
import nl.bradetec.miragedash.ui.theme.textMuted

/** Trip + reset, totals and trip-computer status. */
@Composable
private fun BottomStrip(
    sample: EcuFrame.Sample?,
    tripKm: Float,
    onResetTrip: () -> Unit,
    speedKmh: Float,
    gpsFix: Boolean,
) {
    // SpaceBetween keeps the first group at the left edge and the status column at the right.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Trip + reset, pinned left.
        Row(verticalAlignment = Alignment.Bottom) {
            // Rounds to two decimals using the default locale, so 3.456 shows as "3.46", or "3,46"
            // where a comma is the separator.
            StripBigCell("TRIP", "${"%.2f".format(tripKm)}", "km", textMain)
            IconButton(onClick = onResetTrip) {
                Icon(Icons.Outlined.Restore, contentDescription = "Reset trip",
                    tint = textMuted)
            }
        }

        // Total odometer, dimmed to "—" until the first sample arrives.
        StripBigCell(
            label = "TOTAL ODOMETER",
            value = sample?.let { "%.1f".format(it.totalKm) } ?: "—",
            unit = "km",
            valueColor = if (sample != null) textMain else textMuted,
        )

        // Lifetime energy, dimmed until received.
        StripBigCell(
            label = "LIFETIME",
            value = sample?.let { "%.1f".format(it.lifetimeKwh) } ?: "—",
            unit = "kWh",
            valueColor = if (sample != null) textMain else textMuted,
        )

        // Right-aligned status + 45 km/h limit.
        Column(horizontalAlignment = Alignment.End) {
            // Before the first sample this counts as no trips, so the status reads "OK".
            val trips = sample?.activeTrips ?: 0
            // Any nonzero trip mask shows in the error colour. The first name from
            // EcuFrame.tripNames is shown, or "FAULT" when it yields no names.
            Text(
                text = if (trips == 0) "OK" else EcuFrame.tripNames(trips).firstOrNull() ?: "FAULT",
                color = if (trips != 0) err else ok,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // The limit only turns red with a GPS fix and a speed strictly above 45, so 45.0 stays
            // muted and any speed stays muted without a fix.
            Text(
                text = "limit 45 km/h",
                color = if (gpsFix && speedKmh > 45f) err else textMuted,
                fontSize = 10.sp,
            )
        }
    }
}
