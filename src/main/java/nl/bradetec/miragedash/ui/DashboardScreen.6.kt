package nl.bradetec.miragedash.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.miragedash.ui.theme.accentDim
import nl.bradetec.miragedash.ui.theme.bgPanel
import nl.bradetec.miragedash.ui.theme.textMuted

// A card with a label, a value with its unit, and an action icon button.
@Composable
private fun InfoCardWithAction(
    label: String, value: String, unit: String,
    valueColor: Color, actionIcon: ImageVector, onAction: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text all width left after the icon button, keeping the button at the
        // right edge at its own size.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(value, color = valueColor, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
                // Bottom alignment sets the unit on the value's bottom edge; the 4dp padding
                // raises it from there. The leading space separates it from the number.
                Text(" $unit", color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
            }
        }
        IconButton(onClick = onAction) {
            // The spoken description is always "Reset", whatever icon or action the caller passes,
            // so screen readers announce every use of this card as a reset.
            Icon(actionIcon, contentDescription = "Reset", tint = accentDim)
        }
    }
}
