/*
 * Tests the updater against an in-process HttpServer that serves a JSON manifest at /latest.json
 * and the APK bytes at /app.apk. A system property override points the updater at that manifest.
 * The shadow package manager supplies the installed app's certificate and whatever the staged file
 * parses to, so each test can make one detail disagree. setUp clears Updater's static state by
 * reflection, and the gate latch can stall the manifest response to catch a concurrent check.
 * HeldSession keeps a committed install open until installerSays sends the installer's status
 * broadcast by hand.
 */
package tv.melrobex.app

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast

/** An install session as Android runs it: commit hands the file over, and the answer comes later. */
@Implements(PackageInstaller.Session::class)
class HeldSession : ShadowPackageInstaller.ShadowSession() {
  // Robolectric's own commit answers at once, without the status extras Android's installer sends.
  @Implementation override fun commit(statusReceiver: IntentSender) = Unit
}

/**
 * Applies HeldSession to every PackageInstaller.Session created in these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeldSession::class])
class UpdateTest {
  private val app = RuntimeEnvironment.getApplication()
  private val pkg = app.packageName
  private val pm get() = shadowOf(app.packageManager)
  /**
   * The installed version code; newer is the one the default manifest offers.
   */
  private val own = 30006811L
  private val newer = 30006900L
  private val appCert = "release cert".toByteArray()
  private val apk = "PK melrobex update".toByteArray()
  /**
   * Where the updater stores a download; the tests compare its bytes and expect it deleted after a
   * refusal.
   */
  private val staged get() = File(app.cacheDir, "updates/melrobex-update.apk")

  /**
   * Written on the test thread and read on the server's thread.
   */
  @Volatile private var manifest = ""
  /**
   * When set, each manifest request waits up to 10 s for the latch.
   */
  @Volatile private var gate: CountDownLatch? = null
  /**
   * Counts manifest fetches only, not APK downloads.
   */
  private val hits = AtomicInteger()
  /**
   * Port 0 lets the system pick a free port, which base reads back.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
      val body = when (ex.requestURI.path) {
        "/latest.json" -> { hits.incrementAndGet(); gate?.await(10, TimeUnit.SECONDS); manifest.toByteArray() }
        "/app.apk" -> apk
        else -> null
      }
      // Length -1 sends headers with no body.
      if (body == null) ex.sendResponseHeaders(404, -1)
      else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
      ex.close()
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"

  private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

  /**
   * The defaults describe a valid update: a newer version, the served APK with its SHA-256, and a
   * signer hash equal to the installed certificate's.
   */
  private fun manifest(vc: Long = newer, url: String = "$base/app.apk", hash: String = sha(apk), signer: ByteArray = appCert) =
    """{"versionCode":$vc,"url":"$url","sha256":"$hash","signer":"${sha(signer)}","notes":"Faster guide","published":"2025-06-25T10:00:00Z"}"""

  private fun signed(cert: ByteArray) =
    SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert))) }

  /** What the package manager reads from the staged file, as Android parses an archive. */
  private fun archive(name: String = pkg, vc: Long = newer, cert: ByteArray = appCert) =
    pm.setPackageArchiveInfo(staged.path, PackageInfo().apply {
      // The package name, version and certificate are what the updater compares after download;
      // applicationInfo is set too.
      packageName = name; longVersionCode = vc; signingInfo = signed(cert); applicationInfo = ApplicationInfo()
    })

  @Before fun setUp() {
    // One Android process per test: the updater's in-memory state starts as at process start.
    listOf("busy" to false, "shown" to null, "pending" to null, "awaitingPermission" to null,
      "watching" to false, "resumed" to false).forEach { (n, v) ->
      Updater::class.java.getDeclaredField(n).apply { isAccessible = true }.set(null, v)
    }
    getprop(null)
    // Every check in these tests fetches from this server unless a test changes the property.
    ShadowSystemProperties.override("debug.melrobex.update", "$base/latest.json")
    // The installed app's certificate; the manifest's signer hash and the staged archive are
    // compared with it.
    pm.getInternalMutablePackageInfo(pkg).signingInfo = signed(appCert)
    archive()
    manifest = manifest()
  }

  private val launched = mutableListOf<ActivityController<MainActivity>>()

  @After fun stop() {
    getprop(null)
    // Their delayed resume checks must not run into the next test.
    launched.forEach { it.get().finish() }
    server.stop(0)
  }

  /**
   * Up to 1000 rounds of idling and 10 ms sleeps for a non-null value. fail() always throws, but
   * Kotlin sees it return, so the throw gives the function its type.
   */
  private fun <T> until(what: () -> T?): T {
    repeat(1000) { ShadowLooper.idleMainLooper(); what()?.let { return it }; Thread.sleep(10) }
    fail("timed out"); throw IllegalStateException()
  }

  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }

  private val busy = Updater::class.java.getDeclaredField("busy").apply { isAccessible = true }

  /** Waits for the running check to end. */
  private fun settled() = until { (busy.get(null) == false).takeIf { it } }

  /**
   * Returns the pending Answer without waiting, so two checks can overlap.
   */
  private fun check() = Answer().also { js().module<UpdateModule>("MelrobexUpdate").check(it) }

  /**
   * Waits for the latest dialog to show with exactly this title.
   */
  private fun dialog(title: String): AlertDialog = until {
    ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title == title }
  }

  /**
   * Idles after the click so the work the button posts runs before the next step.
   */
  private fun AlertDialog.press(which: Int) { getButton(which).performClick(); ShadowLooper.idleMainLooper() }

  private fun started(a: Activity) = until { shadowOf(a).nextStartedActivity }

  @Test fun checkPromptsThenInstallsThroughFileProvider() {
    val a = launch()
    assertTrue(js().module<UpdateModule>("MelrobexUpdate").available())
    // The file built for this device's ABI wins over the universal one.
    ShadowBuild.setSupportedAbis(arrayOf("armeabi-v7a"))
    // The top-level URL is a path the server answers with 404, so reaching the prompt shows the
    // armeabi-v7a entry was used.
    manifest = JSONObject(manifest(url = "$base/universal.apk", hash = sha("universal".toByteArray()))).put("apks",
      JSONObject().put("armeabi-v7a", JSONObject().put("url", "$base/app.apk").put("sha256", sha(apk)))).toString()
    gate = CountDownLatch(1)
    val first = check()
    until { hits.get().takeIf { it == 1 } }
    // The first check is held in the server, so this one overlaps it and answers "busy".
    assertEquals("busy", check().await())
    gate!!.countDown()
    assertEquals("prompt", first.await())
    dialog("Update ready").press(AlertDialog.BUTTON_POSITIVE)
    // No install grant yet: Android's screen for it, then back to the app.
    dialog("Allow Melrobex to update itself").press(AlertDialog.BUTTON_POSITIVE)
    val settings = started(a.get())
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:$pkg", settings.action to settings.dataString)
    pm.setCanRequestPackageInstalls(true)
    // The resume check runs 500 ms later, and then the install screen opens.
    a.pause().resume()
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    val install = started(a.get())
    assertEquals(Intent.ACTION_VIEW, install.action)
    assertEquals("content://tv.melrobex.app.updates/updates/melrobex-update.apk", install.dataString)
    assertEquals("application/vnd.android.package-archive", install.type)
    // The installer reads the file through the provider, so the intent must grant read access.
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // The provider serves the verified staged file to the installer.
    app.contentResolver.query(install.data!!, null, null, null, null)!!.use { c ->
      c.moveToFirst()
      // The provider's first two columns: file name and byte count.
      assertEquals("melrobex-update.apk" to apk.size.toLong(), c.getString(0) to c.getLong(1))
    }
    assertArrayEquals(apk, staged.readBytes())

    manifest = manifest(vc = own)
    // A manifest offering the installed version is no update.
    assertEquals("current", check().await())
    // On a self-test device the test route may stand in for the installed version code.
    manifest = manifest()
    getprop("debug.melrobex.selftest", "1")
    ShadowSystemProperties.override("debug.melrobex.update.vc", "$newer")
    // The manifest offers newer, and the override claims newer is installed, so nothing is due.
    assertEquals("current", check().await())
  }

  @Test fun checkFailsOnBadManifestAndStaysOutOfStoreInstalls() {
    launch()
    // Three bad manifests: a hash that is not a 64-digit hex string, an ftp URL, and version code
    // 0.
    for (m in listOf(manifest(hash = "abc"), manifest(url = "ftp://127.0.0.1/app.apk"), manifest(vc = 0))) {
      manifest = m
      assertEquals(m, "failed", check().await())
    }
    ShadowSystemProperties.override("debug.melrobex.update", "$base/missing.json")
    assertEquals("failed", check().await())
    // Marking the app as installed by a store installer turns the updater off.
    pm.setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending")
    assertFalse(js().module<UpdateModule>("MelrobexUpdate").available())
    assertEquals("unavailable", check().await())
  }

  @Test fun refusesWhatDoesNotCheckOut() {
    val a = launch().get()
    // Granted up front, so no permission dialog comes between the prompt and the download.
    pm.setCanRequestPackageInstalls(true)
    // A release signed with another key: explained, never downloaded.
    manifest = manifest(signer = "other".toByteArray())
    assertEquals("prompt", check().await())
    dialog("Reinstall Melrobex once").press(AlertDialog.BUTTON_POSITIVE)
    // Five ways a download can disagree: the file's hash, the archive's certificate, its package
    // name, its version (newer + 1 against the manifest's newer), and an archive that does not
    // parse.
    val bad = listOf<() -> Unit>(
      { manifest = manifest(hash = sha("other".toByteArray())) },
      { archive(cert = "other".toByteArray()) },
      { archive(name = "tv.other.app") },
      { archive(vc = newer + 1) },
      { pm.setPackageArchiveInfo(staged.path, null) },
    )
    for ((i, make) in bad.withIndex()) {
      // Resets the manifest and archive to the good defaults, so each case breaks one thing only.
      manifest = manifest(); archive(); make()
      assertEquals("prompt", check().await())
      dialog("Update ready").press(AlertDialog.BUTTON_POSITIVE)
      dialog("Update didn't finish").press(AlertDialog.BUTTON_POSITIVE)
      // No install screen may open, and the staged file must be deleted.
      assertNull("case $i", shadowOf(a).nextStartedActivity)
      assertFalse("case $i", staged.exists())
    }
  }

  private fun runJob() {
    val job = Robolectric.buildService(BackgroundUpdate::class.java).create().get()
    // 6120 is the job id resumeSchedulesBackgroundJobThatInstallsSilently finds pending.
    job.onStartJob(JobParameters(null, null, 6120, PersistableBundle(), Bundle(), null, 0,
      false, false, false, null, null, null))
    until { Shadow.extract<ShadowJobService>(job).isJobFinished.takeIf { it } }
  }

  /** The installer's answer for the app's last session, sent as Android sends it. */
  private fun installerSays(status: Int) {
    // The newest session is the one the last job opened.
    val id = app.packageManager.packageInstaller.mySessions.maxOf { it.sessionId }
    // FLAG_NO_CREATE only finds an existing PendingIntent, so this fails unless the updater made
    // its broadcast to UpdateResult with the session id as request code.
    val sender = PendingIntent.getBroadcast(app, id, Intent(app, UpdateResult::class.java).setPackage(pkg),
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
    sender.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, id))
    ShadowLooper.idleMainLooper()
  }

  /**
   * After a resume the check must not fetch within 499 ms and must fetch once the 500th ms passes;
   * it then waits for that check to end.
   */
  private fun resumeAgain(a: ActivityController<MainActivity>) {
    val before = hits.get()
    a.resume()
    ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS)
    assertEquals(before, hits.get())
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
    until { hits.get().takeIf { it > before } }
    settled()
  }

  @Test fun resumeSchedulesBackgroundJobThatInstallsSilently() {
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    // Reports audio as playing, so an update found now is not shown.
    audio.setIsMusicActive(true)
    val a = launch()
    // No fetch until 6000 ms after launch.
    ShadowLooper.idleMainLooper(5999, TimeUnit.MILLISECONDS)
    assertEquals(0, hits.get())
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
    // Once 6000 ms have passed, job 6120 is pending and a fetch follows.
    val job = until { app.getSystemService(JobScheduler::class.java).getPendingJob(6120) }
    assertEquals(ComponentName(app, BackgroundUpdate::class.java), job.service)
    // The service must be declared with BIND_JOB_SERVICE as its permission.
    assertEquals(android.Manifest.permission.BIND_JOB_SERVICE, app.packageManager.getServiceInfo(job.service, 0).permission)
    settled()
    assertEquals(1, hits.get())
    // Found mid-playback: offered at the next resume once the room is quiet, without fetching again.
    ShadowLooper.idleMainLooper()
    // Music is still active, so no dialog is shown.
    assertNull(ShadowAlertDialog.getLatestAlertDialog())
    audio.setIsMusicActive(false)
    a.pause().resume()
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    // Declined, so the job run later must install without asking.
    dialog("Update ready").press(AlertDialog.BUTTON_NEGATIVE)
    assertEquals(1, hits.get())

    // The job runs while the activity is paused.
    a.pause()
    runJob()
    val installer = app.packageManager.packageInstaller
    // The job opened exactly one install session; HeldSession keeps it unanswered after commit.
    assertEquals(1, installer.mySessions.size)
    // A failed install leaves no "Updated" toast behind.
    installerSays(PackageInstaller.STATUS_FAILURE)
    // The version already reads as newer, so a missing toast can only come from the failure
    // status.
    pm.getInternalMutablePackageInfo(pkg).longVersionCode = newer
    resumeAgain(a)
    assertNull(ShadowToast.getTextOfLatestToast())

    // Back to the installed version, so the next job run finds the update again.
    pm.getInternalMutablePackageInfo(pkg).longVersionCode = own
    a.pause()
    runJob()
    installerSays(PackageInstaller.STATUS_SUCCESS)
    pm.getInternalMutablePackageInfo(pkg).longVersionCode = newer
    resumeAgain(a)
    // Only a reported success followed by a resume gives this toast, and its text is checked
    // exactly.
    assertEquals("Updated to Jun 25 build", ShadowToast.getTextOfLatestToast())
  }
}
