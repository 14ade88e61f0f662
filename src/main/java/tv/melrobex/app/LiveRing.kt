/*
 * Tees a live MPEG-TS stream that an ExoPlayer data source reads into a Ring. Each Ring has a
 * reader thread that writes packets into a circular MemoryFile and moves the oldest ones into
 * Spill segment files, with PidFilter choosing which packets are spilled. Source.open tests
 * whether a stream is TS and builds the Ring, and from then on the player reads from the Ring's
 * cursor, not the network. seek() marks the active ring pending and seeks the player to 0:
 * Source.close then parks the ring, and the next Source.open takes it back and rewinds its cursor
 * to the wanted arrival time. State shared across threads lives in this object, with pending and
 * parked guarded by synchronizing on LiveRing and each Ring guarding its buffers with its own
 * lock.
 */
package tv.melrobex.app

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.MemoryFile
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

// Records a live MPEG-TS stream as the player reads it: the last minutes in
// RAM, older packets spilled to files under the cache dir, so the player
// can seek back into what it missed while paused.
object LiveRing {
  private const val TAG = "MelrobexRing"
  const val EVENT = "MelrobexRing"

  /**
   * Packets older than this leave RAM in append even when the byte cap is not reached.
   */
  const val WINDOW_MS = 3 * 60_000L        // in RAM
  const val CAP_SMALL_BYTES = 64L shl 20   // RAM when the device has 2 GB or less
  const val CAP_LARGE_BYTES = 128L shl 20  // RAM when it has more
  /**
   * attach compares the device's total memory against this 2 GiB threshold to choose between the
   * two RAM caps.
   */
  const val SMALL_BOX_BYTES = 2L shl 30
  const val SEGMENT_BYTES = 8L shl 20      // one spill file
  /**
   * Spill.add refuses a new segment when usable space less one segment would fall below this.
   */
  const val FREE_FLOOR_BYTES = 1L shl 30   // never let the box fill up
  /**
   * Every position, cap and spill sequence number is counted in whole packets of this size.
   */
  const val PACKET = 188
  private const val SYNC: Byte = 0x47
  /**
   * The highest 13-bit PID, 0x1FFF; take never stores packets carrying it.
   */
  private const val NULL_PID = 8191
  /** Time in the background after which the ring is wiped. */
  const val BACKGROUND_WIPE_MS = 10 * 60_000L

  /** The least a seek goes behind live. */
  const val LIVE_LEAD_MS = 4 * 1000L
  /**
   * How often the reader thread calls report().
   */
  const val REPORT_MS = 5 * 1000L

  /** The ring being recorded. */
  @Volatile
  internal var active: Ring? = null
  @Volatile
  internal var player: ExoPlayer? = null
  /** elapsedRealtime of a seek issued, until the player is ready again. */
  @Volatile
  internal var seekAt = 0L

  /**
   * The player is driven from the main looper, so seek and testPause post their player calls here.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * The ring and target time of a seek that no source close has met yet. It is guarded by
   * synchronized(this), like parked.
   */
  private var pending: Pending? = null
  // A ring whose source closed on a pending seek, until the reopen takes it.
  private var parked: Pending? = null

  /**
   * arrivalMs is an elapsedRealtime instant, and rewind finds the byte that arrived then.
   */
  private class Pending(val ring: Ring, val arrivalMs: Long)
  @Volatile
  private var context: ReactApplicationContext? = null
  /**
   * Null until attach runs, and Source.open makes no ring without it.
   */
  @Volatile
  private var dir: File? = null
  /**
   * Ring ids, incremented under synchronized(LiveRing), so the first ring gets id 1 and the spill
   * dir r1.
   */
  private var serial = 0

  /**
   * Age limit for spilled segments. Zero or less turns spilling off in evict, and every evicted
   * packet then counts as lost.
   */
  @Volatile
  var pauseMinutes = 30

  // PID of the audio track the player selected, -1 if unknown. The spill
  // keeps only that one of the audio PIDs.
  @Volatile
  var selectedAudioPid = -1
  @Volatile
  private var backgroundSince = 0L
  @Volatile
  private var playingWhenLeft = false

  /** Called when the app comes to the foreground ([on]) or leaves it. */
  fun foreground(on: Boolean) {
    // leaving() must run before foreground(false) for playingWhenLeft to hold the state at the
    // moment of leaving.
    backgroundSince = if (on) 0L else SystemClock.elapsedRealtime()
    // Going to the background while playing ends the ring.
    if (on) playingWhenLeft = false
    else if (playingWhenLeft) letGo()
  }

  /** Notes whether the player was playing as the app leaves. */
  fun leaving() {
    // Any exception from the player counts as not playing.
    playingWhenLeft = try {
      player?.playWhenReady ?: false
    } catch (_: Exception) { false }
  }

  /** Closes the active ring, off the main thread. */
  private fun letGo() {
    playingWhenLeft = false
    // Clearing active first means no source close or closeStray picks the ring up again.
    val ring = active ?: return
    active = null
    emit(mapOf(
      "ring" to ring.id,
      "src" to srcKey(ring.uri),
      "letGo" to "background",
    ))
    // A null uri never matches, so unpark closes any parked ring.
    unpark(null)  // an already-parked one dies the same way
    // Ring.close can block up to 1.3 s joining its reader, so it runs on its own thread.
    Thread({ ring.close() }, "ring-let-go").start()
  }

