/*
 * Runs XmltvSpoolModule's spool against a local HTTP server that serves a generated XMLTV guide,
 * then opens the resulting SQLite database directly to check its rows alongside the counters in
 * the answer map. The guide field is read on every request, so reassigning it changes what the
 * next spool downloads. Several tests spool twice into the same database name so that the second
 * run meets the first run's checkpoints: an unchanged guide is skipped, a changed one is re-staged
 * run by run, and a failed spool leaves the database untouched.
 */
package tv.melrobex.app

import android.database.sqlite.SQLiteDatabase
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XmltvSpoolTest {
  /** What /guide.xml serves; /xmltv.php redirects a login to the same guide on another host name. */
  private var guide = guide()
  /**
   * Port 0 lets the system pick a free port. The server starts as the test instance is built and
   * is stopped after each test.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
      when (ex.requestURI.path) {
        "/guide.xml" -> guide.toByteArray().let { b ->
          ex.sendResponseHeaders(200, b.size.toLong())
          ex.responseBody.write(b)
        }
        "/xmltv.php" -> {
          ex.responseHeaders.add("Location", "http://localhost:${address.port}/guide.xml")
          // A length of -1 sends the status with no body.
          ex.sendResponseHeaders(302, -1)
        }
        else -> ex.sendResponseHeaders(404, -1)
      }
      ex.close()
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"

  @After fun stop() = server.stop(0)

  /** Three channels, each with a full programme (CDATA, entities, icon, new) and an open-ended rerun. */
  private fun guide(changed: Boolean = false, dropped: Boolean = false, broken: Boolean = false): String {
    val ids = if (dropped) listOf("a", "c") else listOf("a", "b", "c")
    val channels = ids.joinToString("") { "<channel id=\"$it\"><icon src=\"http://i/$it.png\"/></channel>\n" }
    val programmes = ids.joinToString("") { id ->
      val title = if (id == "c" && changed) "Moved" else "News"
      // &#x110000; lies past U+10FFFF, the highest Unicode code point, so the reference is not a
      // legal XML character.
      val desc = if (id == "c" && broken) "&#x110000;" else "Tom &amp; Jerry &#233;"
      "<programme start=\"20250101180000 +0000\" stop=\"20250101190000 +0000\" channel=\"$id\">" +
        "<title><![CDATA[$title <$id>]]></title><desc>$desc</desc><category> Kids </category>" +
        "<icon src=\"http://i/p.png\"/><new/></programme>\n" +
        "<programme start=\"20250101190000 +0000\" channel=\"$id\"><title>Late</title><previously-shown/></programme>\n"
    }
    return "<?xml version=\"1.0\"?>\n<tv>\n$channels$programmes</tv>\n"
  }

  private fun spool(db: String, path: String = "/guide.xml") =
    Answer().also { js().module<XmltvSpoolModule>("RecXmltvSpool").spool(base + path, db, it) }

  private fun ok(db: String) = spool(db).await() as ReadableMap

  /**
   * Counters arrive as JS numbers, that is doubles, and are compared here as Longs.
   */
  private fun ReadableMap.n(vararg keys: String) = keys.map { getDouble(it).toLong() }

  private fun ReadableMap.gone() = getArray("gone")!!.toArrayList()

  /** Every row of [sql] in [db], each as "col|col|...". */
  private fun rows(db: String, sql: String): List<String> =
    SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(db).path, null, 0).use { d ->
      d.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "-" } else null }.toList()
      }
    }

  /**
   * WINDOW is an SQLite keyword, so the table name is quoted.
   */
  private fun all(db: String) = listOf("programme", "channel", "run", "\"window\"").flatMap { rows(db, "SELECT * FROM $it ORDER BY 1") }

  @Test fun spoolsGuideIntoDb() {
    val r = ok("g.db")
    // Six rows come from three channels with two programmes each. The four runs are the channel
    // list plus one programme run per channel, as the run table in a later test shows.
    assertEquals(listOf(6L, 4L, 1L, 0L), r.n("rows", "runsParsed", "windowsWritten", "windowsSkipped"))
    assertEquals(
      listOf(
        "a|0|0|News <a>|Tom & Jerry é|Kids|http://i/p.png|1|0|3600000",
        "a|0|1|Late|-|-|-|2|1|1800000",
      ),
      rows("g.db", "SELECT channel, run, ord, title, \"desc\", category, icon, flag, open, stop - start FROM programme WHERE channel = 'a' ORDER BY ord"),
    )
    assertEquals(listOf("a|http://i/a.png", "b|http://i/b.png", "c|http://i/c.png"), rows("g.db", "SELECT id, icon FROM channel ORDER BY ord"))
  }

  @Test fun programmeWithBadStopIsSkipped() {
    guide = guide().replace("190000 +0000\" channel=\"b\"", "190000 +0000\" stop=\"soon\" channel=\"b\"")
    // An unparsable stop costs only that programme: five of the six rows are kept and one is
    // counted as skipped.
    assertEquals(listOf(5L, 1L), ok("b.db").n("rows", "skipped"))
  }

  @Test fun unchangedGuideIsSkipped() {
    ok("s.db")
    val before = all("s.db")
    val r = ok("s.db")
    // The one window matches its checkpoint, so no run is scanned and nothing is staged.
    assertEquals(listOf(6L, 6L, 0L, 0L, 1L, 0L), r.n("rows", "unchanged", "runsParsed", "staged", "windowsSkipped", "windowsWritten"))
    assertEquals(emptyList<Any>(), r.gone())
    assertEquals(before, all("s.db"))
  }

  @Test fun changedChannelRestagedAndRemovedOneGone() {
    ok("c.db")
    guide = guide(changed = true, dropped = true)
    val r = ok("c.db")
    // The window differs, so runs are compared one by one: a's is unchanged; c's programmes and
    // the channel list (b left it) are re-staged.
    assertEquals(listOf(4L, 2L, 2L, 0L), r.n("rows", "unchanged", "runsParsed", "windowsSkipped"))
    // The departed run is reported as its kind, channel and ordinal joined by NUL characters,
    // which matches the run table's columns.
    assertEquals(listOf("p\u0000b\u00000"), r.gone())
    assertEquals(listOf("a|News <a>", "a|Late", "c|Moved <c>", "c|Late"), rows("c.db", "SELECT channel, title FROM programme ORDER BY channel, ord"))
    // The channel-list run has kind "c" and an empty channel.
    assertEquals(listOf("c||0", "p|a|0", "p|c|0"), rows("c.db", "SELECT kind, channel, ordinal FROM run ORDER BY kind, channel"))
    // The next spool trusts what this one wrote.
    assertEquals(listOf(1L), ok("c.db").n("windowsSkipped"))
  }

  @Test fun failedSpoolRejectsAndKeepsDb() {
    ok("f.db")
    val before = all("f.db")
    // A 404 response rejects the answer.
    spool("f.db", "/missing.xml").rejected()
    // The login would follow the redirect to "localhost", another host: the guard refuses it.
    spool("f.db", "/xmltv.php?username=u&password=p").rejected()
    guide = guide(changed = true, dropped = true, broken = true)
    spool("f.db").rejected()
    assertEquals(before, all("f.db"))
  }

  @Test fun heldKeyPausesSpool() {
    XmltvSpoolModule.noteKey(true)
    val answer = spool("k.db")
    // Waits long enough for an unpaused spool of this small guide to finish. A null value then
    // shows the held key is holding it back, and releasing the key lets it complete with all six
    // rows.
    Thread.sleep(300)
    assertNull(answer.value)
    XmltvSpoolModule.noteKey(false)
    assertEquals(listOf(6L), (answer.await() as ReadableMap).n("rows"))
  }
}
