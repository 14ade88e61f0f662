package tv.melrobex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Self-update for sideloaded copies. Reads a small JSON manifest published next
 * to the APK, downloads the file, checks its hash, and hands it to Android's
 * installer. Off entirely for the Play build and any build that wasn't wired to
 * an update URL.
 *
 * Android's installer also refuses an APK signed with a different key than the one
 * installed, so an update signed with anything else is caught before download and
 * explained once with plain steps instead of a dead end.
 */
object Updater {
    private const val EVERY_MS = 6 * 60 * 60 * 1000L
    private const val SNOOZE_MS = 24 * 60 * 60 * 1000L

    @Volatile private var busy = false
    private var shown: AlertDialog? = null
    private var pending: Release? = null               // version waiting for the player to go idle
    private var awaitingPermission: Release? = null    // version waiting for the install-permission grant
    private val main = Handler(Looper.getMainLooper())
    private const val TAG = "MelrobexUpdate"
    private fun log(phase: String, extra: Map<String, Any?> = emptyMap()) {
        val msg = JSONObject().put("phase", phase)
        for ((k, v) in extra) msg.put(k, v)
        android.util.Log.i(TAG, "MELROBEX_UPDATE $msg")
    }

    private data class Release(
        val versionCode: Long,
        val url: String,
        val sha256: String,
        val signer: String,      // SHA-256 of the release cert, lowercase hex
        val notes: String,
        val published: String,   // ISO time, for the post-update toast
    )

    // --------- enablement ---------

    private fun prop(name: String): String? = try {
        val cls = Class.forName("android.os.SystemProperties")
        val v = cls.getMethod("get", String::class.java).invoke(null, name) as? String
        /**
         * A missing property reads back blank, so blank means unset.
         */
        if (v.isNullOrBlank()) null else v
    } catch (_: Exception) { null }

    /**
     * Test hook: point the update check at a local server. Lets a cable-connected
     * device exercise the whole flow without touching the published manifest.
     *   adb shell setprop debug.melrobex.update http://127.0.0.1:8080/tv/latest.json
     */
    private fun override(): String? =
        prop("debug.melrobex.update")?.takeIf { it.startsWith("http://") || it.startsWith("https://") }

    /** The manifest route; a test route wins over the build-time one. */
    private fun source(): String? {
        override()?.let { return it }
        // The build-time route, for public or dev builds outside the Play Store.
        if (BuildConfig.PUBLIC_BUILD || BuildConfig.UPDATE_CHANNEL == "dev") {
            // Play builds never get a build-time route, even public or dev ones.
            if (!BuildConfig.PLAY_STORE) return BuildConfig.UPDATE_URL
        }
        return null
    }