  /** FNV-1a hash of the first and last path segments of [uri], in hex. */
  fun srcKey(uri: Uri?): String {
    // Example: "/live/ch5/index.ts" gives s = "live/index.ts". A null uri gives s = "/".
    val path = uri?.encodedPath ?: ""
    val s = path.removePrefix("/").substringBefore('/') + "/" + path.substringAfterLast('/')
    var h = -2128831035
    // Int arithmetic wraps, so h stays a 32-bit pattern, and toHexString prints it unsigned
    // without leading zeros.
    for (c in s) h = (h xor c.code) * 16777619
    return Integer.toHexString(h)
  }

  @Volatile
  private var capBytes = CAP_SMALL_BYTES

  /**
   * Must run before any wrapped source opens, since dir and the cap come from here.
   */
  fun attach(ctx: ReactApplicationContext) {
    context = ctx
    val d = File(ctx.cacheDir, "ring")
    // Files left by an earlier process go.
    wipe(d)
    dir = d
    var cap = CAP_SMALL_BYTES
    try {
      val mem = ActivityManager.MemoryInfo()
      (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .getMemoryInfo(mem)
      // A 3 GiB device gets the 128 MiB cap. A reported totalMem of 0 also falls outside 1..2 GiB
      // and gets the large cap.
      if (mem.totalMem !in 1..SMALL_BOX_BYTES) cap = CAP_LARGE_BYTES
    } catch (_: Exception) {
      // the smaller cap stands
    }
    capBytes = cap
  }

  /** Wraps a data source so that a live TS stream read through it is recorded in a ring. */
  fun wrap(upstream: DataSource): DataSource = Source(upstream)

  /**
   * Moves the player [behindMs] (at least [LIVE_LEAD_MS]) behind live. The
   * ring is marked pending, the player seeks and reopens the stream, and
   * the reopen takes the ring back at that point in time.
   */
  fun seek(behindMs: Long): Boolean {
    // Returns false when nothing is recording or no player is attached.
    val ring = active ?: return false
    val p = player ?: return false
    // Example: behindMs 1000 becomes 4000, so the reopen looks for the byte that arrived 4 s
    // before this call.
    val at = SystemClock.elapsedRealtime() - max(behindMs, LIVE_LEAD_MS)
    val mine = Pending(ring, at)
    synchronized(this) { pending = mine }
    main.post {
      // If the player was replaced before this runs, the old one is not sought.
      if (player !== p) return@post
      seekAt = SystemClock.elapsedRealtime()
      Log.i(TAG, "seek ${behindMs / 1000}s behind")
      // The seek makes the player close its source, which parks the ring, and then open it again,
      // which takes the ring back.
      p.seekTo(0)
    }
    // Without a reopen within five seconds the seek is given up, and a
    // ring parked for it is closed.
    main.postDelayed({
      // Clears pending only if it is still this seek's; a later seek's pending stays.
      synchronized(this) { if (pending === mine) pending = null }
      unpark(null, only = mine)
    }, 5 * 1000L)
    return true
  }

  /** Parks [r] when a seek is pending on it, for the reopen to take. */
  private fun park(r: Ring): Boolean {
    // Moving pending to parked in one locked step means a close and the timeout cannot both act on
    // the same seek.
    synchronized(this) {
      val p = pending
      if (p?.ring !== r) return false
      pending = null
      parked = p
      return true
    }
  }

  /** Hands the parked ring to an open of its [uri], or closes it. With
   *  [only], nothing but the ring parked for that seek is touched. */
  private fun unpark(uri: Uri?, only: Pending? = null): Pending? {
    // The ring is taken under the lock, but closed outside it, because Ring.close blocks on joins.
    val p = synchronized(this) {
      val p = parked ?: return null
      if (only != null && p !== only) return null
      parked = null
      p
    }
    // On a different URI, or none, the ring dies and the caller opens the upstream as usual.
    if (uri == null || p.ring.uri != uri) {
      p.ring.close()
      if (active === p.ring) active = null
      return null
    }
    return p
  }

  /** Pauses the player for [seconds], for testing. */
  fun testPause(seconds: Int) {
    // The pause and the resume both run on the main looper, on the player captured when the first
    // post ran.
    main.post {
      val p = player ?: return@post
      p.playWhenReady = false
      Log.i(TAG, "test pause ${seconds}s")
      main.postDelayed({
        p.playWhenReady = true
        Log.i(TAG, "test resume")
      }, seconds * 1000L)
    }
  }

  /**
   * Registers a listener that tracks the selected audio PID and reports playing changes and seek
   * latency.
   */
  fun onPlayer(p: ExoPlayer) {
    player = p
    p.addListener(object : Player.Listener {
      override fun onTracksChanged(tracks: Tracks) {
        // PidFilter.keep reads this from the ring thread, which is why the field is volatile.
        selectedAudioPid = audioPid(tracks)
      }

      override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Events from a player that has been replaced are ignored.
        if (player !== p) return
        emit(
          mapOf(
            "ring" to (active?.id ?: 0),
            "isPlaying" to isPlaying,
            "posMs" to p.currentPosition,
          )
        )
      }

      override fun onPlaybackStateChanged(state: Int) {
        // Time from a seek to the player being ready again.
        val t = seekAt
        // seekAt is 0 when no seek is outstanding, so only the first STATE_READY after a seek is
        // reported.
        if (t != 0L && state == Player.STATE_READY && player === p) {
          seekAt = 0
          val ms = SystemClock.elapsedRealtime() - t
          Log.i(TAG, "seek ready ${ms}ms")
          emit(mapOf("ring" to (active?.id ?: 0), "seekReadyMs" to ms))
        }
      }
    })
  }

  fun onPlayerGone(p: ExoPlayer) {
    if (player === p) {
      player = null
      // Closes any parked ring, because no reopen can come for a player that is gone.
      unpark(null)
    }
    // A ring opened for the gone player is closed with it.
    if (active?.owner === p) closeStray()
  }

