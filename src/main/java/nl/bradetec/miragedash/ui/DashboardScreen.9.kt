package nl.bradetec.miragedash.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import nl.bradetec.miragedash.ui.theme.textMuted

// Small muted label drawn above a value.
@Composable
private fun StripCell(
    label: String,
    value: String,
    valueColor: Color,
) {
    // Start and Top are Column's defaults, so label and value stack flush left with no gap.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = label,
            color = textMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Only the value takes the caller's color; the label always uses textMuted.
        Text(
            text = value,
            color = valueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
