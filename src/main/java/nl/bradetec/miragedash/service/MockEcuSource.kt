package nl.bradetec.miragedash.service

import android.os.Handler
import android.os.Looper

import kotlin.random.Random

import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.data.EcuFrame

/**
 * Generates fake Sample frames once a second so the dashboard renders without
 * a USB connection. Cell voltages jitter around 3.775 V, and the odometer and
 * lifetime kWh creep up on every tick.
 */
object MockEcuSource {
    private var running = false
    private var tickN = 0
    /**
     * The handler is bound to the main looper, so push() and DashState.ingest run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var totalKm = 1247.3f
    private var lifetimeKwh = 143.6f

    /**
     * Reschedules itself every second. The running check stops a run that was already dequeued
     * when stop() removed the pending callbacks.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            push()
            handler.postDelayed(this, 1_000L)
        }
    }

    fun start() {
        if (running) return
        running = true
        DashState.setEcuStatus("MOCK data (no USB)")
        // The first frame is pushed right away, not after a one-second delay.
        handler.post(tick)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    private fun push() {
        // nextInt's upper bound is exclusive, so each of the 18 cells is 3771 to 3779 mV.
        val cells = IntArray(18) {
            val base = 3775
            base + Random.nextInt(-4, 5)
        }
        // About 18 × 3775 = 67950 mV, passed on as 67.95 V.
        val packMv = cells.sum()
        totalKm += 0.02f
        lifetimeKwh += 0.003f
        tickN++
        // Cycle through instrument positions every 4 ticks.
        val instr = when ((tickN / 4) % 4) {
            0 -> 1
            1 -> 2
            2 -> 8
            else -> 0
        }

        val s = EcuFrame.Sample(
            cells,
            packMv / 1000f,
            listOf(28.4f, 29.1f, 27.8f),
            listOf(23.6f, 24.2f, 23.1f),
            23.6f,
            instr,
            0,
            true,
            55,                  // steady mock SOC so the dash doesn't fill/drain
            7,
            3,
            0,
            true,
            0,
            totalKm,
            1000f,
            20260201,
            lifetimeKwh,
            75.0f,
            3.333f,
            120f,
            0,
            0f,
            0f,
            0,
            0,
            0,
            0,
            false,
        )
        DashState.ingest(s)
    }
}