  /** Closes the active ring that no source closed. */
  private fun closeStray() {
    // Source.open calls this before each new open, so at most one ring records at a time.
    val ring = active ?: return
    active = null
    Log.w(TAG, "ring ${ring.id} left reading by its player: closed")
    ring.close()
  }

  /** The PID of the selected audio track, taken from its format id; -1 if none. */
  internal fun audioPid(tracks: Tracks): Int {
    // The PID is what follows the last '/' in the format id; for example, an id "1/257" gives 257.
    // An id that is null or not numeric gives -1.
    for (group in tracks.groups) {
      if (group.type == C.TRACK_TYPE_AUDIO && group.isSelected) {
        for (i in 0 until group.length) {
          if (group.isTrackSelected(i)) {
            return group.getTrackFormat(i).id?.substringAfterLast('/')?.toIntOrNull() ?: -1
          }
        }
      }
    }
    return -1
  }

  /**
   * Dev hook: with debug.melrobex.ring.wedge set to 1, a ring is left open
   * past its source's close.
   */
  private fun wedgedForTest(): Boolean {
    // Reads a system property through reflection. Any failure, including the class being absent,
    // returns false.
    return try {
      val sp = Class.forName("android.os.SystemProperties")
      sp.getMethod("get", String::class.java).invoke(null, "debug.melrobex.ring.wedge") == "1"
    } catch (_: Exception) { false }
  }

  /**
   * Deletes every file and recurses into subdirectories, but leaves the directories in place; null
   * does nothing.
   */
  private fun wipe(d: File?) {
    d ?: return
    d.listFiles()?.forEach { if (it.isDirectory) wipe(it) else it.delete() }
  }

  /** Bytes in the files under the ring directory. */
  private fun dirBytes(): Long =
    dir?.walkTopDown()?.filter(File::isFile)?.sumOf { it.length() } ?: 0L

  fun emit(m: Map<String, Any>) {
    // Logged first, so the line exists even when the bridge call fails.
    Log.i(TAG, m.entries.joinToString(" ") { "${it.key}=${it.value}" })
    val ctx = context ?: return
    try {
      val map = Arguments.createMap()
      // The bridge map has no long type, so Long values travel as doubles.
      m.forEach { (k, v) ->
        when (v) {
          is Int -> map.putInt(k, v)
          is Long -> map.putDouble(k, v.toDouble())
          is Double -> map.putDouble(k, v)
          is Boolean -> map.putBoolean(k, v)
          else -> map.putString(k, v.toString())
        }
      }
      ctx.emitDeviceEvent(EVENT, map)
    } catch (_: Exception) {
      // if the react bridge is not up, the log line above still has it
    }
  }

  /** The 13-bit PID of the TS packet at [off]. */
  internal fun pid(b: ByteArray, off: Int): Int =
    ((b[off + 1].toInt() and 0x1F) shl 8) or (b[off + 2].toInt() and 0xFF)

