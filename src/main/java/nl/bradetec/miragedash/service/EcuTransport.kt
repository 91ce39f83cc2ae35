package nl.bradetec.miragedash.service

import nl.bradetec.miragedash.data.Prefs

/**
 * Routes ECU commands to the transport selected in [Prefs]:
 *
 *  - USB: `EcuUsbService.sendCommand`
 *  - BLE: the `EcuBleService` writer queue
 */
object EcuTransport {
    /** `line` is an ECU command without a trailing newline. */
    fun sendCommand(line: String) {
        // BLE commands are only queued here; the writer thread sends them later, if connected.
        when (Prefs.transport.value) {
            Prefs.Transport.USB -> EcuUsbService.sendCommand(line)
            Prefs.Transport.BLE -> EcuBleService.enqueue(line)
        }
    }
}
