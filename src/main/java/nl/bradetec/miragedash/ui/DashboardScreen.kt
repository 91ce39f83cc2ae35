/*
 * Renders the main riding dashboard in Compose from shared state flows: ECU samples, speed and its
 * source, trip distance, ECU status text and the dongle preference. DashboardScreen reads those
 * flows on each composition, decodes the turn and beam bits, and passes plain values down to
 * private composables for the top bar, battery column, speed gauge, range card and bottom strip. A
 * null sample means nothing has arrived yet, and each child here falls back to a dash or a muted
 * colour. Trip reset and settings navigation go out through callbacks, and TurnSignalClick turns
 * indicator changes into beeps and spoken announcements.
 */
package nl.bradetec.miragedash.ui

import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import nl.bradetec.miragedash.R
import nl.bradetec.miragedash.data.DashCompute
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.data.EcuFrame
import nl.bradetec.miragedash.data.Prefs
import nl.bradetec.miragedash.ui.theme.accent
import nl.bradetec.miragedash.ui.theme.accentDim
import nl.bradetec.miragedash.ui.theme.bgDeep
import nl.bradetec.miragedash.ui.theme.bgPanel
import nl.bradetec.miragedash.ui.theme.bgPanelHi
import nl.bradetec.miragedash.ui.theme.err
import nl.bradetec.miragedash.ui.theme.ok
import nl.bradetec.miragedash.ui.theme.textMain
import nl.bradetec.miragedash.ui.theme.textMuted

/**
 * Collects every flow with collectAsStateWithLifecycle, so collection pauses while the lifecycle
 * is below STARTED and the screen recomposes whenever any flow emits. The only local UI state is
 * showCells, kept across configuration changes by rememberSaveable.
 */