    /**
     * The installed version code, read from the package manager. With the test
     * route on, debug.melrobex.update.vc can stand in for it.
     */
    private fun ownCode(ctx: Context): Long {
        if (override() != null && CrashGuard.selftestAllowed()) {
            prop("debug.melrobex.update.vc")?.toLongOrNull()?.let { return it }
        }
        val real = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        } catch (_: Throwable) { null }
        // Used when the package manager fails or reports a non-positive code.
        return if (real != null && real > 0) real else BuildConfig.VERSION_CODE.toLong()
    }

    /**
     * Installed by Google Play or the Amazon Appstore, which update the app
     * themselves. Updating in-app would fight them, so stay out.
     */
    private fun storeInstalled(ctx: Context): Boolean {
        val src = try {
            if (Build.VERSION.SDK_INT >= 30) {
                ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName)
            }
        } catch (_: Exception) { null }
        // Only Google Play and the Amazon Appstore count. An unreadable installer counts as no
        // store.
        return src == "com.android.vending" || src == "com.amazon.venezia"
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    private val SIG_FLAGS: Int get() =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    private fun signerOf(info: PackageInfo?): String? {
        val signer = if (Build.VERSION.SDK_INT >= 28) {
            // Only the first signer is compared; an APK with several signers is matched on that
            // one alone.
            info?.signingInfo?.apkContentsSigners?.firstOrNull()
        } else {
            @Suppress("DEPRECATION") info?.signatures?.firstOrNull()
        } ?: return null
        // Hashes the encoded certificate, giving the same lowercase hex form as the manifest's
        // signer field.
        val digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
        return hex(digest)
    }

    private fun ownSigner(ctx: Context): String? =
        signerOf(ctx.packageManager.getPackageInfo(ctx.packageName, SIG_FLAGS))

    /** A dev-channel release signed with the sideload key may replace a differently signed install (see lineageOk). */
    private fun handsOver(r: Release): Boolean =
        BuildConfig.UPDATE_CHANNEL == "dev" &&
        Build.VERSION.SDK_INT >= 28 &&
        r.signer == BuildConfig.SIDELOAD_SIGNER

    /**
     * Accepts a dev-channel candidate signed with the sideload key when its
     * signing-certificate history contains the currently installed signer.
     */
    private fun lineageOk(info: PackageInfo, ownSigner: String): Boolean {
        if (BuildConfig.UPDATE_CHANNEL != "dev" || Build.VERSION.SDK_INT < 28) return false
        val si = info.signingInfo ?: return false
        // The rotation history describes a single signer; with several signers there is no one
        // chain to follow, so refuse.
        if (si.hasMultipleSigners()) return false
        // The candidate's current signer must be the sideload key itself, not just have it
        // somewhere in its history.
        if (signerOf(info) != BuildConfig.SIDELOAD_SIGNER) return false
        val md = MessageDigest.getInstance("SHA-256")
        val chain = si.signingCertificateHistory ?: emptyArray()
        // digest() resets md after each call, so one instance serves every certificate in the
        // chain.
        return chain.any { hex(md.digest(it.toByteArray())) == ownSigner }
    }

    private fun playing(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // No audio service counts as not playing.
        return am?.isMusicActive == true
    }

    // --------- foreground check ---------

    fun onResume(activity: Activity) {
        val src = source() ?: return
        if (storeInstalled(activity)) return
        // Run before the early returns below so the foreground flag is set on every resume.
        watch(activity)
        schedule(activity.applicationContext)
        toastIfUpdated(activity)

        // They came back from granting the install permission — carry on without asking again.
        awaitingPermission?.let { r ->
            awaitingPermission = null
            if (mayInstall(activity)) {
                download(activity, r)
            } else {
                log("permission-refused")
            }
            return
        }

        if (busy) return
        if (shown?.isShowing == true) return

        // A version that was found mid-playback waits until the room goes quiet.
        pending?.let { r ->
            if (playing(activity)) return
            pending = null
            ask(activity, r)
            return
        }

        val prefs = activity.getSharedPreferences("update", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val testing = override() != null
        // 6 h is 21_600_000 ms. The test route skips both this interval and the per-version
        // snooze.
        if (!testing && now - prefs.getLong("lastCheck", 0L) < EVERY_MS) return
        // Set on the main thread before the worker starts, so a quick second resume can't launch a
        // second check.
        busy = true

        Thread {
            try {
                val r = fetch(src)
                // Written whenever the fetch didn't throw, even when no valid release came back.
                prefs.edit().putLong("lastCheck", now).apply()
                val own = ownCode(activity)
                log("checked", mapOf("newer" to (r != null && r.versionCode > own), "vc" to r?.versionCode, "own" to own))
                if (r == null || r.versionCode <= own) return@Thread
                // Snooze is per version: a newer release published during the snooze is offered at
                // once.
                if (override() == null && prefs.getLong("snooze:" + r.versionCode, 0L) > now) return@Thread
                main.post {
                    if (activity.isFinishing) return@post
                    // A release signed with another key gets the reinstall explanation instead of
                    // a prompt, and is never deferred for playback.
                    if (r.signer != ownSigner(activity) && !handsOver(r)) {
                        foreign(activity, r, prefs)
                    } else if (playing(activity)) {
                        // Never interrupt the room; carry on at the next natural pause.
                        pending = r
                        log("deferred-playing")
                    } else {
                        ask(activity, r)
                    }
                }
            } catch (e: Exception) {
                log("check-failed", mapOf("error" to e.javaClass.simpleName))
            } finally {
                // Reset before the posted prompt runs; the shown-dialog check is what keeps a
                // later resume from stacking a second prompt.
                busy = false
            }
        }.start()
    }

    /** Whether an in-app check can run here: there is an update route and no store manages this copy. */
    fun canCheck(ctx: Context): Boolean = source() != null && !storeInstalled(ctx)

    /**
     * A check on request. Unlike the scheduled one, says what happened: the
     * callback gets a status key (unavailable, prompt, busy, current or failed)
     * the caller turns into text.
     */
    fun checkNow(activity: Activity, done: (String) -> Unit) {
        val src = source()
        if (src == null || storeInstalled(activity)) { done("unavailable"); return }
        // The prompt may already be on screen; pressing the button is no reason to stack another.
        if (shown?.isShowing == true) { done("prompt"); return }
        // A check is already running; don't start a second one underneath it.
        if (busy) { done("busy"); return }

        busy = true
        val started = System.currentTimeMillis()
        Thread {
            // Stays "failed" both on an exception and when the manifest yields no valid release.
            var status = "failed"
            try {
                val r = fetch(src)
                val own = ownCode(activity)
                log("checked", mapOf("newer" to (r != null && r.versionCode > own),
                    "vc" to r?.versionCode, "own" to own, "via" to "settings",
                    "ms" to System.currentTimeMillis() - started))
                // The interval is reset only when a valid manifest came back.
                if (r != null) {
                    // A manual check also resets the interval of the check on resume.
                    activity.getSharedPreferences("update", Context.MODE_PRIVATE)
                        .edit().putLong("lastCheck", started).apply()
                    status = if (r.versionCode > own) "prompt" else "current"
                    if (r.versionCode > own) {
                        main.post {
                            if (activity.isFinishing) return@post
                            if (r.signer != ownSigner(activity) && !handsOver(r)) {
                                foreign(activity, r, activity.getSharedPreferences("update", Context.MODE_PRIVATE), true)
                            } else {
                                ask(activity, r)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                log("check-failed", mapOf("error" to e.javaClass.simpleName, "via" to "settings"))
            } finally {
                busy = false
            }
            // Called on the worker thread after busy is cleared; the caller must hop to the main
            // thread before touching views.
            done(status)
        }.start()
    }

    private fun fetch(url: String): Release? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        // Skips the HTTP cache so a newly published manifest is seen on the next check.
        conn.useCaches = false
        try {
            // Any non-200 answer counts as "no release", not as an error.
            if (conn.responseCode != 200) return null
            val json = conn.inputStream.bufferedReader().readText()
            val obj = JSONObject(json)
            // Prefer the APK built for this device's primary ABI; fall back to the
            // top-level (universal) one.
            val abi = Build.SUPPORTED_ABIS?.firstOrNull()
            val slice = abi?.let { obj.optJSONObject("apks")?.optJSONObject(it) }
                ?.takeIf { it.optString("url").isNotBlank() }
            // The ABI name when a usable per-ABI entry exists, else null. Only url and sha256 come
            // from that entry; versionCode, signer and notes always come from the top level.
            val sliceAbi = if (slice != null) abi else null
            val piece = slice ?: obj
            // Kept only for the "downloading" log line.
            lastAbi = sliceAbi ?: "universal"
            val r = Release(
                versionCode = obj.optLong("versionCode"),
                url = piece.optString("url"),
                sha256 = piece.optString("sha256").lowercase(),
                signer = obj.optString("signer").lowercase().replace(":", ""),
                notes = obj.optString("notes").take(400),
                published = obj.optString("published"),
            )
            // A hash we can't verify is no protection, so refuse to offer it at all. The
            // one knowing exception is a local test route, which fetches over plain http.
            val sha = Regex("^[0-9a-f]{64}$")
            val httpsOk = r.url.startsWith("https://") || (override() != null && r.url.startsWith("http://"))
            // A missing versionCode reads as 0 from optLong, so a manifest without one is refused
            // here.
            if (r.versionCode <= 0 || !httpsOk || !sha.matches(r.sha256) || !sha.matches(r.signer)) return null
            return r
        } finally {
            conn.disconnect()
        }
    }

    // --------- prompts ---------

    @Volatile private var lastAbi: String? = null

    private fun dialog(activity: Activity) =
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)

    /** Focus the default action so DPAD keys reach it. */
    private fun show(d: AlertDialog) {
        d.setOnShowListener {
            // Dialogs with only a neutral button focus that one instead.
            val b = d.getButton(AlertDialog.BUTTON_POSITIVE) ?: d.getButton(AlertDialog.BUTTON_NEUTRAL)
            b?.apply { isFocusableInTouchMode = true; requestFocus() }
        }
        // Keeps the latest dialog so checks can skip while it is on screen.
        shown = d
        d.show()
    }

    private fun ask(activity: Activity, r: Release) {
        log("prompt", mapOf("vc" to r.versionCode))
        val notes = if (r.notes.isBlank()) "" else "\n\n${r.notes}"
        val d = dialog(activity)
            .setTitle("Update ready")
            .setMessage(
                "A new version of Melrobex is ready to install. It keeps your playlists, favorites and history.$notes"
            )
            .setPositiveButton("Update now") { _, _ -> start(activity, r) }
            .setNegativeButton("Later") { _, _ ->
                log("later")
                // Stores an expiry, now plus 24 h, keyed by version, e.g. "snooze:" followed by
                // the version code.
                activity.getSharedPreferences("update", Context.MODE_PRIVATE).edit()
                    .putLong("snooze:" + r.versionCode, System.currentTimeMillis() + SNOOZE_MS).apply()
            }
            .create()
        show(d)
    }

    private fun foreign(activity: Activity, r: Release, prefs: SharedPreferences, asked: Boolean = false) {
        log("foreign-signer", mapOf("vc" to r.versionCode))
        // Once per version, unless the owner asked for a check.
        if (!(prefs.getBoolean("told:" + r.versionCode, false) && override() == null) || asked) {
            prefs.edit().putBoolean("told:" + r.versionCode, true).apply()
            val d = dialog(activity)
                .setTitle("Reinstall Melrobex once")
                .setMessage(
                    "This copy of Melrobex can't install updates. Uninstall it, then " +
                    "install it again from lounge-app.example/tv (Downloader code 1234567). " +
                    "After that it updates itself. Signing in again brings back your favorites."
                )
                .setPositiveButton("OK", null)
                .create()
            show(d)
        }
    }

    // --------- install ---------

    private fun mayInstall(ctx: Context): Boolean {
        // Before Android 8 there was no per-app grant to check.
        if (Build.VERSION.SDK_INT < 26) return true
        return ctx.packageManager.canRequestPackageInstalls()
    }

    /** Installing needs the unknown-sources grant; without it, send the user to the Settings screen for it. */
    private fun start(activity: Activity, r: Release) {
        if (mayInstall(activity)) { download(activity, r); return }

        log("asking-permission")
        val d = dialog(activity)
            .setTitle("Allow Melrobex to update itself")
            .setMessage("Android asks once. On the next screen, turn on Melrobex, then press Back.")
            .setPositiveButton("Continue") { _, _ ->
                awaitingPermission = r
                val uri = Uri.parse("package:${activity.packageName}")
                try {
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri))
                } catch (_: Exception) {
                    try {
                        // Fallback for devices without the per-app screen.
                        activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                    } catch (_: Exception) {
                        // Neither screen opened, so nothing will come back to finish this.
                        awaitingPermission = null
                    }
                }
            }
            .setNegativeButton("Not now", null)
            .create()
        show(d)
    }

    private fun download(activity: Activity, r: Release) {
        val cancel = AtomicBoolean(false)
        val dlg = dialog(activity)
            .setTitle("Downloading update")
            .setMessage("Starting\u2026")
            .setNegativeButton("Cancel") { _, _ -> cancel.set(true) }
            .setCancelable(false)
            .create()
        show(dlg)

        // Keeps the resume check and the background job from starting while this download runs.
        busy = true
        log("downloading", mapOf("vc" to r.versionCode, "abi" to lastAbi))
        Thread {
            val file = stagedFile(activity)
            // The background job may already have staged this version; reuse it
            // while its hash still matches.
            val reuse = activity.getSharedPreferences("update", Context.MODE_PRIVATE)
                .getLong("staged", 0L) == r.versionCode &&
                file.exists() && runCatching { hashOf(file) }.getOrNull() == r.sha256
            var bytes = 0L
            val fail: String? = try {
                var why: String? = null
                if (reuse) bytes = file.length() else {
                    val (refusal, written) = fetchTo(file, r, cancel) { got, pct ->
                        val mb = "%.1f".format(got / 1_048_576.0)
                        main.post { dlg.setMessage(if (pct >= 0) "$pct%  ·  $mb MB" else "$mb MB") }
                    }
                    bytes = written
                    why = refusal
                }
                // Check the archive itself too: package name, version code and signer.
                why ?: verifyArchive(activity, file, r)
            } catch (e: Exception) {
                "download:${e.javaClass.simpleName}"
            } finally {
                busy = false
            }

            main.post {
                dlg.dismiss()
                if (fail != null) {
                    // Any refusal, cancel included, removes the file so it is never reused.
                    file.delete()
                    log("refused", mapOf("why" to fail, "bytes" to bytes))
                    // "cancelled" is the owner's own doing; anything else gets one plain sentence.
                    if (fail != "cancelled") {
                        val d = dialog(activity)
                            .setTitle("Update didn't finish")
                            .setMessage("The download didn't check out, so nothing was installed. Melrobex will try again later.")
                            .setPositiveButton("OK", null)
                            .create()
                        show(d)
                    }
                    return@post
                }
                install(activity, file, bytes, reuse)
            }
        }.start()
    }

    /**
     * Parse the downloaded file as the package it claims to be, and check that it
     * carries what the manifest promised. Returns the reason to refuse, or null to
     * proceed. Adopting the archive source dir lets us read signatures from a file
     * that isn't installed anywhere.
     */
    private fun verifyArchive(ctx: Context, file: File, r: Release): String? {
        val own = ctx.packageName
        val info = ctx.packageManager.getPackageArchiveInfo(file.path, SIG_FLAGS)
            ?: return "unreadable"
        // Without a source dir, the PackageInfo from an uninstalled archive can't load its own
        // resources or signatures.
        info.applicationInfo?.apply { sourceDir = file.path; publicSourceDir = file.path }
        if (info.packageName != own) return "package"
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        // The archive must carry exactly the promised version and be newer than the installed one.
        // A manifest and file that disagree are refused even if the hash matched.
        if (code != r.versionCode || code <= ownCode(ctx)) return "versionCode"
        // If the installed signer can't be read, nothing can be compared, so refuse.
        val signer = ownSigner(ctx) ?: return "signer"
        // Same key is the normal case.
        if (signerOf(info) == signer) return null
        // Otherwise only a dev-channel build signed with the sideload key whose
        // lineage contains the installed signer.
        if (lineageOk(info, signer)) return null
        return "signer"
    }

    private fun install(activity: Activity, file: File, bytes: Long, cached: Boolean) {
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.updates", file
        )
        log("installing", mapOf("bytes" to bytes, "cached" to cached))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            log("refused", mapOf("why" to "installer:${e.javaClass.simpleName}"))
        }
    }

    // --------- staged download on disk ---------

    private fun stagedFile(ctx: Context): File {
        val dir = File(ctx.cacheDir, "updates")
        dir.mkdirs()
        // A fixed name: each download overwrites the previous staged file.
        return File(dir, "melrobex-update.apk")
    }

    private fun hashOf(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return hex(digest.digest())
    }

    /** Download `r` to `file`, hashing while it arrives. Returns the refusal reason (null = ok) and bytes written. */
    private fun fetchTo(
        file: File,
        r: Release,
        cancelled: AtomicBoolean,
        progress: (bytes: Long, pct: Int) -> Unit,
    ): Pair<String?, Long> {
        var bytes = 0L
        return try {
            val dl = URL(r.url).openConnection() as HttpURLConnection
            dl.connectTimeout = 15_000
            dl.readTimeout = 30_000
            try {
                if (dl.responseCode != 200) throw IllegalStateException("http ${dl.responseCode}")
                val total = dl.contentLengthLong
                val hash = MessageDigest.getInstance("SHA-256")
                var lastPct = -1
                dl.inputStream.use { ins ->
                    FileOutputStream(file).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before each read, so Cancel takes effect within one 64 KiB
                            // buffer. The partial file is left for the caller to delete.
                            if (cancelled.get()) return "cancelled" to bytes
                            val n = ins.read(buf)
                            if (n < 0) break
                            hash.update(buf, 0, n)
                            out.write(buf, 0, n)
                            bytes += n
                            // 100L keeps the product in Long for large files, e.g. 5 MB of a 20 MB
                            // file gives 25. Without a Content-Length, pct stays -1.
                            val pct = if (total > 0) ((100L * bytes) / total).toInt() else -1
                            // Reports only when the percentage changes, at most about 101
                            // main-thread posts. With an unknown length pct never leaves -1, so
                            // progress is never called and the dialog keeps its first text.
                            if (pct != lastPct) { lastPct = pct; progress(bytes, pct) }
                        }
                    }
                }
                val got = hex(hash.digest())
                // The file stays on disk on a mismatch; the caller deletes it on any refusal.
                val why = if (got != r.sha256) "sha256" else null
                why to bytes
            } finally {
                dl.disconnect()
            }
        } catch (e: Exception) {
            "download:${e.javaClass.simpleName}" to bytes
        }
    }

    // --------- background plane: quiet download, silent install ---------

    /** Test hook: take the pre-Android-12 path (stage only, no silent install). */
    private fun legacyForced(): Boolean =
        CrashGuard.selftestAllowed() && prop("debug.melrobex.update.legacy") == "1"

    /**
     * Runs from the BackgroundUpdate job while the device is idle. Same manifest and
     * verification as the interactive path: the file is staged in cache and, on
     * Android 12 and later, installed without asking while nobody is using the app.
     * Anything unverifiable is refused and the staged file deleted.
     */
    fun background(ctx: Context) {
        val src = source() ?: return
        if (storeInstalled(ctx)) return
        // The owner is here: never check, download or say anything out loud now.
        if (resumed) { log("bg-skip", mapOf("reason" to "foreground")); return }
        if (playing(ctx)) { log("bg-skip", mapOf("reason" to "playing")); return }
        if (busy) { log("bg-skip", mapOf("reason" to "busy")); return }
        busy = true
        try {
            val r = fetch(src)
            val own = ownCode(ctx)
            log("bg-checked", mapOf("newer" to (r != null && r.versionCode > own),
                "vc" to r?.versionCode, "own" to own))
            if (r == null || r.versionCode <= own) return
            // A foreign signer can't be installed silently; the next resume still
            // owes the owner the one-time reinstall explanation.
            if (r.signer != ownSigner(ctx) && !handsOver(r)) { log("bg-skip", mapOf("reason" to "foreign-signer")); return }
            val prefs = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)
            // Reuse a staged file whose hash still matches.
            val file = stagedFile(ctx)
            val reuse = prefs.getLong("staged", 0L) == r.versionCode &&
                file.exists() && hashOf(file) == r.sha256
            val fail = if (reuse) null else fetchTo(file, r, AtomicBoolean(false)) { _, _ -> }.first
            // Same gate as the interactive path: never install what will not parse
            // as the package it claims to be.
            val verified = fail ?: verifyArchive(ctx, file, r)
            if (verified != null) {
                file.delete()
                // Drop the marker with the file so a later run never trusts a stale staged
                // version.
                prefs.edit().remove("staged").apply()
                log("bg-refused", mapOf("why" to verified)); return
            }
            // Recorded only after verification, so the interactive download can reuse this file
            // instead of fetching it again.
            prefs.edit().putLong("staged", r.versionCode).apply()
            if (Build.VERSION.SDK_INT < 31 || legacyForced()) {
                // No silent install here; the staged file is reused once the owner
                // accepts the prompt.
                log("bg-staged", mapOf("vc" to r.versionCode)); return
            }
            // The download and verification can take a while, so look again before installing: the
            // owner may have opened the app or started playback meanwhile.
            if (resumed || playing(ctx)) {
                log("bg-staged", mapOf("vc" to r.versionCode, "reason" to "foreground")); return
            }
            commitSilently(ctx, file, r, prefs)
        } catch (e: Exception) {
            log("bg-failed", mapOf("error" to e.javaClass.simpleName))
        } finally {
            busy = false
        }
    }

    /** Commits a staged, verified file through PackageInstaller without user action.
     *  The result is delivered to UpdateResult. */
    private fun commitSilently(ctx: Context, file: File, r: Release, prefs: SharedPreferences) {
        if (Build.VERSION.SDK_INT < 31) return
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        params.setAppPackageName(ctx.packageName)
        // Only honoured on Android 12 and later, hence the version gate above. If the system still
        // wants a confirmation, the result arrives as STATUS_PENDING_USER_ACTION.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val id = pi.createSession(params)
        try {
            pi.openSession(id).use { session ->
                session.openWrite("melrobex.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                // Recorded before committing, so the next launch can tell whether
                // the install landed.
                prefs.edit().putLong("installing", r.versionCode)
                    .putString("installingPublished", r.published).commit()
                val intent = Intent(ctx, UpdateResult::class.java).setPackage(ctx.packageName)
                // The installer fills status extras into this intent, so it must be mutable. Using
                // the session id as request code keeps each session's PendingIntent separate.
                val resultIntent = android.app.PendingIntent.getBroadcast(ctx, id, intent,
                    android.app.PendingIntent.FLAG_MUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT)
                log("bg-committed", mapOf("vc" to r.versionCode, "session" to id))
                session.commit(resultIntent.intentSender)
            }
        } catch (e: Exception) {
            try { pi.abandonSession(id) } catch (_: Exception) {}
            prefs.edit().remove("installing").apply()
            log("bg-failed", mapOf("error" to e.javaClass.simpleName))
        }
    }

    /** Handles an install session's outcome. */
    fun sessionResult(ctx: Context, status: Int, id: Int, message: String?) {
        log("bg-result", mapOf("status" to status, "message" to message?.take(200)))
        // On success "installing" stays for the toast.
        if (status == PackageInstaller.STATUS_SUCCESS) return
        // A silent install can't wait for the user.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Nobody is there to confirm a background install, so drop the session rather than
            // leave it waiting.
            try { ctx.packageManager.packageInstaller.abandonSession(id) } catch (_: Exception) {}
        }
        // Any outcome other than success clears the marker, so no "Updated" toast follows a failed
        // install.
        ctx.getSharedPreferences("update", Context.MODE_PRIVATE).edit().remove("installing").apply()
    }

    /** True while one of the app's activities is resumed. */
    @Volatile internal var resumed = false

    /** The lifecycle callbacks below are registered only once. */
    private var watching = false

    /** Tracks whether the app is in the foreground, so the background job stays out of the way. */
    private fun watch(activity: Activity) {
        // Set directly: callbacks registered during this resume won't see the current
        // onActivityResumed.
        resumed = true
        if (watching) return
        watching = true
        activity.application.registerActivityLifecycleCallbacks(object :
            android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) { resumed = true }
            // Moving between activities pauses one and resumes the next, so the flag ends up true
            // again.
            override fun onActivityPaused(a: Activity) { resumed = false }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /** From onResume: registers the periodic background check unless it is already pending. */
    private fun schedule(ctx: Context) {
        // Off the main thread: getPendingJob/schedule are binder calls to the scheduler service.
        Thread {
            try {
                val js = ctx.getSystemService(android.app.job.JobScheduler::class.java) ?: return@Thread
                // An existing job is left alone, so a resume doesn't restart the 6 h period.
                val existing = js.getPendingJob(JOB_ID)
                if (existing == null) js.schedule(
                    android.app.job.JobInfo.Builder(
                        JOB_ID, android.content.ComponentName(ctx, BackgroundUpdate::class.java)
                    )
                        .setPeriodic(EVERY_MS)
                        // Only while the device is idle, and only on an unmetered network.
                        .setRequiresDeviceIdle(true)
                        .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_UNMETERED)
                        // Survive reboots.
                        .setPersisted(true)
                        .build()
                )
                log("scheduled", mapOf("existing" to (existing != null)))
            } catch (e: Exception) {
                log("schedule-failed", mapOf("error" to e.javaClass.simpleName))
            }
        }.start()
    }

    /**
     * Fixed id, so there is at most one update job.
     */
    private const val JOB_ID = 6120

    // --------- post-update toast ---------

    /** One toast on the first launch after an update lands, e.g. "Updated to Jun 25 build". */
    private fun toastIfUpdated(activity: Activity) {
        val prefs = activity.getSharedPreferences("update", Context.MODE_PRIVATE)
        val installing = prefs.getLong("installing", 0L)
        // Zero means no install was recorded; an installed code below it means the install hasn't
        // landed yet, so the marker stays.
        if (installing == 0L || ownCode(activity) < installing) return

        // Name the build by its publish date when that parses; otherwise a plain confirmation.
        val build = try {
            val src = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }
            val out = java.text.SimpleDateFormat("MMM d", java.util.Locale.US)
            // The first 19 characters are "yyyy-MM-ddTHH:mm:ss", dropping fractions or a zone
            // suffix. Parsed as UTC, shown in the device's zone.
            out.format(src.parse((prefs.getString("installingPublished", "") ?: "").take(19))!!)
        } catch (_: Exception) { null }

        // The staged marker goes too, since that version is now installed.
        prefs.edit().remove("installing").remove("installingPublished").remove("staged").apply()
        val msg = if (build != null) "Updated to $build build" else "Updated to the latest build"
        log("updated", mapOf("text" to msg))
        android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_LONG).show()
    }
}
