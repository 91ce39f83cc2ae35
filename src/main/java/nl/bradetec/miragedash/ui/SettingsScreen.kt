/*
 * Draws the settings page as a header with a back arrow above a scrolling column of titled panels.
 * Each control reads its value from a Prefs or BleScanner StateFlow and writes back through a
 * Prefs setter. The screen itself holds no state beyond the text typed into the number fields. The
 * activity's transport collector reacts to a transport change by switching the link service. A BLE
 * scan started here stops when the screen leaves composition, and both the back gesture and the
 * back arrow call onClose.
 */
package nl.bradetec.miragedash.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import nl.bradetec.miragedash.data.Prefs
import nl.bradetec.miragedash.service.BleScanner
import nl.bradetec.miragedash.ui.theme.accent
import nl.bradetec.miragedash.ui.theme.bgDeep
import nl.bradetec.miragedash.ui.theme.bgPanel
import nl.bradetec.miragedash.ui.theme.textMain
import nl.bradetec.miragedash.ui.theme.textMuted

/**
 * Settings: the ECU transport, the bound BLE ECU (scan and bind), the Votol dongle and the
 * wheel geometry that turns its motor RPM into speed. Every choice is stored through [Prefs].
 */
@Composable
fun SettingsScreen(onClose: () -> Unit) {
    // The back gesture closes settings instead of finishing the activity, which switches screens
    // with its own flag.
    BackHandler { onClose() }
    val ctx = LocalContext.current
    // Each value recomposes the screen when its flow emits, while the screen is at least started.
    val transport by Prefs.transport.collectAsStateWithLifecycle()
    val boundMac by Prefs.bleBoundMac.collectAsStateWithLifecycle()
    val boundName by Prefs.bleBoundName.collectAsStateWithLifecycle()
    val votolOn by Prefs.votolDongle.collectAsStateWithLifecycle()
    val scanning by BleScanner.scanning.collectAsStateWithLifecycle()
    val found by BleScanner.results.collectAsStateWithLifecycle()

    // A scan never outlives the screen.
    DisposableEffect(Unit) { onDispose { BleScanner.stop(ctx) } }

    // A fixed header row above a body that fills the rest.
    Column(Modifier.fillMaxSize().background(bgDeep)) {
        Row(
            Modifier.fillMaxWidth().background(bgPanel).padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back",
                    tint = textMuted, modifier = Modifier.size(18.dp))
            }
            Text("SETTINGS", color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 4.dp))
        }

        // verticalScroll comes before padding, so the padding scrolls with the content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Section("TRANSPORT") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip for each transport, in declaration order. The chip equal to the
                    // stored value is selected.
                    for (t in Prefs.Transport.entries) {
                        // Storing the transport is all that happens here; the activity's collector
                        // then starts the chosen service and stops the other.
                        FilterChip(selected = transport == t, onClick = { Prefs.setTransport(t) },
                            label = { Text(t.name) })
                    }
                }
            }

            Section("BLE DEVICE") {
                // A bound device without a stored name shows as MirageECU followed by its address.
                Text(
                    if (boundMac != null) "${boundName ?: "MirageECU"} · $boundMac" else "No device bound",
                    color = if (boundMac != null) textMain else textMuted, fontSize = 14.sp,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // One button toggles the scan according to the scanning flow.
                    Button(onClick = { if (scanning) BleScanner.stop(ctx) else BleScanner.start(ctx) }) {
                        Text(if (scanning) "Stop" else "Scan")
                    }
                    Spacer(Modifier.width(10.dp))
                    if (scanning) Text("Scanning\u2026", color = accent, fontSize = 12.sp)
                }
                for (d in found) {
                    // Tapping anywhere in a row stores that device's address and name as the
                    // binding. The row whose address equals the bound one shows its name in the
                    // accent colour.
                    Row(
                        Modifier.fillMaxWidth().clickable { Prefs.setBleBinding(d.mac, d.name) }
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(d.name, color = if (d.mac == boundMac) accent else textMain, fontSize = 14.sp,
                            modifier = Modifier.weight(1f))
                        Text(d.mac, color = textMuted, fontSize = 12.sp)
                        Text("${d.rssi} dBm", color = textMuted, fontSize = 12.sp)
                    }
                }
            }

            Section("VOTOL DONGLE") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Speed from the motor controller", color = textMain, fontSize = 14.sp,
                        modifier = Modifier.weight(1f))
                    // The switch shows the stored flag, so it moves only once Prefs emits the new
                    // value.
                    Switch(checked = votolOn, onCheckedChange = { Prefs.setVotolDongle(it) })
                }
                // The diff ratio and the tyre diameter are saved as floats through NumberField.
                NumberField("Diff ratio", Prefs.diffRatio) { Prefs.setDiffRatio(it) }
                NumberField("Tyre diameter (mm)", Prefs.tyreDiameterMm) { Prefs.setTyreDiameterMm(it) }
            }
        }
    }
}

/**
 * Stacks a title over its content, 6 dp apart, inside a rounded panel. Content runs in a
 * ColumnScope, so its rows can use weight.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(bgPanel, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/** A number entry; only an entry that reads as a number is handed to [save]. */
@Composable
private fun NumberField(label: String, stored: StateFlow<Float>, save: (Float) -> Unit) {
    // The stored value appears under the field as Float.toString, so 610 shows as saved: 610.0.
    val saved by stored.collectAsStateWithLifecycle()
    // The text starts from the stored value only once. After that, later store changes do not
    // overwrite what the user typed, and rememberSaveable keeps the text across recreation.
    var text by rememberSaveable { mutableStateOf(saved.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; it.toFloatOrNull()?.let(save) },
        label = { Text(label) },
        supportingText = { Text("saved: $saved") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
