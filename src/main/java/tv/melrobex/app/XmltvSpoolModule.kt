package tv.melrobex.app

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Streams an XMLTV document into a SQLite database through [XmltvScan.Ingest]. Each Sink call
 * becomes a row of its own table; the run and window rows of one spool are what the next spool of
 * the same database skips unchanged text against.
 */
class XmltvSpoolModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName() = NAME

    /**
     * Resolves with the Ingest's counters and the keys of the runs that are gone. Any failure
     * rejects, and the transaction is rolled back, so the database stays as it was.
     */
    @ReactMethod
    fun spool(url: String, db: String, promise: Promise) {
        worker.execute {
            try {
                promise.resolve(spoolNow(url, db))
            } catch (e: Exception) {
                promise.reject("E_XMLTV_SPOOL", e.message, e)
            }
        }
    }

    private fun spoolNow(url: String, name: String): WritableMap {
        val file = context.getDatabasePath(name)
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            // Non-exclusive, so other connections can still read the guide during a long download.
            db.beginTransactionNonExclusive()
            try {
                TABLES.forEach(db::execSQL)
                val ingest = XmltvScan.Ingest(stored(db), checkpoints(db), true, Writer(db))
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    // A refused redirect arrives as a made-up 421, so it rejects here too.
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val reader = response.body!!.charStream()
                    val chunk = CharArray(CHUNK)
                    while (true) {
                        val n = reader.read(chunk)
                        if (n < 0) break
                        ingest.push(String(chunk, 0, n))
                        pause()
                    }
                }
                ingest.end()
                val gone = ingest.gone()
                gone.forEach { forget(db, it) }
                // Windows past the new document's end would misalign the next spool's checkpoints.
                db.execSQL("DELETE FROM \"window\" WHERE idx >= ?", arrayOf(ingest.windowCount))
                db.setTransactionSuccessful()
                return result(ingest, gone)
            } finally {
                db.endTransaction()
            }
        }
    }

    /** The stored run rows, keyed as the Ingest looks them up. */
    private fun stored(db: SQLiteDatabase): Map<String, XmltvScan.Stored> {
        val out = HashMap<String, XmltvScan.Stored>()
        db.rawQuery("SELECT kind, channel, ordinal, hash, \"rows\" FROM run", null).use { c ->
            while (c.moveToNext()) {
                out[XmltvScan.runKey(c.getString(0), c.getString(1), c.getLong(2))] =
                    XmltvScan.Stored(c.getString(3), c.getLong(4))
            }
        }
        return out
    }

    /** The stored windows in document order; Runs matches them one after another. */
    private fun checkpoints(db: SQLiteDatabase): List<XmltvScan.Checkpoint> {
        val out = ArrayList<XmltvScan.Checkpoint>()
        db.rawQuery("SELECT at, hash, runs, \"rows\", elements FROM \"window\" ORDER BY idx", null).use { c ->
            while (c.moveToNext()) {
                val runs = JSONArray(c.getString(2)).let { a -> List(a.length()) { a.getString(it) } }
                out.add(XmltvScan.Checkpoint(c.getLong(0), c.getString(1), runs, c.getLong(3), c.getLong(4)))
            }
        }
        return out
    }

    /** Removes a gone run and its elements; the key is `kind \0 channel \0 ordinal`. */
    private fun forget(db: SQLiteDatabase, key: String) {
        val kind = key.substringBefore('\u0000')
        val channel = key.substring(kind.length + 1, key.lastIndexOf('\u0000'))
        val ordinal = key.substringAfterLast('\u0000').toLong()
        db.execSQL("DELETE FROM run WHERE kind = ? AND channel = ? AND ordinal = ?", arrayOf(kind, channel, ordinal))
        dropRows(db, kind, channel, ordinal)
    }

    private fun result(ingest: XmltvScan.Ingest, gone: List<String>): WritableMap {
        val out = Arguments.createMap()
        mapOf(
            "chars" to ingest.chars, "rows" to ingest.rows, "unchanged" to ingest.unchanged,
            "skipped" to ingest.skipped, "categories" to ingest.categories,
            "programmeRuns" to ingest.programmeRuns, "runsScanned" to ingest.runsScanned,
            "runsParsed" to ingest.runsParsed, "windowsSkipped" to ingest.windowsSkipped,
            "windowsWritten" to ingest.windowsWritten, "windowCount" to ingest.windowCount.toLong(),
            "staged" to ingest.staged, "scanNs" to ingest.scanNs, "parseNs" to ingest.parseNs,
        ).forEach { (k, v) -> out.putDouble(k, v.toDouble()) }
        out.putArray("gone", Arguments.createArray().apply { gone.forEach { pushString(it) } })
        return out
    }

    /** Writes each Sink call as a row; a re-staged run first drops the rows it had. */
    private class Writer(private val db: SQLiteDatabase) : XmltvScan.Sink {
        private val programme = db.compileStatement("INSERT INTO programme VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")
        private val channel = db.compileStatement("INSERT INTO channel VALUES (?,?,?,?,?)")
        private val run = db.compileStatement("INSERT OR REPLACE INTO run VALUES (?,?,?,?,?,?,?)")
        private val window = db.compileStatement("INSERT OR REPLACE INTO \"window\" VALUES (?,?,?,?,?,?,?)")

        override fun programme(seq: Long, channel: String, run: Int, ord: Int, p: XmltvScan.Programme?) {
            if (ord == 0) dropRows(db, XmltvScan.PROGRAMME, channel, run.toLong())
            // A placeholder channel's programme arrives as null and is kept as a row of nulls.
            insert(programme, seq, channel, run, ord, p?.start, p?.stop, p?.title, p?.desc, p?.category,
                p?.icon, p?.flag, p?.open)
        }

        override fun channel(seq: Long, run: Int, ord: Int, id: String, icon: String?) {
            if (ord == 0) dropRows(db, XmltvScan.CHANNEL, "", run.toLong())
            insert(channel, seq, run, ord, id, icon)
        }

        override fun window(seq: Long, idx: Int, at: Long, hash: String, runs: String, rows: Long, elements: Long) =
            insert(window, seq, idx, at, hash, runs, rows, elements)

        override fun run(seq: Long, kind: String, channel: String, ordinal: Int, hash: String, rows: Long, elements: Int) =
            insert(run, seq, kind, channel, ordinal, hash, rows, elements)

        private fun insert(s: SQLiteStatement, vararg values: Any?) {
            for (i in values.indices) {
                when (val v = values[i]) {
                    null -> s.bindNull(i + 1)
                    is String -> s.bindString(i + 1, v)
                    is Boolean -> s.bindLong(i + 1, if (v) 1L else 0L)
                    else -> s.bindLong(i + 1, (v as Number).toLong())
                }
            }
            s.executeInsert()
        }
    }

    companion object {
        const val NAME = "RecXmltvSpool"
        private const val CHUNK = 64 * 1024

        /** A held key pauses the spool only this long, so a lost key-up cannot stall it for good. */
        private const val HOLD_MAX_MS = 5000L
        private const val HOLD_POLL_MS = 20L

        private val TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS programme (seq INTEGER, channel TEXT, run INTEGER, ord INTEGER, " +
                "start INTEGER, stop INTEGER, title TEXT, \"desc\" TEXT, category TEXT, icon TEXT, " +
                "flag INTEGER, open INTEGER, PRIMARY KEY (channel, run, ord))",
            "CREATE TABLE IF NOT EXISTS channel (seq INTEGER, run INTEGER, ord INTEGER, id TEXT, icon TEXT, " +
                "PRIMARY KEY (run, ord))",
            "CREATE TABLE IF NOT EXISTS run (seq INTEGER, kind TEXT, channel TEXT, ordinal INTEGER, hash TEXT, " +
                "\"rows\" INTEGER, elements INTEGER, PRIMARY KEY (kind, channel, ordinal))",
            "CREATE TABLE IF NOT EXISTS \"window\" (seq INTEGER, idx INTEGER PRIMARY KEY, at INTEGER, hash TEXT, " +
                "runs TEXT, \"rows\" INTEGER, elements INTEGER)",
        )

        /** One spool at a time, so two spools of the same database never interleave. */
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "melrobex-xmltv").apply { isDaemon = true } }

        /** The guard keeps an Xtream login from following a redirect to another host. */
        private val client by lazy { LoginRedirectGuard.guard(OkHttpClient.Builder()).build() }

        /** Drops the element rows a run holds: a channel's programmes, or the channel list's channels. */
        private fun dropRows(db: SQLiteDatabase, kind: String, channel: String, run: Long) {
            if (kind == XmltvScan.PROGRAMME) {
                db.execSQL("DELETE FROM programme WHERE channel = ? AND run = ?", arrayOf(channel, run))
            } else {
                db.execSQL("DELETE FROM channel WHERE run = ?", arrayOf(run))
            }
        }

        @Volatile private var held = false

        /** Called for every key down and up: while a key is held the spool waits between chunks. */
        @JvmStatic
        fun noteKey(down: Boolean) {
            held = down
        }

        private fun pause() {
            var waited = 0L
            while (held && waited < HOLD_MAX_MS) {
                Thread.sleep(HOLD_POLL_MS)
                waited += HOLD_POLL_MS
            }
        }
    }
}
