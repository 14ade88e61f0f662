/*
 * Checks that the JS module's trailer(id) starts TrailerActivity with the id as an extra. The
 * activity stays open for a well-formed id but finishes at once for an id holding quotes, braces
 * and slashes.
 */
package tv.melrobex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentTest {
  /** Calls trailer(id) as JS does and runs the activity it started. */
  private fun trailer(id: String): TrailerActivity {
    js().module<IntentModule>("MelrobexIntent").trailer(id)
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(TrailerActivity::class.java.name, started.component?.className)
    assertEquals(id, started.getStringExtra(TrailerActivity.EXTRA_ID))
    return Robolectric.buildActivity(TrailerActivity::class.java, started).setup().get()
  }

  @Test fun goodIdPlaysBadIdFinishes() {
    assertFalse(trailer("dQw4w9WgXcQ").isFinishing)
    assertTrue(trailer("x'};alert(1)//").isFinishing)
  }
}
