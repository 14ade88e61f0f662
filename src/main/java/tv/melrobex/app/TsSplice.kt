package tv.melrobex.app

/**
 * After a reopen, holds TS packets back until every pid seen before has
 * produced a PTS past its last pre-reopen PTS, then passes them again.
 * Gives up on a large backward PTS step or once too many bytes are held.
 */
class TsSplice {
    private val last = HashMap<Int, Long>()     // pid → pre-reopen PTS
    private val waiting = HashSet<Int>()        // pids that must catch up
    /**
     * Counted as PACKET bytes per held packet since the last reopen.
     */
    private var held = 0L
    /**
     * Largest backward PTS step seen while waiting, in 90 kHz ticks.
     */
    private var rewind = 0L
    private var done: ((Long, Long, Boolean) -> Unit)? = null

    /** True while some pid is still catching up after a reopen. */
    val trimming get() = waiting.isNotEmpty()

    /** Starts waiting for every pid seen so far; if none has been seen,
     *  finishes at once. */
    fun reopened(onDone: (trimMs: Long, heldBytes: Long, gaveUp: Boolean) -> Unit) {
        waiting.clear()
        // Only pids that carried a PTS before the reopen are waited on.
        waiting.addAll(last.keys)
        held = 0L
        rewind = 0L
        done = onDone
        // In that case onDone runs synchronously inside reopened().
        if (waiting.isEmpty()) finish(gaveUp = false)
    }

    /** true: hand the packet to the muxer. false: held — do NOT emit it. */
    fun pass(b: ByteArray, off: Int): Boolean {
        val pid = LiveRing.pid(b, off)
        // PAT (pid 0) and null packets always pass.
        if (pid == 0 || pid == NULL_PID) return true
        val pts = pesTime(b, off)
        if (pid !in waiting) {
            // Packets without a PTS leave last unchanged.
            if (pts >= 0) last[pid] = pts
            return true
        }
        if (pts >= 0) {
            // Non-null: every waiting pid was copied from last's keys.
            val d = diff(pts, last[pid]!!)
            // Strict forward progress: an equal PTS does not release the pid.
            if (d > 0) {
                last[pid] = pts
                waiting.remove(pid)
                if (waiting.isEmpty()) finish(gaveUp = false)
                return true
            }
            // A backward step beyond NEW_CLOCK_TICKS is taken as a clock
            // reset: stop waiting and give up. Smaller steps are tracked as
            // the rewind.
            val step = -d
            if (step > NEW_CLOCK_TICKS) {
                last[pid] = pts
                waiting.clear()
                finish(gaveUp = true)
                return true
            }
            if (step > rewind) rewind = step
        }
        // Held packets count whether or not they carry a PTS. MAX_HELD_BYTES is 64 MiB, about
        // 356,962 packets.
        held += PACKET
        if (held > MAX_HELD_BYTES) {
            waiting.clear()
            finish(gaveUp = true)
            // On giving up, the packet that crossed the limit passes and every pid is released.
            return true
        }
        return false
    }

    private fun finish(gaveUp: Boolean) {
        val cb = done ?: return
        // Cleared before the call, so the callback fires once per reopen. For example, a rewind of
        // 45000 ticks reports 500 ms.
        done = null
        // rewind is in 90 kHz ticks; reported in milliseconds.
        cb(rewind / 90L, held, gaveUp)
    }

    fun reset() {
        // Forgets every pid, so a following reopen finishes at once.
        last.clear()
        waiting.clear()
        done = null
    }

    companion object {
        const val PACKET = 188
        const val MAX_HELD_BYTES = 64L shl 20
        // 60 s of PTS.
        const val NEW_CLOCK_TICKS = 90_000L * 60
        private const val NULL_PID = 0x1fff

        // Signed difference mod 2^33, mapped to [-2^32, 2^32).
        fun diff(a: Long, b: Long): Long {
            // Example: diff(5, 2^33 - 5) = 10 across the wrap, and diff(2^33 - 5, 5) = -10.
            var d = (a - b) % (1L shl 33)
            if (d < 0) d += 1L shl 33
            return if (d >= (1L shl 32)) d - (1L shl 33) else d
        }

        /** PTS from a 188-byte packet's PES header; -1 if it carries none. */
        fun pesTime(b: ByteArray, off: Int): Long {
            // With the payload unit start bit clear, no PES header begins in this packet.
            if ((b[off + 1].toInt() and 0x40) == 0) return -1
            val afc = (b[off + 3].toInt() shr 4) and 3
            // Adaptation field control 0 is reserved and 2 means adaptation only; neither has a
            // payload.
            if (afc == 0 || afc == 2) return -1
            var i = off + 4
            // Skips the adaptation field: its length byte plus that many bytes.
            if (afc == 3) i += (b[i].toInt() and 0xff) + 1
            // The reads below reach up to 19 bytes past the PES start, which must stay inside the
            // packet.
            if (i + 19 > off + PACKET) return -1
            if (b[i].toInt() != 0 || b[i + 1].toInt() != 0 || b[i + 2].toInt() != 1) return -1
            // These are the PTS_DTS flags; values 0 and 1 carry no timestamp.
            return when ((b[i + 7].toInt() shr 6) and 3) {
                2 -> ts(b, i + 9)
                3 -> ts(b, i + 14)
                else -> -1
            }
        }

        /**
         * Rebuilds 33 bits from 5 bytes as 3+8+7+8+7, dropping the marker bits.
         */
        private fun ts(b: ByteArray, at: Int): Long =
            ((b[at].toLong() shr 1) and 7).shl(30) or
                ((b[at + 1].toLong() and 0xff) shl 22) or
                (((b[at + 2].toLong() and 0xff) shr 1) shl 15) or
                ((b[at + 3].toLong() and 0xff) shl 7) or
                ((b[at + 4].toLong() and 0xff) shr 1)
    }
}
