package nl.bradetec.miragedash.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Deep navy base, dark navy panels, pale text, cyan accent.
val BgDeep      = Color(0xFF060B18)   // page background
val BgPanelHi   = Color(0xFF0A2540)   // raised / hovered panels
val BgPanel     = Color(0xFF0D1F38)   // panels
val BgPanel2    = Color(0xFF14283F)   // slightly lighter panel
val BorderMuted = Color(0xFF1E3958)   // hairline border
val TextMain    = Color(0xFFE5F1FF)   // primary text
val TextMuted   = Color(0xFF6E8AAE)   // secondary text
val Accent      = Color(0xFF00D4FF)   // cyan accent
/**
 * Alpha 0x80 is 128/255, so about 50%.
 */
val AccentDim   = Color(0x8000D4FF)   // accent at ~50%
val Ok          = Color(0xFF3ADB6F)   // green
val Warn        = Color(0xFFFFB454)   // amber
val Err         = Color(0xFFE24949)   // red

/**
 * Roles not listed here keep the Material3 dark defaults.
 */
val MirageDark = darkColorScheme(
    primary = Accent,
    onPrimary = Color.Black,
    background = BgDeep,
    onBackground = TextMain,
    surface = BgPanel,
    onSurface = TextMain,
    surfaceVariant = BgPanel2,
    onSurfaceVariant = TextMuted,
    error = Err,
)

@Composable
fun MirageTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MirageDark, typography = MirageTypography, content = content)
}
