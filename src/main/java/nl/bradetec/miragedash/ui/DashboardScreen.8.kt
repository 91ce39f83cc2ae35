package nl.bradetec.miragedash.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.miragedash.ui.theme.textMuted

@Composable
private fun StripBigCell(label: String, value: String, unit: String, valueColor: Color) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            color = textMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Bottom alignment lines the small unit up with the lower edge of the large value instead
        // of centring it.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = valueColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 24.sp,
            )
            // The leading space separates the unit from the value, and the 2.dp bottom padding
            // lifts the small unit text off the row's shared bottom edge.
            Text(
                text = " $unit",
                color = textMuted,
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }
    }
}
