package nl.bradetec.miragedash.service

import android.content.Context
import nl.bradetec.miragedash.data.DashState
import nl.bradetec.miragedash.data.EcuFrame
import nl.bradetec.miragedash.widget.BatteryWidgetProvider

private const val WIDGET_UPDATE_MIN_MS = 1_000L

/**
 * The 300-byte frame window that both ECU links feed with the bytes they read, in chunks of any
 * size: frames are found by their preamble, checked and handed to [DashState.ingest]; [onFrame]
 * gets the time of each, which the links watch to see a stale link.
 */
class FrameWindow(private val ctx: Context, private val onFrame: (Long) -> Unit) {

    /**
     * Holds up to 4096 bytes, about thirteen 300-byte frames.
     */
    private val window = ByteArray(4096)
    private var wlen = 0
    private val windowLock = Object()
    private var lastWidgetPushMs: Long = 0L

    /** Discards any partial frame, as at the start of a new link. */
    fun clear() {
        synchronized(windowLock) { wlen = 0 }
    }

    // +==============================================================+
    // | Frame ingest                                                 |
    // +==============================================================+

    fun ingestBytes(bytes: ByteArray) {
        synchronized(windowLock) {
            val n = bytes.size
            // When the new chunk would overflow the window, the oldest bytes are dropped to make
            // room. For example, with wlen 4000 and a 200-byte chunk, 104 bytes are dropped and
            // 3896 remain, so the total after appending is exactly 4096.
            if (wlen + n > window.size) {
                val drop = (wlen + n) - window.size
                System.arraycopy(window, drop, window, 0, wlen - drop)
                wlen -= drop
            }
            System.arraycopy(bytes, 0, window, wlen, n)
            wlen += n

            // Scan for 300-byte frames starting with the 4-byte preamble.
            var consumed = 0
            // Only a full 300-byte span is tested. A shorter tail stays in the window and is
            // completed by the next chunk, so a frame split across notifications is still found.
            while (consumed + EcuFrame.SIZE <= wlen) {
                if (window[consumed]     == EcuFrame.PREAMBLE[0] &&
                    window[consumed + 1] == EcuFrame.PREAMBLE[1] &&
                    window[consumed + 2] == EcuFrame.PREAMBLE[2] &&
                    window[consumed + 3] == EcuFrame.PREAMBLE[3]) {
                    val frame = window.copyOfRange(consumed, consumed + EcuFrame.SIZE)
                    EcuFrame.parse(frame)?.also { s ->
                        DashState.ingest(s)
                        val now = System.currentTimeMillis()
                        // Only successfully parsed frames refresh lastDataMs, so a link sending
                        // unparseable bytes still goes stale.
                        onFrame(now)
                        // Widgets are poked at most once per WIDGET_UPDATE_MIN_MS (1 s), however
                        // fast frames arrive.
                        if (now - lastWidgetPushMs >= WIDGET_UPDATE_MIN_MS) {
                            lastWidgetPushMs = now
                            try { BatteryWidgetProvider.pokeAll(ctx) }
                            catch (_: Exception) {}
                        }
                    }
                    // The 300 bytes are consumed even when parse returns null, so a bad frame is
                    // skipped rather than rescanned byte by byte.
                    consumed += EcuFrame.SIZE
                } else {
                    // No preamble at this offset, so advance one byte to resynchronise on a stream
                    // that started mid-frame or carries junk.
                    consumed += 1
                }
            }
            // Compact so that unscanned bytes start at index 0 for the next call.
            if (consumed > 0) {
                System.arraycopy(window, consumed, window, 0, wlen - consumed)
                wlen -= consumed
            }
        }
    }
}