@Composable
fun DashboardScreen(onOpenSettings: () -> Unit) {
    val ecu by DashState.ecu.collectAsStateWithLifecycle()
    val speed by DashState.speedKmh.collectAsStateWithLifecycle()
    val speedValid by DashState.speedValid.collectAsStateWithLifecycle()
    val speedSource by DashState.speedSource.collectAsStateWithLifecycle()
    val votolOn by Prefs.votolDongle.collectAsStateWithLifecycle()
    val ecuStatus by DashState.ecuStatus.collectAsStateWithLifecycle()
    val tripKm by DashState.tripKm.collectAsStateWithLifecycle()

    // Cell-voltage detail screen, opened by tapping the battery.
    var showCells by rememberSaveable { mutableStateOf(false) }
    // While showCells is true, the cell screen replaces the whole dashboard and nothing below is
    // composed; its close callback clears the flag to return here.
    if (showCells) { CellsScreen { showCells = false }; return }

    // Remembered without keys, so the gradient is built once rather than on every recomposition
    // caused by frequent speed and ECU updates.
    val bgBrush = remember {
        Brush.radialGradient(colors = listOf(bgPanelHi, bgDeep), radius = 1100f)
    }

    // Copied to a local val so the delegated property is read once and the null checks below can
    // smart-cast it.
    val sample = ecu
    // instruments is a bitmask, and with no sample it is 0, so all three indicators read as off.
    // Example: 0x09 gives left on (bit 0x01) and beam on (bit 0x08), with right off.
    val instr  = sample?.instruments ?: 0
    val leftOn  = (instr and 0x01) != 0
    val rightOn = (instr and 0x02) != 0
    val beamOn  = (instr and 0x08) != 0

    // Called on every composition with the decoded flags; its effects are keyed on them, so sound
    // starts only when a flag changes.
    TurnSignalClick(leftOn, rightOn)

    Box(Modifier.fillMaxSize().background(bgBrush)) {
        // The top bar and bottom strip take their natural height, and the middle row, weighted 1,
        // fills whatever height is left between them.
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp)) {

            // Top status bar
            TopBar(beamOn = beamOn, ecuStatus = ecuStatus,
                ecuAlive = ecu != null, onOpenSettings = onOpenSettings)

            Spacer(Modifier.height(2.dp))

            // Upper area: battery + gauge + info stack
            Row(
                Modifier.weight(1f).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fat vertical battery + SOC + voltage back-up
                val fresh = sample?.socValid == true
                // A stale SOC is passed as 0 so the battery and its label never show an old
                // percentage.
                val socPct = if (fresh) sample.socPct else 0
                // String.format uses the default locale, so 52.34 shows as "52.3V", or "52,3V"
                // where the locale uses a decimal comma; with no sample, the dash keeps the column
                // laid out.
                val voltLabel = if (sample != null) "%.1fV".format(sample.packVolts) else "—"
                // Battery on the left; tapping it opens the cell-voltage screen.
                Column(
                    Modifier.width(88.dp).fillMaxHeight()
                        .clickable { showCells = true },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Weighted so the battery takes whatever height the three labels below leave
                    // in the 88 dp column.
                    FatBattery(socPct, fresh, voltLabel,
                        Modifier.weight(1f).fillMaxWidth().padding(vertical = 6.dp))
                    // The percentage label follows the same freshness rule: "73%" when socValid,
                    // and a muted dash otherwise, even when a sample exists.
                    Text(if (fresh) "$socPct%" else "—",
                        color = if (fresh) textMain else textMuted,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(voltLabel, color = textMuted, fontSize = 11.sp)
                    // the battery column opens cell detail on tap; this hint makes it obvious
                    Spacer(Modifier.height(2.dp))
                    Text("TAP", color = accentDim, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.width(10.dp))

                // Speed gauge flanked by the turn indicators; brake badge at the bottom.
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                        BigTurnIndicator(leftOn, right = false)
                        // sourceLabel is passed only when the dongle preference is on, so the
                        // speed source name appears only in that mode; gpsFix comes from
                        // speedValid whatever the source.
                        SpeedRing(speed, limitKmh = DashCompute.SPEED_LIMIT_KMH, gpsFix = speedValid,
                            sourceLabel = if (votolOn) speedSource.name else null,
                            modifier = Modifier.weight(1f).fillMaxHeight())
                        BigTurnIndicator(rightOn, right = true)
                    }
                    // The brake badge needs all three: the dongle enabled, a sample whose Votol
                    // fields are marked valid, and votolStatus exactly 2. Any other status value,
                    // or a missing sample, hides it.
                    val braking = votolOn && sample?.votolValid == true && sample.votolStatus == 2
                    if (braking) {
                        // Drawn after the gauge row inside the same Box, so it overlays the bottom
                        // of the gauge instead of taking space of its own; the 0xCC alpha keeps it
                        // slightly translucent.
                        Row(
                            Modifier.align(Alignment.BottomCenter)
                                .background(Color(0xCCB71C1C), RoundedCornerShape(8.dp))
                                .padding(horizontal = 14.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Icon(Icons.Filled.Warning, contentDescription = "Brake",
                                modifier = Modifier.size(18.dp), tint = Color.White)
                            Text("BRAKE", color = Color.White,
                                fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                Spacer(Modifier.width(10.dp))

                // Right side info stack
                InfoStack(
                    sample = sample, tripKm = tripKm,
                    onResetTrip = { DashState.resetTrip() }, showMotorBars = votolOn,
                    modifier = Modifier.width(230.dp).fillMaxHeight().padding(vertical = 6.dp))
            }

            // Bottom strip
            BottomStrip(sample = sample, tripKm = tripKm,
                onResetTrip = { DashState.resetTrip() }, speedKmh = speed, gpsFix = speedValid)
        }
    }
}

/**
 * Logo, ECU link dot and status text sit on the left, and the weighted spacer pushes the beam
 * indicator and settings button to the right edge. ecuAlive reflects only whether any sample has
 * been received, while ecuStatus is shown as given.
 */
@Composable
private fun TopBar(beamOn: Boolean, ecuStatus: String, ecuAlive: Boolean, onOpenSettings: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(id = R.drawable.logo_voltron),
            contentDescription = "Voltron",
            modifier = Modifier.height(26.dp),
        )
        Spacer(Modifier.width(10.dp))
        StatusDot(ecuAlive)
        Spacer(Modifier.width(6.dp))
        // The status text takes the ok colour only when a sample exists, matching the dot beside
        // it.
        Text(ecuStatus, color = if (ecuAlive) ok else textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.weight(1f))
        BeamIndicator(beamOn)
        Spacer(Modifier.width(4.dp))
        IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = Color.White) }
    }
}

