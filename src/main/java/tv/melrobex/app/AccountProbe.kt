package tv.melrobex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

/**
 * Answers with the kind of the stored account as result data: "test" when its base
 * host is local or in a private range, "real" for any other account, "none" when
 * there is no account.
 */
class AccountProbe : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (!CrashGuard.selftestAllowed()) return
    setResult(1, kindOf(readAccess(context)), null)
  }

  private fun readAccess(context: Context): String? {
    val db = context.getDatabasePath("settings.db")
    if (!db.exists()) return null
    return try {
      SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
        database.rawQuery("SELECT v FROM prefs WHERE k = ?", arrayOf("account.access")).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
      }
    } catch (_: Exception) {
      null // an unreadable store counts as an absent one
    }
  }

  companion object {
    private val BASE = Regex("""^https?://([A-Za-z0-9.-]+)(?::\d{1,5})?$""")
    /**
     * Covers 172.16 through 172.31. Octets are not range-checked beyond three digits.
     */
    private val PRIVATE =
      Regex("""^(localhost|127\.\d{1,3}\.\d{1,3}\.\d{1,3}|10\.\d{1,3}\.\d{1,3}\.\d{1,3}|192\.168\.\d{1,3}\.\d{1,3}|172\.(1[6-9]|2\d|3[01])\.\d{1,3}\.\d{1,3})$""", RegexOption.IGNORE_CASE)

    fun kindOf(access: String?): String =
      if (access.isNullOrBlank() || access == "null") {
        "none"
      } else {
        try {
          // A missing base becomes an empty string, which never matches and so counts as real.
          BASE.find(JSONObject(access).optString("base", ""))?.groupValues?.get(1)
            ?.takeIf { PRIVATE.matches(it) }?.let { "test" } ?: "real"
        } catch (_: Exception) {
          "real" // an account value that won't parse still counts as real
        }
      }
  }
}
