/*
 * Sets one alarm per stored reminder at its start time. The alarm fires ReminderReceiver, which
 * opens MainActivity on the channel. Each reminder's PendingIntent is keyed by its id, so setting
 * it again replaces the earlier alarm and cancel finds it.
 */
package tv.q.player.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import kotlinx.serialization.json.Json

object ReminderAlarms {
    /** Arms an alarm for every stored reminder that has not started yet. */
    fun rearm(context: Context) {
        val now = System.currentTimeMillis()
        ReminderStore(context.applicationContext, Json { ignoreUnknownKeys = true }).all()
            .filter { it.startMs > now }
            .forEach { set(context, it) }
    }

    fun cancel(context: Context, id: String) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        alarms.cancel(pending(context, Intent(context, ReminderReceiver::class.java).setData(key(id))))
    }

    private fun set(context: Context, reminder: ProgrammeReminder) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(context, ReminderReceiver::class.java)
            .setData(key(reminder.id))
            .putExtra("channel", reminder.channelId)
            .putExtra("id", reminder.id)
            .putExtra("title", reminder.title)
            .putExtra("start", reminder.startMs)
            .putExtra("record", reminder.record)
        val exact = RecordWindow.useExact(
            Build.VERSION.SDK_INT,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarms.canScheduleExactAlarms(),
        )
        if (exact) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.startMs, pending(context, intent))
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.startMs, pending(context, intent))
        }
    }

    private fun key(id: String): Uri = Uri.fromParts("reminder", id, null)

    private fun pending(context: Context, intent: Intent): PendingIntent = PendingIntent.getBroadcast(
        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}
