package nl.bradetec.miragedash.ui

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
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.data.Prefs
import nl.bradetec.miragedash.ui.theme.accentDim
import nl.bradetec.miragedash.ui.theme.bgDeep
import nl.bradetec.miragedash.ui.theme.bgPanelHi
import nl.bradetec.miragedash.ui.theme.textMain
import nl.bradetec.miragedash.ui.theme.textMuted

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
    // rememberSaveable keeps the cell screen open across configuration changes; while it is open
    // the dashboard below is not composed at all.
    if (showCells) { CellsScreen { showCells = false }; return }

    // Remembered so the gradient is not rebuilt on every recomposition.
    val bgBrush = remember {
        Brush.radialGradient(colors = listOf(bgPanelHi, bgDeep), radius = 1100f)
    }

    // Copied into a local because a delegated state property cannot be smart-cast; the null checks
    // below rely on this.
    val sample = ecu
    // A missing sample reads as 0, so every indicator below shows off until ECU data arrives.
    val instr  = sample?.instruments ?: 0
    val leftOn  = (instr and 0x01) != 0
    val rightOn = (instr and 0x02) != 0
    val beamOn  = (instr and 0x08) != 0

    // Called on every composition with the current flags, including with both off.
    TurnSignalClick(leftOn, rightOn)

    Box(Modifier.fillMaxSize().background(bgBrush)) {
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp)) {

            // Top status bar
            TopBar(beamOn = beamOn, status = ecuStatus,
                hasEcu = ecu != null, onOpenSettings = onOpenSettings)

            Spacer(Modifier.height(2.dp))

            // Upper area: battery + gauge + info stack
            Row(
                Modifier.weight(1f).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fat vertical battery + SOC + voltage back-up
                val fresh = sample?.socValid == true
                // The !! holds because fresh is only true when sample is non-null. A stale SOC is
                // passed as 0 so the battery and its label never show an old percentage.
                val socPct = if (fresh) sample!!.socPct else 0
                // Pack voltage is shown whenever any sample exists, even without a valid SOC, as
                // the back-up reading. For example, 52.34 becomes "52.3V". format uses the default
                // locale, so a Dutch locale gives "52,3V".
                val voltLabel = if (sample != null) "%.1fV".format(sample.packVolts) else "—"
                // Battery on the left; tapping it opens the cell-voltage screen.
                Column(
                    Modifier.width(88.dp).fillMaxHeight()
                        .clickable { showCells = true },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    FatBattery(socPct, fresh, voltLabel,
                        Modifier.weight(1f).fillMaxWidth().padding(vertical = 6.dp))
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
                        // The source name is only passed when the dongle is enabled; null leaves
                        // it off the gauge.
                        SpeedRing(speed, maxSpeed = 45f, valid = speedValid,
                            source = if (votolOn) speedSource.name else null,
                            modifier = Modifier.weight(1f).fillMaxHeight())
                        BigTurnIndicator(rightOn, right = true)
                    }
                    // The badge needs all three: the dongle enabled in Prefs, a valid votol
                    // reading, and votolStatus equal to 2. A disabled dongle hides it even if
                    // stale votol data is present.
                    val braking = votolOn && sample?.votolValid == true && sample?.votolStatus == 2
                    if (braking) {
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
                    onResetTrip = { DashState.resetTrip() }, votolOn = votolOn,
                    modifier = Modifier.width(230.dp).fillMaxHeight().padding(vertical = 6.dp))
            }

            // Bottom strip
            BottomStrip(sample = sample, tripKm = tripKm,
                onResetTrip = { DashState.resetTrip() }, speed = speed, speedValid = speedValid)
        }
    }
}
