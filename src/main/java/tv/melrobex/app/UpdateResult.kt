package tv.melrobex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the outcome of a silent install session that Updater committed. */
class UpdateResult : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    Updater.sessionResult(
      context,
      intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
      intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1),
      intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
    )
  }
}
