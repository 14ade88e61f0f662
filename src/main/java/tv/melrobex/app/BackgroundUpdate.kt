package tv.melrobex.app

import android.app.job.JobParameters
import android.app.job.JobService

/** The periodic idle-time update job that Updater schedules; the work runs off the main thread. */
class BackgroundUpdate : JobService() {
  override fun onStartJob(params: JobParameters): Boolean {
    Thread {
      try {
        Updater.background(applicationContext)
      } finally {
        jobFinished(params, false)
      }
    }.start()
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean = false
}
