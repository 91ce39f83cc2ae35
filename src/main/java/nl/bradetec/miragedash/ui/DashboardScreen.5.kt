package nl.bradetec.miragedash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.miragedash.ui.theme.bgPanel
import nl.bradetec.miragedash.ui.theme.textMuted

// Dashboard card that stacks a muted label over a large value and its unit.
@Composable
private fun InfoCard(label: String, value: String, unit: String, valueColor: Color) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(label, color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        // Bottom alignment lines up the small unit with the bottom of the value instead of
        // centring it.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = valueColor, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
            // The leading space separates the unit from the value, and the 4dp bottom padding
            // raises the 12sp unit off the bottom edge toward the large value's text line.
            Text(" $unit", color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        }
    }
}
