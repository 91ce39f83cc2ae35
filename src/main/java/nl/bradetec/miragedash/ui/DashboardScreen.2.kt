package nl.bradetec.miragedash.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.bradetec.miragedash.R
import nl.bradetec.miragedash.ui.theme.Ok
import nl.bradetec.miragedash.ui.theme.TextMuted

@Composable
fun DashboardScreen(onOpenSettings: () -> Unit) {
    // Every collectAsState here subscribes the whole screen, so a change in any one flow
    // recomposes DashboardScreen.
    val ecu by AppState.ecu.collectAsState()
    val speed by AppState.speedKmh.collectAsState()
    val speedValid by AppState.speedValid.collectAsState()
    val speedSource by AppState.speedSource.collectAsState()
    val votolOn by AppState.votolDataOn.collectAsState()
    val ecuStatus by AppState.ecuStatus.collectAsState()
    val tripKm by AppState.tripKm.collectAsState()
    val ecuAlive by AppState.ecuAlive.collectAsState()
    val beamOn by AppState.highBeamOn.collectAsState()
    // Local toggle between the current readout and the cell grid
    var showCells by remember { mutableStateOf(false) }
    val turnLeft by AppState.turnLeftOn.collectAsState()
    val turnRight by AppState.turnRightOn.collectAsState()
    val gpsSpeedRaw by AppState.speedKmhGps.collectAsState()
    val gpsStrength by AppState.gpsSignalStrength.collectAsState()
    val sensorsAvailable by AppState.sensorsAvailable.collectAsState()
    val motionState by AppState.motionState.collectAsState()
    val impactDeltaG by AppState.impactDeltaG.collectAsState()

    // Read the sensor state once into a plain local, so the Noise slot and the sensor strip both
    // use the same value within one composition.
    val sns = sensorsAvailable

    Column(modifier = Modifier.fillMaxSize()) {
        // The top bar sits outside the padded column, so it spans the full width without the 16 dp
        // side inset.
        TopBar(beamOn, ecuStatus, ecuAlive, onOpenSettings)

        Spacer(Modifier.height(4.dp))

        // Whole dashboard in one column, no scrolling.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            // 1) Hero: current, with optional cell-voltage swap.
            HeroCurrent(
                current = ecu.currentA,
                showCells = showCells,
                onToggle = { showCells = !showCells },
                cellVoltages = ecu.cellVoltages,
                cellMin = ecu.cellMin,
                cellMax = ecu.cellMax,
                cellSpread = ecu.cellSpread,
            )

            // The 3 dp gaps keep every section inside one screen height, because the column does
            // not scroll.
            Spacer(Modifier.height(3.dp))

            // 2) SOC + Duty gauges side by side.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // SOC passes a danger threshold of 95 with dangerLow false. DUTY passes no
                // threshold.
                ArcGauge(
                    label = "SOC",
                    value = ecu.soc,
                    unit = "%",
                    min = 0f,
                    max = 100f,
                    danger = 95f,
                    dangerLow = false,
                    modifier = Modifier.weight(1f),
                    height = 84.dp,
                )
                ArcGauge(
                    label = "DUTY",
                    value = ecu.duty,
                    unit = "%",
                    min = 0f,
                    max = 100f,
                    modifier = Modifier.weight(1f),
                    height = 84.dp,
                )
            }

            Spacer(Modifier.height(3.dp))

            // 3) Temp card: MOS and Votol temperatures.
            TempCard(mosC = ecu.mosC, votolC = ecu.votolC)

            Spacer(Modifier.height(3.dp))

            // 4) Speed row with the Votol speed alongside.
            SpeedRow(
                speedKmh = speed,
                speedValid = speedValid,
                speedSource = speedSource,
                votolDataOn = votolOn,
                votolSpeedKmh = ecu.speedKmh,
            )

            Spacer(Modifier.height(3.dp))

            // 5) Trip distance, noise and major consumers in one card.
            DashCard {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Trip always gets a value, with one decimal (12.345 becomes "12.3 km").
                        // String.format uses the default locale, so a comma locale shows "12,3
                        // km".
                        QuickStatSlot(
                            label = "Trip",
                            value = "${"%.1f".format(tripKm)} km",
                            modifier = Modifier.weight(1f),
                            notReadyText = "—",
                        )
                        // Noise shows a value only when impactDeltaG is non-null, with two
                        // decimals (0.137 becomes "0.14 G"). It counts as ready only when an
                        // accelerometer is reported.
                        QuickStatSlot(
                            label = "Noise",
                            value = impactDeltaG?.let { "${"%.2f".format(it)} G" },
                            modifier = Modifier.weight(1f),
                            ready = sns?.accelerometer != null,
                        )
                    }
                    MajorConsumerStrip(ecu = ecu)
                }
            }

            Spacer(Modifier.height(3.dp))

            // 6) Sensor strip.
            SensorStrip(
                sensors = sns,
                motionState = motionState,
                impactDeltaG = impactDeltaG,
                gpsSpeedKmh = gpsSpeedRaw,
                gpsStrength = gpsStrength,
            )
        }
    }
}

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
        // Status text and the dot both follow ecuAlive, so their colour always agrees.
        Text(ecuStatus, color = if (ecuAlive) Ok else TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        // This weighted spacer takes the free width and pushes the beam icon and settings button
        // to the right edge.
        Spacer(Modifier.weight(1f))
        BeamIndicator(beamOn)
        Spacer(Modifier.width(4.dp))
        IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = Color.White) }
    }
}

@Composable
private fun BigTurnIndicator(active: Boolean, right: Boolean) {
    val icon = if (right) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowLeft
    val label = if (right) "Right turn signal" else "Left turn signal"
    // The inactive tint is the same dim colour as the inactive beam icon, so the unlit arrow stays
    // faintly visible.
    val tint = if (active) Ok else Color(0xFF1B2C44)
    Icon(icon, label, tint = tint, modifier = Modifier.size(120.dp))
}

@Composable
private fun BeamIndicator(active: Boolean) {
    // When active, the light-blue tint distinguishes the high beam from the Ok colour used for
    // turn and status indicators.
    Icon(
        Icons.Filled.Highlight, "High beam",
        tint = if (active) Color(0xFF4FC3F7) else Color(0xFF1B2C44),
        modifier = Modifier.size(22.dp),
    )
}
