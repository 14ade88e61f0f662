/*
 * Tests moveDb through the JS module. A file in the databases directory replaces another there,
 * and the target's stale -wal goes with it. The answer is false for a source or target outside
 * that directory, in a subfolder, or escaping by "..", and also for a target equal to the source,
 * a missing source, or a source with a -journal beside it.
 */
package tv.melrobex.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileMoveTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * With text null, the path is only returned and no file is written.
   */
  private fun db(name: String, text: String? = "sqlite") =
    app.getDatabasePath(name).also { f -> f.parentFile!!.mkdirs(); text?.let { f.writeText(it) } }

  private fun move(from: File, to: File) =
    Answer().also { js().module<FileMoveModule>("RecFileMove").moveDb(from.path, to.path, it) }.await()

  @Test fun movesWithinDatabasesDir() {
    val src = db("guide.tmp")
    val dst = db("guide.db", "old")
    val staleWal = db("guide.db-wal", "stale")
    assertEquals(true, move(src, dst))
    assertEquals(listOf(false, "sqlite", false), listOf(src.exists(), dst.readText(), staleWal.exists()))
  }

  @Test fun refusesOutsideJournaledOrSame() {
    val src = db("a.db")
    val outside = File(app.cacheDir, "a.db").apply { writeText("x") }
    val nested = File(src.parentFile, "sub/b.db")
    val escape = File(src.parentFile, "../files/b.db")
    for ((from, to) in listOf(outside to db("b.db", null), src to nested, src to escape, src to src,
        File(src.parentFile, "missing.db") to db("c.db", null))) {
      assertEquals("$from -> $to", false, move(from, to))
    }
    val journal = db("a.db-journal", "j")
    assertEquals(false, move(src, db("d.db", null)))
    journal.delete()
    assertEquals(listOf(true, "sqlite"), listOf(move(src, db("d.db", null)), db("d.db", null).readText()))
  }
}
