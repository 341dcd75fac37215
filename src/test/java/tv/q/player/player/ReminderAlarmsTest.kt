/*
 * Follows a programme reminder from ReminderStore to an AlarmManager alarm and on to the activity
 * that alarm opens. Each store change bumps the global ReminderChanges counter, and rearm arms the
 * reminder still ahead while the past one gets no alarm. Firing the alarm starts MainActivity with
 * the reminder's channel, id, title, start and record flag as extras, and cancelling by reminder
 * id removes the alarm again.
 */
package tv.q.player.player

import android.app.AlarmManager
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReminderAlarmsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aStoredReminderGetsAnAlarmThatOpensItsChannel() {
        val start = System.currentTimeMillis() + 3_600_000L
        val store = ReminderStore(app, Json)
        // The counter is global and may already be non-zero from earlier tests, so the check
        // compares against this snapshot.
        val changes = ReminderChanges.changes.value
        store.add(ProgrammeReminder("r1", "ch7", "News", "Late news", start, record = true))
        // Two hours before start means an hour in the past, the case rearm must skip.
        store.add(ProgrammeReminder("old", "ch7", "News", "Gone", start - 7_200_000L))
        assertEquals(changes + 2, ReminderChanges.changes.value)

        ReminderAlarms.rearm(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Only the reminder still ahead is armed, at its start.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(start, alarm.triggerAtMs)

        alarms.fireAlarm(alarm)
        // Idling the main looper lets the fired alarm's work run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(app).nextStartedActivity
        assertEquals("tv.q.player.MainActivity", open.component!!.className)
        assertEquals("tv.q.player.REMINDER_OPEN", open.action)
        assertEquals("ch7", open.getStringExtra("channel"))
        assertEquals("r1", open.getStringExtra("id"))
        assertEquals("Late news", open.getStringExtra("title"))
        assertEquals(start, open.getLongExtra("start", 0L))
        assertTrue(open.getBooleanExtra("record", false))

        // Cancelling finds the alarm by the reminder's id.
        ReminderAlarms.rearm(app)
        store.remove("r1")
        ReminderAlarms.cancel(app, "r1")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
