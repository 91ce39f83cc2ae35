package nl.bradetec.miragedash.ui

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.miragedash.data.DashCompute
import nl.bradetec.miragedash.data.EcuFrame
import nl.bradetec.miragedash.ui.theme.accent
import nl.bradetec.miragedash.ui.theme.bgPanel
import nl.bradetec.miragedash.ui.theme.textMuted

@Composable
private fun InfoStack(
    sample: EcuFrame.Sample?,
    tripKm: Float,
    onResetTrip: () -> Unit,
    showMotorBars: Boolean,
    modifier: Modifier,
) {
    // `fresh` is false both with no sample and with a sample whose `socValid` is false, so stale
    // SoC hides every range figure behind a dash.
    val fresh = sample?.socValid == true
    val remaining = if (sample != null) DashCompute.remainingKm(sample) else 0
    // With no sample the max falls back to 1, never 0, and `remaining` to 0.
    val maxRange = if (sample != null) DashCompute.maxRangeKm(sample) else 1

    Column(modifier, verticalArrangement = Arrangement.Center) {
        // --- Restbereik-kaart ---
        Column(
            Modifier
                .fillMaxWidth()
                .background(bgPanel, RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Text("REMAINING", color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    if (fresh) "$remaining" else "—",
                    color = if (fresh) accent else textMuted,
                    fontSize = 64.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 66.sp,
                )
                Text(" km", color = textMuted, fontSize = 16.sp, modifier = Modifier.padding(bottom = 10.dp))
            }
            Spacer(Modifier.height(10.dp))
            // A stale sample draws an empty bar even though `remaining` was still computed from
            // it.
            RangeBar(
                value = if (fresh) remaining else 0,
                max = maxRange,
                modifier = Modifier.fillMaxWidth().height(12.dp),
            )
            Spacer(Modifier.height(6.dp))
            // The `!!` cannot throw here because `fresh` is only true when `sample` is non-null.
            Text(
                if (fresh) "of $maxRange km max @ ${sample!!.socPct}% SoC" else "—",
                color = textMuted, fontSize = 11.sp,
            )
        }

        // --- Motorbalken (optioneel) ---
        if (showMotorBars) {
            Spacer(Modifier.height(8.dp))
            // `MotorBars` receives the sample unchecked, so it may be null.
            MotorBars(sample, Modifier.fillMaxWidth())
        }
    }
}
