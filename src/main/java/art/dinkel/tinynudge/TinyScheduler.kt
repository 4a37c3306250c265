/*
 * Wraps AlarmManager and notification channel setup for reminders. schedule posts a broadcast to
 * ReminderReceiver for a window, using the window id as the request code. cancel rebuilds that
 * same PendingIntent to drop the alarm. ensureChannel must run before notifications are posted on
 * CHANNEL_ID.
 */
package art.dinkel.tinynudge

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object TinyScheduler {

    /**
     * Before Android 12, exact alarms need no grant, so true is returned without asking
     * AlarmManager.
     */
    fun canScheduleExact(context: Context): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    }

    fun openExactAlarmSettings(context: Context) {
        // The exact-alarm permission screen exists only from Android 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")))
    }

    fun schedule(context: Context, windowId: Long, atMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_WINDOW_ID, windowId)
            putExtra(EXTRA_SCHEDULED_AT, atMillis)
        }
        // Extras take no part in PendingIntent matching, so scheduling the same window again
        // reuses this PendingIntent, overwrites its extras and replaces its earlier alarm.
        val pending = PendingIntent.getBroadcast(
            context,
            windowId.toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Without the exact-alarm grant, the inexact call lets the system defer delivery, so a
        // reminder may arrive late.
        if (canScheduleExact(context)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
        }
    }

    fun cancel(context: Context, windowId: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // No extras are needed here, because only the action, component and request code must
        // match those used in schedule.
        val intent = Intent(context, ReminderReceiver::class.java).apply { action = ACTION_FIRE }
        val pending = PendingIntent.getBroadcast(
            context,
            windowId.toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        )
        // NO_CREATE returns null when nothing is pending for this window, so cancel then does
        // nothing.
        if (pending != null) {
            alarmManager.cancel(pending)
            pending.cancel()
        }
    }

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.notification_channel_description)
        }
        manager.createNotificationChannel(channel)
    }
}
