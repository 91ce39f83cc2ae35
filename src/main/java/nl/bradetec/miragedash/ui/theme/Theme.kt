package nl.bradetec.miragedash.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Deep navy base, dark navy panels, pale text, cyan accent.
val bgDeep      = Color(0xFF060B18)   // page background
val bgPanelHi   = Color(0xFF0A2540)   // raised / hovered panels
val bgPanel     = Color(0xFF0D1F38)   // panels
val bgPanel2    = Color(0xFF14283F)   // slightly lighter panel
val borderMuted = Color(0xFF1E3958)   // hairline border
val textMain    = Color(0xFFE5F1FF)   // primary text
val textMuted   = Color(0xFF6E8AAE)   // secondary text
val accent      = Color(0xFF00D4FF)   // cyan accent
/**
 * Alpha 0x80 is 128/255, so about 50%.
 */
val accentDim   = Color(0x8000D4FF)   // accent at ~50%
val ok          = Color(0xFF3ADB6F)   // green
val warn        = Color(0xFFFFB454)   // amber
val err         = Color(0xFFE24949)   // red

/**
 * Roles not listed here keep the Material3 dark defaults.
 */
val MirageDark = darkColorScheme(
    primary = accent,
    onPrimary = Color.Black,
    background = bgDeep,
    onBackground = textMain,
    surface = bgPanel,
    onSurface = textMain,
    surfaceVariant = bgPanel2,
    onSurfaceVariant = textMuted,
    error = err,
)

@Composable
fun MirageTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MirageDark, typography = MirageTypography, content = content)
}