  /**
   * One recording: a thread reads [up] into RAM, packets evicted from RAM
   * spill to [spillDir], and the player reads from the cursor.
   */
  class Ring(
    val id: Int,
    private val up: DataSource,
    spillDir: File,
    first: ByteArray,
    private val cap: Long,
    // Where it was opened; a reopen of the same URI takes the parked ring.
    val uri: Uri?,
  ) {
    // Computed once so that every report carries the same key.
    private val src = srcKey(uri)
    // A circular buffer indexed by position % cap. cap is a multiple of PACKET and positions move
    // in whole packets, so a packet never straddles the wrap.
    private val ram = MemoryFile("melrobex-ring", cap.toInt())
    // Guards ram, marks, spill, spillMarks, the positions, ended and error between the reader
    // thread and the player's reads.
    private val lock = Object()
    // [0] bytes in, [1] null-packet bytes, [2] kept bytes, [3] bytes lost,
    // [4] largest gap between two reads in ms, [5] jumps over spill gaps.
    private val stats = LongArray(8)
    private var lastArrival = 0L
    private val filter = PidFilter()
    // A sparse map from stream position to arrival time, used by arrivalOf and positionFor.
    private val marks = ArrayDeque<LongArray>()  // {pos, arrivalMs}, one per second
    private val spill = Spill(spillDir)
    // {pos, arrivalMs} of spilled bytes, one per second.
    private val spillMarks = ArrayDeque<LongArray>()
    // ramStart, head and cursor are absolute byte counts since the ring began and never wrap.
    // ramStart ≤ head, and head − ramStart ≤ cap.
    private var ramStart = 0L  // first byte still in RAM
    private var head = 0L
    // The next byte for the player. It sits below ramStart while the player reads from the spill.
    private var cursor = 0L
    // Bytes copied out for the player under the lock.
    private val stage = ByteArray(256 * PACKET)
    private var stageAt = 0
    private var stageEnd = 0
    // The player the ring was opened for.
    @Volatile
    var owner: ExoPlayer? = null
    private var error: IOException? = null
    private var ended = false
    // Set only by close; it ends both the reader loop and fillStage.
    @Volatile
    private var stop = false
    // Makes close act once even when letGo, unpark and a source close race.
    private val closed = AtomicBoolean(false)
    // Receives the bytes that Source.open read ahead to detect TS, so no byte of the stream is
    // lost.
    private val thread = Thread({ run(first) }, "melrobex-ring")

    fun start() = thread.start()

    // take leaves the trailing partial packet at the front of buf, and the next upstream read
    // appends after it.
    private fun run(first: ByteArray) {
      val buf = ByteArray(512 * PACKET)
      var reportAt = SystemClock.elapsedRealtime()
      try {
        var n = first.size
        System.arraycopy(first, 0, buf, 0, n)
        n = take(buf, n)
        report()
        // The loop ends when close sets stop, when the upstream ends, or on an exception.
        while (!stop) {
          // Ten minutes in the background wipe the ring.
          val since = backgroundSince
          if (since != 0L &&
            SystemClock.elapsedRealtime() - since >= BACKGROUND_WIPE_MS) {
            finish(IOException("ring wiped: the app was in the background for 10 min"), wipe = true)
            return
          }
          val r = up.read(buf, n, buf.size - n)
          // ended lets the player drain what is buffered and then see end of input.
          if (r == C.RESULT_END_OF_INPUT) { finish(null); return }
          n = take(buf, n + r)
          val now = SystemClock.elapsedRealtime()
          if (now - reportAt >= REPORT_MS) { report(); reportAt = now }
        }
      } catch (e: IOException) {
        // Exceptions after stop come from close interrupting or closing the upstream, so they are
        // not recorded as errors.
        if (!stop) finish(e)
      } catch (e: Exception) {
        if (!stop) finish(IOException(e))
      } finally {
        // close may also close up while this thread is blocked, so a second close is tolerated
        // here.
        try { up.close() } catch (_: Exception) {}
      }
    }

    /**
     * Keeps the whole packets among the first [len] bytes of [buf], less the
     * null ones, and moves the trailing partial packet to the front.
     * Returns its length.
     */
    private fun take(buf: ByteArray, len: Int): Int {
      // stats[4] tracks the longest wait between two upstream reads.
      val now = SystemClock.elapsedRealtime()
      if (lastArrival != 0L) stats[4] = max(stats[4], now - lastArrival)
      lastArrival = now
      var keep = 0
      var i = 0
      while (i + PACKET <= len) {
        // A non-sync byte advances by one, so the scan realigns after junk. Example: len 400 with
        // whole packets at 0 and 188 leaves i = 376 and a 24-byte tail.
        if (buf[i] != SYNC) { i++; continue }
        val pid = pid(buf, i)
        stats[0] += PACKET
        if (pid == NULL_PID) {
          stats[1] += PACKET
        } else {
          filter.observe(buf, i)
          // keep() here only counts bytes for stats; every packet that is not null still goes to
          // RAM.
          if (filter.keep(pid)) stats[2] += PACKET
          // Compacts the packets in place over the dropped null packets.
          if (keep != i) System.arraycopy(buf, i, buf, keep, PACKET)
          keep += PACKET
        }
        i += PACKET
      }
      if (keep > 0) append(buf, keep, now)
      val tail = len - i
      if (tail > 0) System.arraycopy(buf, i, buf, 0, tail)
      return tail
    }

    // Example: with ramStart 0 and head equal to cap, appending one packet gives keep = 188, which
    // evicts packet 0 first.
    private fun append(b: ByteArray, n: Int, now: Long) {
      synchronized(lock) {
        // Evict what RAM cannot hold and what arrived more than WINDOW_MS ago.
        var keep = max(ramStart, head + n - cap)
        // Needs a second mark older than the window. The eviction then runs up to the first mark
        // inside the window, or to head if there is none.
        if (marks.size > 1 && marks[1][1] < now - WINDOW_MS) {
          keep = max(keep, marks.firstOrNull { it[1] >= now - WINDOW_MS }?.get(0) ?: head)
        }
        // Capped at head because only bytes already written can be evicted.
        if (keep > ramStart) evict(min(keep, head), now)
        var left = n
        var from = 0
        // A write splits in two where it reaches cap and continues at offset 0.
        var at = (head % cap).toInt()
        while (left > 0) {
          val w = min(left, (cap - at).toInt())
          ram.writeBytes(b, from, at, w)
          from += w; left -= w; at = 0
        }
        head += n
        // A mark records the first byte of the append that starts a new second.
        if (marks.isEmpty() || now - marks.last()[1] >= 1000L) marks.addLast(longArrayOf(head - n, now))
        // Wakes fillStage waiting for data.
        lock.notifyAll()
      }
    }

    // Only bytes in [max(ramStart, cursor), to) are spilled; bytes the player has already read
    // leave RAM without being spilled. Spill sequence numbers are position / PACKET.
    private fun evict(to: Long, now: Long) {
      var p = max(ramStart, cursor)
      if (p < to) {
        val keepMin = pauseMinutes
        // Spilled segments older than the pause limit go.
        while (!spill.isEmpty() && keepMin > 0 && now - spill.oldestArrivedMs > keepMin * 60_000L) {
          spill.dropOldest(); stats[5] += 1
        }
        val pkt = ByteArray(PACKET)
        while (p < to) {
          ram.readBytes(pkt, (p % cap).toInt(), 0, PACKET)
          // The filter drops audio PIDs other than the selected one.
          val kept = keepMin > 0 && filter.keep(pid(pkt, 0))
          val arrived = arrivalOf(p)
          // A refused segment for lack of disk counts the packet as lost.
          if (kept && !spill.add(p / PACKET, pkt, 0, arrived)) {
            stats[3] += PACKET
          } else if (keepMin <= 0) {
            stats[3] += PACKET
          } else if (spillMarks.isEmpty() || arrived - spillMarks.last()[1] >= 1000L) {
            // Spill marks are kept at most one per second of arrival time, like marks.
            spillMarks.addLast(longArrayOf(p, arrived))
          }
          p += PACKET
        }
        trimSpillMarks()
      }
      // ramStart moves to `to` even when nothing was spilled.
      ramStart = to
      while (marks.size > 1 && marks[1][0] <= ramStart) marks.removeFirst()
    }

    /** Drops the spill marks before the oldest spilled packet. */
    private fun trimSpillMarks() {
      // Keeps the last mark at or before the oldest spilled packet, so times inside the oldest
      // segment still resolve.
      val oldestPos = spill.oldestSeq * PACKET
      if (spill.isEmpty()) {
        spillMarks.clear()
        return
      }
      while (spillMarks.size > 1 && spillMarks[1][0] <= oldestPos) spillMarks.removeFirst()
    }

    // The smallest position still readable, from the spill or from RAM.
    private fun oldest() = if (!spill.isEmpty()) min(spill.oldestSeq * PACKET, ramStart) else ramStart
    private fun oldestArrival(): Long = if (!spill.isEmpty()) min(spill.oldestArrivedMs, arrivalOf(ramStart)) else arrivalOf(ramStart)

    // Takes the latest mark that arrived by t, first from the spill and then from RAM, clamps it
    // to [lo, hi] and rounds down to a packet boundary. For example, 1900 becomes 1880. A t
    // earlier than every mark gives lo.
    private fun positionFor(t: Long, lo: Long, hi: Long): Long {
      var p = lo
      for (m in spillMarks) { if (m[1] <= t) p = max(p, m[0]) else break }
      for (m in marks) { if (m[1] <= t) p = max(p, max(m[0], ramStart)) else break }
      p = p.coerceIn(lo, hi)
      return p / PACKET * PACKET
    }

    /** Puts the cursor at the byte that arrived at [arrivalMs]. */
    fun rewind(arrivalMs: Long) {
      val p = synchronized(lock) {
        positionFor(arrivalMs, oldest(), head).also { cursor = it }
      }
      stageAt = 0
      stageEnd = 0
      Log.i(TAG, "ring $id reopened ${(SystemClock.elapsedRealtime() - arrivalMs) / 1000}s back at byte $p")
      report()
    }

    // When position [p] arrived: that of the last mark at or before it.
    private fun arrivalOf(p: Long): Long {
      var t = marks.firstOrNull()?.get(1) ?: SystemClock.elapsedRealtime()
      for (m in marks) { if (m[0] <= p) t = m[1] else break }
      return t
    }

    // With wipe, the spill goes and cursor and ramStart jump to head, so nothing old is served
    // again.
    private fun finish(e: IOException?, wipe: Boolean = false) {
      synchronized(lock) {
        ended = true; error = e
        if (wipe) { spill.wipe(); cursor = head; ramStart = head }
        lock.notifyAll()
      }
    }

    /** Serves the player from the cursor on, waiting for bytes to arrive. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      if (length == 0) return 0
      if (stageAt == stageEnd && !fillStage()) {
        error?.let { throw it }
        return C.RESULT_END_OF_INPUT
      }
      val take = min(length, stageEnd - stageAt)
      System.arraycopy(stage, stageAt, buffer, offset, take)
      stageAt += take
      return take
    }

    // Fills the stage from one of three places: the spill when the cursor is behind RAM, a wait
    // when it is at head, or RAM otherwise.
    private fun fillStage(): Boolean = synchronized(lock) {
      stageAt = 0; stageEnd = 0
      while (!stop) {
        if (cursor < ramStart) {
          // Behind RAM: the next run from the spill, or a jump to RAM when
          // there is none.
          val run = spill.read(cursor / PACKET, ramStart / PACKET, stage)
          // A null run means no spilled packet lies between the cursor and ramStart, so the read
          // jumps to RAM and counts a jump.
          if (run == null) { stats[5] += 1; cursor = ramStart; continue }
          // The run is {packets, first seq}; for example {10, 500} stages 1880 bytes and sets the
          // cursor to 510 × 188, which skips any gap before seq 500.
          stageEnd = (run[0] * PACKET).toInt()
          cursor = (run[1] + run[0]) * PACKET
        } else if (cursor >= head) {
          if (ended) return false
          try {
            // The 250 ms timeout rechecks stop even if no notify arrives.
            lock.wait(250)
          } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException("ring read interrupted")
          }
          continue
        } else {
          val n = min(stage.size.toLong(), head - cursor).toInt()
          var dst = 0
          var at = (cursor % cap).toInt()
          while (dst < n) {
            val r = min(n - dst, (cap - at).toInt())
            ram.readBytes(stage, at, dst, r)
            dst += r; at = 0
          }
          stageEnd = n
          cursor += n
        }
        // Spilled bytes behind the cursor are no longer needed.
        spill.dropBefore(cursor / PACKET)
        trimSpillMarks()
        return true
      }
      // Reached only after close has set stop; it also wakes a waiting reader with this exception.
      throw InterruptedIOException("ring closed")
    }

    private fun report(final: Boolean = false) {
      // The map is built under the lock, and emit runs outside it so the bridge call never holds
      // it.
      val m = synchronized(lock) {
        val now = SystemClock.elapsedRealtime()
        mapOf<String, Any>(
          "ring" to id,
          "src" to src,
          "ramS" to ((now - arrivalOf(ramStart)) / 1000).toInt(),
          "ramMb" to mb(head - ramStart),
          "availS" to ((now - oldestArrival()) / 1000).toInt(),
          // How far behind live the reader stands.
          "behindS" to ((now - behindSince()) / 1000).toInt(),
          "spillMb" to mb(spill.bytes),
          "writtenMb" to mb(spill.written),
          "written" to spill.written,
          "dirBytes" to dirBytes(),
          "inMb" to mb(stats[0]),
          "keptMb" to mb(stats[2]),
          "nullPct" to Math.round(stats[1] * 1000.0 / stats[0].coerceAtLeast(1)) / 10.0,
          "droppedPids" to filter.dropped.joinToString(","),
          "audioPid" to selectedAudioPid,
          "lostMb" to mb(stats[3]),
          "jumps" to stats[5].toInt(),
          "maxGapMs" to stats[4],
          "capMb" to mb(cap),
          "pauseMin" to pauseMinutes,
          "final" to final,
        )
      }
      emit(m)
    }

    /** Arrival time of the byte at the cursor; now when it is at live. */
    private fun behindSince(): Long {
      if (cursor >= head) return SystemClock.elapsedRealtime()
      if (cursor < ramStart && !spill.isEmpty()) return spill.oldestArrivedMs
      return arrivalOf(max(cursor, ramStart))
    }

    // 104857.6 is a tenth of a MiB, so 1,572,864 bytes gives 1.5.
    private fun mb(b: Long) = Math.round(b / 104857.6) / 10.0

    // Runs in this order: stop, cancel a LiveReconnect.Reconnecting upstream, interrupt and join
    // 300 ms, close the upstream if the thread is still alive, join 1000 ms more, then free the
    // spill and RAM under the lock.
    fun close() {
      if (!closed.compareAndSet(false, true)) return
      stop = true
      (up as? LiveReconnect.Reconnecting)?.cancel()
      thread.interrupt()
      try { thread.join(300) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
      if (thread.isAlive) {
        // Still blocked in a read: closing the upstream ends it.
        try { up.close() } catch (_: Exception) {}
      }
      try { thread.join(1000) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
      synchronized(lock) {
        spill.wipe()
        try { report(final = true) } catch (_: Exception) {}
        ram.close()
        // Wakes a blocked fillStage, which sees stop and throws.
        lock.notifyAll()
      }
    }
  }

  /**
   * Reads the PAT and PMT sections and tells which PIDs the spill keeps:
   * all but the null PID, and of the audio PIDs only the selected one.
   */
  class PidFilter {
    /**
     * Stays false until a whole PMT is parsed, and until then keep() passes every PID.
     */
    private var known = false
    private val pmt = HashSet<Int>()
    private val video = HashSet<Int>()
    private val audio = HashSet<Int>()
    private var pcr = -1
    /**
     * Every PID keep() ever refused, sorted for reports.
     */
    val dropped = ConcurrentSkipListSet<Int>()

    /**
     * Parses the PAT on PID 0 and a PMT on any PID the PAT listed.
     */
    fun observe(b: ByteArray, off: Int) {
      val pid = pid(b, off)
      if (pid == 0) section(b, off)?.let { pat(b, it) }
      else if (pid in pmt) section(b, off)?.let { pmt(b, it) }
    }

    fun keep(pid: Int): Boolean {
      if (pid == NULL_PID) return false
      // Once a PMT is known, a PID that is not in any of these sets and not audio is dropped.
      if (!known || pid == 0 || pid in pmt || pid == pcr || pid in video) return true
      val sel = selectedAudioPid
      // Example: with audio {257, 258}, a selection of 258 keeps only 258, and a selection of -1
      // or one outside the set keeps both.
      val keep = pid in audio &&
        (sel < 0 || sel !in audio || sel == pid)
      if (!keep) dropped.add(pid)
      return keep
    }

    /**
     * Only packets that start a section are handled. Bits 4–5 of byte 3 tell whether there is a
     * payload and an adaptation field to skip, and the pointer field is skipped next.
     */
    private fun section(b: ByteArray, off: Int): IntArray? {
      if (b[off + 1].toInt() and 0x40 == 0) return null
      val af = (b[off + 3].toInt() shr 4) and 3
      if (af == 0 || af == 2) return null
      var p = off + 4
      if (af == 3) p += 1 + (b[p].toInt() and 0xFF)
      if (p >= off + PACKET) return null
      p += 1 + (b[p].toInt() and 0xFF)
      if (p + 3 > off + PACKET) return null
      return intArrayOf(p, off + PACKET)  // [start, end)
    }

    /**
     * Table id 0 only. Entries start 8 bytes into the section, 4 bytes each. PMT PIDs are only
     * ever added, never removed.
     */
    private fun pat(b: ByteArray, s: IntArray) {
      val p = s[0]
      if (b[p].toInt() != 0) return
      val end = min(p + 3 + len(b, p) - 4, s[1])  // less its own CRC
      var q = p + 8
      while (q + 4 <= end) {
        // Program 0 points to the network table, not to a map.
        if (((b[q].toInt() and 0xFF) shl 8) or (b[q + 1].toInt() and 0xFF) != 0) {
          pmt.add(((b[q + 2].toInt() and 0x1F) shl 8) or (b[q + 3].toInt() and 0xFF))
        }
        q += 4
      }
    }

    /**
     * Table id 2 only, and only when the whole section fits this packet. The PCR PID sits at bytes
     * 8–9, and the stream loop starts after the program info length.
     */
    private fun pmt(b: ByteArray, s: IntArray) {
      val p = s[0]
      if (b[p].toInt() != 2) return
      val end = p + 3 + len(b, p) - 4
      if (end > s[1]) return  // the section goes on past this packet
      // Each PMT rebuilds the video and audio sets from scratch.
      video.clear()
      audio.clear()
      pcr = ((b[p + 8].toInt() and 0x1F) shl 8) or (b[p + 9].toInt() and 0xFF)
      var q = p + 12 + (((b[p + 10].toInt() and 0x0F) shl 8) or (b[p + 11].toInt() and 0xFF))
      while (q + 5 <= end) {
        val type = b[q].toInt() and 0xFF
        val pid = ((b[q + 1].toInt() and 0x1F) shl 8) or (b[q + 2].toInt() and 0xFF)
        val infoLen = ((b[q + 3].toInt() and 0x0F) shl 8) or (b[q + 4].toInt() and 0xFF)
        when {
          type in VIDEO_TYPES -> video.add(pid)
          // Stream type 0x06 counts as audio only with an audio descriptor.
          type in AUDIO_TYPES || (type == 0x06 && audioDescriptor(b, q + 5, min(q + 5 + infoLen, end))) -> audio.add(pid)
        }
        q += 5 + infoLen
      }
      known = true
    }

    /**
     * Walks descriptors as tag, length, body. Tag 0x05 is a registration descriptor, and its
     * four-byte format id is compared with known audio codecs.
     */
    private fun audioDescriptor(b: ByteArray, from: Int, to: Int): Boolean {
      var d = from
      while (d + 2 <= to) {
        val tag = b[d].toInt() and 0xFF
        if (tag in AUDIO_DESCRIPTORS) return true
        if (tag == 0x05 && d + 6 <= to) {
          val fmt = String(b, d + 2, 4, Charsets.US_ASCII)
          if (fmt == "AC-3" || fmt == "EAC3" || fmt.startsWith("DTS") || fmt == "Opus") return true
        }
        d += 2 + (b[d + 1].toInt() and 0xFF)
      }
      return false
    }

    // The 12-bit section length.
    private fun len(b: ByteArray, p: Int) = ((b[p + 1].toInt() and 0x0F) shl 8) or (b[p + 2].toInt() and 0xFF)

    /**
     * Stream types and descriptor tags that pmt and audioDescriptor consult.
     */
    companion object {
      val VIDEO_TYPES = setOf(0x01, 0x02, 0x10, 0x1B, 0x20, 0x24, 0x33, 0x42, 0xD1, 0xEA)
      val AUDIO_TYPES = setOf(0x03, 0x04, 0x0F, 0x11, 0x1C, 0x81, 0x82, 0x83, 0x84, 0x85, 0x87, 0x8A)
      val AUDIO_DESCRIPTORS = setOf(0x6A, 0x7A, 0x7B, 0x7C, 0x7F)
    }
  }

  /** Records a live TS stream into a ring, or hands a parked ring back on a reopen. */
  class Source(private val upstream: DataSource) : DataSource {
    /**
     * Either a ring this source started or a parked ring it took back.
     */
    private var ring: Ring? = null
    // Bytes read ahead to detect TS, served before the upstream when no
    // ring was made.
    private var prefix: ByteArray? = null
    private var prefixAt = 0
    // The URI of the parked ring taken on open.
    private var reopened: Uri? = null

    override fun addTransferListener(transferListener: TransferListener) =
      upstream.addTransferListener(transferListener)

    /**
     * Returns LENGTH_UNSET for a taken ring, since the upstream is never opened then.
     */
    override fun open(dataSpec: DataSpec): Long {
      // A reopen after a seek takes the parked ring and opens nothing.
      unpark(dataSpec.uri)?.let { p ->
        ring = p.ring
        reopened = p.ring.uri
        active = p.ring
        p.ring.rewind(p.arrivalMs)
        return C.LENGTH_UNSET.toLong()
      }
      reopened = null
      // Closes a ring that an earlier source left open before a new one starts.
      closeStray()
      val length = upstream.open(dataSpec)
      val d = dir
      // Only unbounded responses (-1, C.LENGTH_UNSET) are tested as TS; others pass straight
      // through.
      if (length == C.LENGTH_UNSET.toLong() && d != null) {
        // Two packets starting with the sync byte make it a TS stream.
        val first = ByteArray(2 * PACKET)
        var got = 0
        // Reads exactly 376 bytes unless the upstream ends first.
        while (got < first.size) {
          val r = upstream.read(first, got, first.size - got)
          if (r == C.RESULT_END_OF_INPUT) break
          got += r
        }
        val stream = got >= first.size && first[0] == SYNC && first[PACKET] == SYNC
        if (stream) {
          val made = try {
            val id = synchronized(LiveRing) { ++serial }
            // The cap is rounded down to whole packets; for example, 128 MiB becomes 134,217,712
            // bytes. A failure to create the MemoryFile lands in the catch.
            Ring(id, upstream, File(d, "r$id"), first, (capBytes / PACKET) * PACKET, dataSpec.uri)
          } catch (e: Exception) {
            // Without a ring the stream plays straight from the upstream.
            Log.w(TAG, "no ring: ${e.javaClass.simpleName}")
            prefix = first
            prefixAt = 0
            return length
          }
          // owner lets onPlayerGone close the ring with its player.
          ring = made; made.owner = player; active = made; made.start()
        } else {
          // Bytes read ahead from a stream that is not TS are served first, then the upstream.
          prefix = first.copyOf(got)
          prefixAt = 0
        }
      }
      return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      // The ring's thread owns the upstream, so reads never touch it while a ring is set.
      ring?.let { return it.read(buffer, offset, length) }
      prefix?.let {
        if (prefixAt < it.size) {
          val n = min(length, it.size - prefixAt)
          System.arraycopy(it, prefixAt, buffer, offset, n)
          prefixAt += n
          return n
        }
      }
      return upstream.read(buffer, offset, length)
    }

    /**
     * A taken ring reports its own URI, because this upstream was never opened.
     */
    override fun getUri(): Uri? = reopened ?: upstream.getUri()

    override fun getResponseHeaders(): Map<String, List<String>> =
      if (reopened != null) emptyMap() else upstream.getResponseHeaders()

    override fun close() {
      val closing = ring; ring = null; prefix = null; reopened = null
      // With a ring, the upstream is closed by the ring's thread or by Ring.close, not here.
      if (closing == null) { upstream.close(); return }
      // A ring with a pending seek waits for the player's reopen.
      if (park(closing)) return
      if (wedgedForTest()) {
        Log.w(TAG, "test: ring ${closing.id} left open past its close")
        return
      }
      // Cleared only if it is still the active ring, so a newer ring stays.
      if (active === closing) active = null
      closing.close()
    }
  }

  /** Packets evicted from RAM, in segment files of up to SEGMENT_BYTES under [dir]. */
  class Spill(private val dir: File) {
    /**
     * One file; arrivedMs is the arrival time of its first packet, and packet i sits at byte i ×
     * 188.
     */
    private class Seg(val file: File, val arrivedMs: Long) {
      val raf = RandomAccessFile(file, "rw")
      var packets = 0
      // Runs of consecutive sequence numbers: the first seq of each and the
      // packet index in the file where it starts.
      var runSeq = LongArray(64)
      var runAt = IntArray(64)
      var runs = 0
      var lastSeq = -1L

      /**
       * A non-consecutive seq starts a new run, and the arrays double when full. Example: seqs 10,
       * 11, 12, 20 give runs 10@0 and 20@3.
       */
      fun add(seq: Long, b: ByteArray, off: Int) {
        if (runs == 0 || seq != lastSeq + 1) {
          if (runs == runSeq.size) { runSeq = runSeq.copyOf(runs * 2); runAt = runAt.copyOf(runs * 2) }
          runSeq[runs] = seq; runAt[runs] = packets; runs++
        }
        raf.seek(packets.toLong() * PACKET)
        raf.write(b, off, PACKET)
        packets++; lastSeq = seq
      }

      /** {packet index, seq} of [seq], or of the first packet held after
       *  it; null if there is none. */
      fun find(seq: Long): LongArray? {
        if (lastSeq < seq) return null
        var hi = runs - 1
        var lo = 0
        while (lo < hi) { val m = (lo + hi + 1) / 2; if (runSeq[m] <= seq) lo = m else hi = m - 1 }
        val end = if (lo + 1 < runs) runAt[lo + 1] else packets
        if (runSeq[lo] <= seq && seq - runSeq[lo] < end - runAt[lo]) {
          return longArrayOf(runAt[lo] + seq - runSeq[lo], seq)
        }
        return when {
          runSeq[lo] > seq -> longArrayOf(runAt[lo].toLong(), runSeq[lo])
          lo + 1 < runs -> longArrayOf(runAt[lo + 1].toLong(), runSeq[lo + 1])
          else -> null
        }
      }

      /** Packets in a row continued from at, of at most max. */
      fun contiguous(at: Int, max: Int): Int {
        var i = runs - 1
        while (i > 0 && runAt[i] > at) i--
        return min(max, (if (i + 1 < runs) runAt[i + 1] else packets) - at)
      }

      /**
       * The segment's file is deleted when it closes.
       */
      fun close() { try { raf.close() } catch (_: IOException) {}; file.delete() }
    }

    /**
     * Oldest segment first; dropOldest and oldestSeq read from the front.
     */
    private val segs = ArrayDeque<Seg>()
    private var made = 0
    var bytes = 0L
      private set
    // Bytes ever spilled.
    var written = 0L
      private set
    /**
     * -1 when the spill is empty.
     */
    val oldestSeq get() = segs.firstOrNull()?.let { if (it.runs > 0) it.runSeq[0] else -1L } ?: -1L
    fun isEmpty() = segs.isEmpty()
    val oldestArrivedMs get() = segs.firstOrNull()?.arrivedMs ?: 0L

    /** False when the disk has no room for a new segment. */
    fun add(seq: Long, b: ByteArray, off: Int, arrivedMs: Long): Boolean {
      var s = segs.lastOrNull()
      if (s == null || s.packets.toLong() * PACKET >= SEGMENT_BYTES) {
        if (!dir.exists()) dir.mkdirs()
        // A new segment needs usable space of at least 1 GiB plus 8 MiB.
        if (dir.usableSpace - SEGMENT_BYTES < FREE_FLOOR_BYTES) return false
        s = Seg(File(dir, "s${made++}.ts"), arrivedMs); segs.addLast(s)
      }
      s.add(seq, b, off)
      bytes += PACKET; written += PACKET
      return true
    }

    /** Reads the run holding [seq], or the next one, up to [limit] into
     *  [out]: {packets, first seq}, or null. */
    fun read(seq: Long, limit: Long, out: ByteArray): LongArray? {
      for (s in segs) {
        val run = s.find(seq) ?: continue
        if (run[1] >= limit) return null
        val at = run[0].toInt()
        val n = min(s.contiguous(at, out.size / PACKET), (limit - run[1]).toInt())
        s.raf.seek(at.toLong() * PACKET); s.raf.readFully(out, 0, n * PACKET)
        return longArrayOf(n.toLong(), run[1])
      }
      return null
    }

    /** Drops the segments wholly before [seq]. */
    fun dropBefore(seq: Long) {
      while (segs.isNotEmpty() && segs.first().lastSeq < seq) dropOldest()
    }

    /**
     * bytes drops by the segment's packets before its file is deleted.
     */
    fun dropOldest() { val s = segs.removeFirst(); bytes -= s.packets.toLong() * PACKET; s.close() }
    fun wipe() { while (segs.isNotEmpty()) dropOldest(); dir.delete() }
  }
}
