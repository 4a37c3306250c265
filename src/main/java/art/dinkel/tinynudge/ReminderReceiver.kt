/*
 * Handles both scheduled reminder broadcasts and taps on the notification's buttons. onReceive
 * moves the work to an IO coroutine and picks a path from the intent action. Done, snooze and
 * pause go to the repository. Any other action fires the reminder. Firing either logs a miss once
 * the window has ended, or posts a notification and then plans the next occurrence. Each button
 * sends the same window id and scheduled time back to this receiver.
 */
package art.dinkel.tinynudge

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive past onReceive's return. The finally block ends it
        // even when the work throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                TinyScheduler.ensureChannel(context)
                val repository = TinyRepository.get(context)
                val windowId = intent.getLongExtra(EXTRA_WINDOW_ID, -1L)
                // If the intent has no scheduled time, the current time is used instead.
                val scheduledAt = intent.getLongExtra(EXTRA_SCHEDULED_AT, System.currentTimeMillis())

                // The else branch covers ACTION_FIRE, a null action and any unknown action.
                when (intent.action) {
                    ACTION_DONE -> repository.markDone(context, windowId, scheduledAt)
                    ACTION_SNOOZE -> repository.snooze(context, windowId, scheduledAt)
                    ACTION_PAUSE -> repository.pauseToday(context, windowId, scheduledAt)
                    else -> fireReminder(context, repository, windowId, scheduledAt)
                }
            } finally {
                pending.finish()
            }
        }
    }

    suspend fun fireReminder(context: Context, repository: TinyRepository, windowId: Long, scheduledAt: Long) {
        // An unknown window ends here, so nothing is shown or rescheduled for it.
        val window = repository.window(windowId) ?: return
        val routine = repository.routine(window.routineId)
        val now = System.currentTimeMillis()

        // Nach dem Fensterende wird nicht mehr erinnert, sondern als verpasst protokolliert.
        if (isAfterWindowEnd(window, scheduledAt, now)) {
            repository.markMissed(context, windowId, scheduledAt)
            return
        }

        val shown = showNotification(context, routine?.name ?: "TinyNudge", window, scheduledAt)
        // A reminder is recorded as sent only if the notification was posted. Rescheduling below
        // happens either way.
        if (shown) repository.markSent(windowId, scheduledAt)

        // Nächstes Intervall oder Datum direkt planen.
        repository.scheduleWindow(context, window)
    }

    private fun showNotification(
        context: Context,
        title: String,
        window: TimeWindowEntity,
        scheduledAt: Long
    ): Boolean {
        // From Android 13 on, notifications need the runtime permission. Without it, nothing is
        // posted and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val copy = deviceCopy()

        fun actionIntent(action: String, request: Int): PendingIntent {
            // Each button gets its own request code, e.g. window 7 gives 71, 72 and 73. This keeps
            // the PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes their extras.
            val requestCode = (window.id * 10 + request).toInt()
            val intent = Intent(context, ReminderReceiver::class.java).apply {
                this.action = action
                putExtra(EXTRA_WINDOW_ID, window.id)
                putExtra(EXTRA_SCHEDULED_AT, scheduledAt)
            }
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(window.reminderText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(window.reminderText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .addAction(0, copy.done, actionIntent(ACTION_DONE, 1))
            .addAction(0, copy.later, actionIntent(ACTION_SNOOZE, 2))
            .addAction(0, copy.pauseToday, actionIntent(ACTION_PAUSE, 3))
            .build()

        // The window id is used as the notification id. A later reminder for the same window
        // replaces the earlier one.
        NotificationManagerCompat.from(context).notify(window.id.toInt(), notification)
        return true
    }

    /**
     * The end time is taken on the calendar day of scheduledAt in the system zone. For example,
     * with a scheduled time of 08:30 and endMinutes 1020, the limit is 17:00 that day. A now
     * exactly at the end still counts as inside the window.
     */
    private fun isAfterWindowEnd(window: TimeWindowEntity, scheduledAt: Long, now: Long): Boolean {
        val zone = ZoneId.systemDefault()
        val date = LocalDateTime.ofInstant(Instant.ofEpochMilli(scheduledAt), zone).toLocalDate()
        val end = LocalDateTime.of(
            date,
            LocalTime.of(window.endMinutes / 60, window.endMinutes % 60)
        ).atZone(zone).toInstant().toEpochMilli()
        return now > end
    }
}
