/*
 * Drives the reminder path end to end, with no direct calls into the receivers. A window is
 * created through the repository, then an alarm or a broadcast to ReminderReceiver carrying
 * EXTRA_WINDOW_ID and EXTRA_SCHEDULED_AT fires it. Each test then checks the posted notification,
 * the history rows and the alarm that replaces the old one. The default zone is moved before each
 * test so that local time is near noon. tearDown restores the zone and forgets the singletons so
 * the next test gets a fresh database.
 */
package art.dinkel.tinynudge

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 8 to 12: the alarm, the notification's actions and the system's broadcasts reach the
// manifest's receivers as real broadcasts; the data lives in the app's own database.
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * Read when the class is constructed, before noon() changes the default, so tearDown can put
     * the real zone back.
     */
    private val systemZone = TimeZone.getDefault()
    /**
     * A getter rather than a stored value, so each access reads the current test's application.
     */
    private val alarmManager get() = context.getSystemService(AlarmManager::class.java)!!
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    // A zone in which it is now about noon, so that a 09:00–17:00 window holds now at any hour.
    @Before fun noon() = TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))

    /**
     * TimeZone.setDefault is process-wide, so skipping the restore would leave the shifted zone in
     * place for other test classes.
     */
    @After fun tearDown() { TimeZone.setDefault(systemZone); forgetSingletons() }

    /**
     * Minutes since midnight: 540 to 1020 is 09:00–17:00, repeated every 30 minutes. The window is
     * read back as the last row of dao.windows().
     */
    private fun window(start: Int = 9 * 60, end: Int = 17 * 60): TimeWindowEntity = runBlocking {
        repo.createRoutine("Stretch", "Move a bit", "↻", start, end, 30, Recurrence.DAILY)
        dao.windows().last()
    }
    private fun stored(id: Long) = runBlocking { dao.window(id)!! }
    /**
     * Reads events from time 0 on. The assertions below expect the newest one first.
     */
    private fun events() = runBlocking { dao.historySince(0) }
    /**
     * An explicit broadcast like the one the alarm sends, scheduled by default at the moment of
     * the call.
     */
    private fun fire(id: Long, at: Long = System.currentTimeMillis()) =
        context.sendBroadcast(Intent(context, ReminderReceiver::class.java).setAction(ACTION_FIRE).putExtra(EXTRA_WINDOW_ID, id).putExtra(EXTRA_SCHEDULED_AT, at))
    /**
     * Uses the default zone that noon() set, so a trigger time maps to the same calendar day
     * LocalDate.now() reports.
     */
    private fun localDate(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

    /** Fires a reminder with notifications permitted and presses the notification's action [index]. */
    private fun pressAction(id: Long, index: Int) {
        // Granted first because, without it, no notification is posted and there would be no
        // action to press.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fire(id)
        // Waits for both the notification and the follow-up alarm, so the fire's own work is done
        // before the action runs.
        waitFor { notifications.isNotEmpty() && alarms.isNotEmpty() }
        // single() fails if more than one notification is posted. Index 0 is Done, 1 is 10 min
        // later and 2 is Pause today, in the order the first test asserts.
        notifications.single().actions[index].actionIntent.send()
    }

    /**
     * Seeds two DONE events, 31 and 29 days old. After the fire only the 29-day one remains,
     * behind the new SENT, so history older than 30 days is pruned.
     */
    @Test fun alarmInsideTheWindowPostsTheReminderRecordsSentPrunesOldHistoryAndSetsTheNextAlarm() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val window = window()
        val now = System.currentTimeMillis()
        runBlocking {
            dao.insertEvent(HistoryEventEntity(routineId = 1, timeWindowId = window.id, scheduledAtMillis = 0, actedAtMillis = now - 31 * 86_400_000L, status = "DONE"))
            dao.insertEvent(HistoryEventEntity(routineId = 1, timeWindowId = window.id, scheduledAtMillis = 0, actedAtMillis = now - 29 * 86_400_000L, status = "DONE"))
            repo.scheduleAll(context)
            // Clearing the stored next time lets the wait below tell when the fire has written a
            // new one.
            dao.updateNext(window.id, null)
        }
        // The alarm's PendingIntent is cancelled and then sent by hand. This empties alarms, so a
        // non-empty list afterwards means the receiver set the next one.
        val alarm = alarms.single().operation!!
        alarmManager.cancel(alarm)
        alarm.send()
        waitFor { alarms.isNotEmpty() && stored(window.id).nextReminderMillis != null }

        // Looked up by the window id, which serves as the notification id.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(window.id.toInt())
        assertEquals("Stretch", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Move a bit", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Done", "10 min later", "Pause today"), notification.actions.map { it.title.toString() })
        assertEquals(listOf("SENT", "DONE"), events().map { it.status })
        assertEquals(stored(window.id).nextReminderMillis, alarms.single().triggerAtMs)
    }

    /**
     * No permission is granted here. The empty history shows that SENT is recorded only when a
     * notification is actually posted.
     */
    @Test fun withoutNotificationPermissionNothingIsPostedOrRecordedButTheNextAlarmIsSet() {
        val window = window()
        fire(window.id)
        waitFor { alarms.isNotEmpty() }
        assertTrue(notifications.isEmpty())
        assertTrue(events().isEmpty())
    }

    /**
     * At about noon the 08:00–09:00 window has already ended, so the fire counts as missed and the
     * next alarm falls on tomorrow.
     */
    @Test fun alarmAfterTheWindowsEndIsRecordedAsMissedAndTheNextAlarmIsSet() {
        val window = window(start = 8 * 60, end = 9 * 60)
        fire(window.id)
        waitFor { alarms.isNotEmpty() }
        assertEquals(listOf("MISSED" to "late/system"), events().map { it.status to it.note })
        assertEquals(LocalDate.now().plusDays(1), localDate(alarms.single().triggerAtMs))
        assertTrue(notifications.isEmpty())
    }

    @Test fun doneRecordsDoneAndReplacesThePendingAlarm() {
        val window = window()
        pressAction(window.id, 0)
        waitFor { events().any { it.status == "DONE" } && alarms.isNotEmpty() }
        assertEquals(stored(window.id).nextReminderMillis, alarms.single().triggerAtMs)
    }

    /**
     * With the press at 12:00:00, the anchor must lie between 12:10:00 and 10 minutes after the
     * wait ends. The alarm and nextReminderMillis must both equal the anchor exactly.
     */
    @Test fun snoozeShiftsTheRhythmToNowPlusTheSnoozeMinutes() {
        val window = window()
        val before = System.currentTimeMillis()
        pressAction(window.id, 1)
        waitFor { stored(window.id).shiftedAnchorMillis != null && alarms.isNotEmpty() }
        val anchor = stored(window.id).shiftedAnchorMillis!!
        assertTrue(anchor in before + 600_000..System.currentTimeMillis() + 600_000)
        assertEquals(anchor, alarms.single().triggerAtMs)
        assertEquals(anchor, stored(window.id).nextReminderMillis)
        assertEquals("+10m", events().first { it.status == "SNOOZED" }.note)
    }

    /**
     * The pause is stored as today's epoch day, which pushes the next alarm to tomorrow's window.
     */
    @Test fun pauseTodaySilencesTheWindowUntilTheNextDay() {
        val window = window()
        pressAction(window.id, 2)
        waitFor { stored(window.id).pauseDateEpochDay != null && alarms.isNotEmpty() }
        assertEquals(LocalDate.now().toEpochDay(), stored(window.id).pauseDateEpochDay)
        assertTrue(events().any { it.status == "PAUSED_TODAY" })
        assertEquals(LocalDate.now().plusDays(1), localDate(alarms.single().triggerAtMs))
        assertEquals(stored(window.id).nextReminderMillis, alarms.single().triggerAtMs)
    }

    /**
     * Windows 1 and 2 are active. A copy with id 0 and active = false adds a third window that
     * must stay unscheduled.
     */
    @Test fun bootAndClockChangesRescheduleEveryActiveWindowAndOtherActionsDoNothing() {
        window(); window()
        runBlocking { dao.upsertWindow(dao.windows().last().copy(id = 0, active = false)) }
        context.sendBroadcast(Intent(context, BootReceiver::class.java).setAction(Intent.ACTION_LOCALE_CHANGED))
        // Running the main looper lets the locale broadcast be handled before the empty-alarm
        // check. Otherwise the check could pass before the receiver ran.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(alarms.isEmpty())
        // Each action is sent as an implicit broadcast. After each round the alarms are cancelled
        // and the next times cleared, so every action must schedule both windows again from
        // nothing.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED)) {
            context.sendBroadcast(Intent(action))
            waitFor { alarms.size == 2 }
            assertEquals(listOf(1L, 2L), runBlocking { dao.windows() }.filter { it.nextReminderMillis != null }.map { it.id })
            alarms.forEach { alarmManager.cancel(it.operation!!) }
            runBlocking { dao.windows().forEach { dao.updateNext(it.id, null) } }
        }
    }
}