/**
 * Arrows are fixed at 120 dp on both sides of the gauge. Inactive arrows are drawn in a dim fixed
 * colour instead of being removed, so the gauge width does not shift when a signal blinks.
 */
@Composable
private fun BigTurnIndicator(active: Boolean, right: Boolean) {
    val icon = if (right) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowLeft
    val label = if (right) "Right turn signal" else "Left turn signal"
    val tint = if (active) ok else Color(0xFF1B2C44)
    Icon(icon, label, tint = tint, modifier = Modifier.size(120.dp))
}

/**
 * A 22 dp icon placed just left of the settings button; its inactive tint is the same dim colour
 * as the inactive turn arrows.
 */
@Composable
private fun BeamIndicator(active: Boolean) {
    // When active, the light-blue tint distinguishes the high beam from the ok colour used for
    // turn and status indicators.
    Icon(
        Icons.Filled.Highlight, "High beam",
        tint = if (active) Color(0xFF4FC3F7) else Color(0xFF1B2C44),
        modifier = Modifier.size(22.dp),
    )
}

/**
 * Gives audible feedback for the turn signals and draws nothing. Whenever a side becomes on,
 * including when it is already on at first composition, it plays a 60 ms acknowledge tone. Once
 * text-to-speech is ready, it also says "turning left" or "turning right", at most once per 4
 * seconds per side.
 */
@Composable
private fun TurnSignalClick(leftOn: Boolean, rightOn: Boolean) {
    val context = LocalContext.current
    // The ToneGenerator constructor can throw when the audio stream is unavailable. runCatching
    // turns that into null, and every use goes through ?., so the screen works silently without
    // it. Volume 100 is the top of the 0..100 range.
    val toneGen = remember { runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) }.getOrNull() }
    val ttsReady = remember { mutableStateOf(false) }
    // The engine initialises asynchronously. Its callback sets ttsReady on SUCCESS, and until then
    // speech is skipped rather than queued. The language is set right after construction.
    val tts = remember {
        TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) ttsReady.value = true
        }.also { it.language = Locale.US }
    }
    // Wall-clock time of the last announcement for each side; starting at 0 means the first blink
    // after launch always qualifies.
    var lastSpokenLeftMs by remember { mutableLongStateOf(0L) }
    var lastSpokenRightMs by remember { mutableLongStateOf(0L) }

    // Keyed on Unit, so cleanup runs only when this composable leaves the composition. It releases
    // the tone generator and shuts down the speech engine created in remember.
    DisposableEffect(Unit) {
        onDispose { toneGen?.release(); tts.shutdown() }
    }

    // Beep on each blink; speak at most once every 4 seconds per side
    LaunchedEffect(leftOn) {
        if (leftOn) {
            toneGen?.startTone(ToneGenerator.TONE_PROP_ACK, 60)
            val now = System.currentTimeMillis()
            if (ttsReady.value && now - lastSpokenLeftMs > 4_000L) {
                lastSpokenLeftMs = now
                // QUEUE_FLUSH drops anything still being spoken, so an announcement for one side
                // cuts off the other instead of queuing behind it.
                tts.speak("turning left", TextToSpeech.QUEUE_FLUSH, null, "left")
            }
        }
    }
    // Same logic as the left side but with its own timestamp, so the two sides are rate-limited
    // independently.
    LaunchedEffect(rightOn) {
        if (rightOn) {
            toneGen?.startTone(ToneGenerator.TONE_PROP_ACK, 60)
            val now = System.currentTimeMillis()
            if (ttsReady.value && now - lastSpokenRightMs > 4_000L) {
                lastSpokenRightMs = now
                tts.speak("turning right", TextToSpeech.QUEUE_FLUSH, null, "right")
            }
        }
    }
}

/**
 * RoundedCornerShape(50) is a 50 percent corner radius, which turns the 8 dp square into a circle.
 */
@Composable
private fun StatusDot(alive: Boolean) {
    Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(if (alive) ok else textMuted))
}

/**
 * Builds the remaining-range card and, when showMotorBars is set, the motor bars under it. Range
 * figures come from DashCompute only when a sample exists. Without one, remaining is 0 and
 * maxRange is 1, so the bar never receives a zero maximum. The number, bar and caption all use
 * fresh, the same socValid test as the battery.
 */
