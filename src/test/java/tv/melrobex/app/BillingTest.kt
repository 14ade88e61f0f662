/*
 * Checks through the JS module that this build reports nothing bought: owned answers false within
 * 100 ms, and askPlay answers false in a build without Play.
 */
package tv.melrobex.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
  private fun billing() = js().module<BillingModule>("MelrobexBilling")

  @Test fun thisBuildIsUnpaid() {
    assertEquals(false, Answer().also { billing().owned(it) }.await(100))
  }

  @Test fun storeBuildWithoutPlayIsUnpaid() {
    assertEquals(false, Answer().also { billing().askPlay(it) }.await())
  }
}
