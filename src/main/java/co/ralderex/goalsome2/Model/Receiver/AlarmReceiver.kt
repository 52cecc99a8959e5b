/*
 * Handles project-start alarm broadcasts by showing a local notification only when the alarm's
 * project is still among the user's projects. It reads title, message and project id from the
 * intent extras, scans ProjectService.myProjects and passes the text to NotificationService with
 * the current time.
 */
package co.ralderex.goalsome2.Model.Receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.Model.Service.ProjectService

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_PROJECT_START_ALARM == intent.action) {
            val title = intent.getStringExtra("title")
            val message = intent.getStringExtra("msg")
            val projectId = intent.getLongExtra("projectId", 0L)
            // After a fresh start of the process the list is read back from the local store.
            if (ProjectService.myProjects == null) ProjectService.reloadLocal()
            // A missing title or message, or a project id of 0 (the default when the extra is
            // absent), drops the alarm silently.
            if (title != null && message != null && projectId != 0L && ProjectService.myProjects != null) {
                for (project in ProjectService.myProjects!!) {
                    val cloudId = project.cloudId
                    // Projects without a cloud id never match; the first match shows one
                    // notification and ends the scan.
                    if (cloudId != null && projectId == cloudId) {
                        NotificationService.showLocalNotification(context, title, message, DateUtils.getInstance().nowTimestampInMillis.toLong())
                        break
                    }
                }
            }
        }
    }

    companion object {
        val ACTION_PROJECT_START_ALARM = "goalsome.project.start"
    }

}