@Composable
private fun InfoStack(
    sample: EcuFrame.Sample?,
    tripKm: Float,
    onResetTrip: () -> Unit,
    showMotorBars: Boolean,
    modifier: Modifier,
) {
    val fresh = sample?.socValid == true
    val remaining = if (sample != null) DashCompute.remainingKm(sample) else 0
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
            // The bar gets 0 when the charge is stale, so it shows empty rather than an old range;
            // maxRange still comes from the sample whenever one exists.
            RangeBar(
                remainingKm = if (fresh) remaining else 0,
                maxKm = maxRange,
                modifier = Modifier.fillMaxWidth().height(12.dp),
            )
            Spacer(Modifier.height(6.dp))
            // Shows the maximum range beside the current charge, e.g. "of 60 km max @ 80% SoC".
            Text(
                if (fresh) "of $maxRange km max @ ${sample.socPct}% SoC" else "—",
                color = textMuted, fontSize = 11.sp,
            )
        }

        // --- Motorbalken (optioneel) ---
        if (showMotorBars) {
            Spacer(Modifier.height(8.dp))
            MotorBars(sample, Modifier.fillMaxWidth())
        }
    }
}

// Dashboard card that stacks a muted label over a large value and its unit.
@Composable
private fun InfoCard(label: String, value: String, unit: String, valueColor: Color) {
    // Puts the label above a 28 sp value. The unit follows after a space and is bottom-padded so
    // it sits near the value's baseline rather than centred.
    Column(
        Modifier
            .fillMaxWidth()
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(label, color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = valueColor, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
            Text(" $unit", color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        }
    }
}

// A card with a label, a value with its unit, and an action icon button.
@Composable
private fun InfoCardWithAction(
    label: String, value: String, unit: String,
    valueColor: Color, actionIcon: ImageVector, onAction: () -> Unit
) {
    // The text column takes all width left over after the icon button, through weight(1f). The
    // button's content description is always "Reset", whatever icon is passed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(value, color = valueColor, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
                Text(" $unit", color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
            }
        }
        IconButton(onClick = onAction) {
            Icon(actionIcon, contentDescription = "Reset", tint = accentDim)
        }
    }
}

/** Trip + reset, totals and trip-computer status. */
@Composable
private fun BottomStrip(
    sample: EcuFrame.Sample?,
    tripKm: Float,
    onResetTrip: () -> Unit,
    speedKmh: Float,
    gpsFix: Boolean,
) {
    // SpaceBetween spreads the four groups (trip, odometer, lifetime energy and status) across the
    // strip with equal gaps, pinning the outer two to the edges.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(bgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Trip + reset, pinned left.
        Row(verticalAlignment = Alignment.Bottom) {
            // Two decimals, e.g. 3.456 km shows as 3.46. tripKm comes from DashState, so it shows
            // even before any ECU sample exists.
            StripBigCell("TRIP", "%.2f".format(tripKm), "km", textMain)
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
            // No sample counts as 0 and shows OK. A nonzero value goes through EcuFrame.tripNames,
            // and the first returned name is shown in the error colour, or "FAULT" if the list is
            // empty.
            val trips = sample?.activeTrips ?: 0
            Text(
                text = if (trips == 0) "OK" else EcuFrame.tripNames(trips).firstOrNull() ?: "FAULT",
                color = if (trips != 0) err else ok,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // The label text is fixed, but it turns the error colour only when speed is valid and
            // above DashCompute.SPEED_LIMIT_KMH, so an invalid speed never flags the limit.
            Text(
                text = "limit 45 km/h",
                color = if (gpsFix && speedKmh > DashCompute.SPEED_LIMIT_KMH) err else textMuted,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Bottom-strip version of the label, value and unit cell at 22 sp. It is left-aligned so each
 * value lines up under its label.
 */
@Composable
private fun StripBigCell(label: String, value: String, unit: String, valueColor: Color) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            color = textMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = valueColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 24.sp,
            )
            Text(
                text = " $unit",
                color = textMuted,
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }
    }
}

// Small muted label drawn above a value.
@Composable
private fun StripCell(
    label: String,
    value: String,
    valueColor: Color,
) {
    // Label above a value with no unit, at 14 sp in medium weight, smaller than StripBigCell.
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
        Text(
            text = value,
            color = valueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
