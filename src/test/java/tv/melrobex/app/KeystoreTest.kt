/*
 * Round-trips text, including non-ASCII text, through the keystore module's seal and open. open
 * answers null, rather than rejecting, for altered data or for text sealed before an erase.
 */
package tv.melrobex.app

import android.content.ComponentName
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeystoreTest {
  private fun keys() = js().module<KeystoreModule>("MelrobexKeystore")
  private fun seal(text: String) = Answer().also { keys().seal(text, it) }.await() as String
  private fun open(sealed: String) = Answer().also { keys().open(sealed, it) }.await() as String?

  @Test fun sealedTextOpensUntilAlteredOrErased() {
    val a = seal("user:secret")
    val b = seal("ключ ✓")
    assertEquals("user:secret", open(a))
    assertEquals("ключ ✓", open(b))
    // Sealing is randomized: the same text seals to a different string each time.
    assertNotEquals(a, seal("user:secret"))

    // One byte of the decoded blob is changed, and open must detect it.
    val altered = Base64.decode(a, Base64.NO_WRAP).also { it[20] = (it[20] + 1).toByte() }
    assertNull(open(Base64.encodeToString(altered, Base64.NO_WRAP)))

    // No launch intent, so leave("erase") wipes without ending the test's process.
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).clearIntentFilterForActivity(ComponentName(app, MainActivity::class.java))
    js().module<CrashModule>("RecCrash").leave("erase")
    assertNull(open(b))
    // After the erase, sealing works again with fresh state.
    assertEquals("after", open(seal("after")))
  }
}
