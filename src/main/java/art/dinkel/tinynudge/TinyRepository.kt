/*
 * Wraps the DAO as one shared repository and turns user and alarm actions into database writes
 * plus alarm changes through TinyScheduler. Each action handler looks up the window by id and
 * returns quietly if it is gone. It then prunes old history and records one history event with a
 * status string. Every handler except markSent then works out the next fire time from the window
 * and schedules it. scheduleWindow is the shared step: it stores the next time with updateNext and
 * sets an alarm only when a time exists.
 */
package art.dinkel.tinynudge

import android.content.Context
import java.time.LocalDate

class TinyRepository private constructor(
    private val dao: TinyNudgeDao
) {
    /**
     * History is pruned before anything is read. The history query passes an extra argument of 7
     * to pruneBeforeMillis, so its cutoff can differ from the prune cutoff.
     */
    suspend fun dashboard(nowMillis: Long = System.currentTimeMillis()): DashboardState {
        dao.pruneHistory(pruneBeforeMillis(nowMillis))
        val routines = dao.routines()
        val windows = dao.windows()
        val history = dao.historySince(pruneBeforeMillis(nowMillis, 7L))
        return DashboardState(
            routines = routines,
            windows = windows,
            history = history
        )
    }

    /**
     * Seeds three routines, each with one window, only when the routine table is empty, so later
     * calls do nothing. Each window takes the id returned by its routine's upsert, so the routine
     * must be written first.
     */
    suspend fun createSampleRoutines() {
        if (dao.routines().isNotEmpty()) return

        val stand = dao.upsertRoutine(
            RoutineEntity(
                name = "Stretch & Stand",
                description = "Stand up, stretch shoulders, move briefly.",
                icon = "↕"
            )
        )
        // Times are minutes from midnight: 9 * 60 = 540 and 17 * 60 = 1020 give a 9:00 to 17:00
        // window with intervalMinutes 30 on weekdays.
        dao.upsertWindow(
            defaultWindow(
                routineId = stand,
                label = "Workday movement",
                body = "Stand up and stretch for a minute.",
                startMinute = 9 * 60,
                endMinute = 17 * 60,
                intervalMinutes = 30,
                recurrence = Recurrence.WEEKDAYS
            )
        )

        val water = dao.upsertRoutine(
            RoutineEntity(
                name = "Drink Water",
                description = "Small hydration nudges during the day.",
                colorHex = "#2F80ED",
                icon = "◌"
            )
        )
        dao.upsertWindow(
            defaultWindow(
                routineId = water,
                label = "Daytime water",
                body = "Drink a glass of water.",
                startMinute = 8 * 60,
                endMinute = 20 * 60,
                intervalMinutes = 60,
                recurrence = Recurrence.DAILY
            )
        )

        val eyes = dao.upsertRoutine(
            RoutineEntity(
                name = "Rest Eyes",
                description = "Short screen breaks for your eyes.",
                colorHex = "#8B5CF6",
                icon = "◐"
            )
        )
        dao.upsertWindow(
            defaultWindow(
                routineId = eyes,
                label = "Screen breaks",
                body = "Look away from the screen and relax your eyes.",
                startMinute = 9 * 60,
                endMinute = 17 * 60,
                intervalMinutes = 20,
                recurrence = Recurrence.WEEKDAYS
            )
        )
    }

    /**
     * A blank name or text falls back to a fixed routine default. The window body falls back to
     * the text, then to the raw name. So if both name and text are blank, the routine is named
     * "Tiny routine" but the body stays blank. start, end and interval are passed on unchecked.
     */
    suspend fun createRoutine(
        name: String,
        text: String,
        icon: String,
        start: Int,
        end: Int,
        interval: Int,
        recurrence: Recurrence
    ): Long {
        val routineId = dao.upsertRoutine(
            RoutineEntity(
                name = name.ifBlank { "Tiny routine" },
                description = text.ifBlank { "A gentle reminder." },
                icon = icon
            )
        )
        dao.upsertWindow(
            defaultWindow(
                routineId = routineId,
                label = "Main window",
                body = text.ifBlank { name },
                startMinute = start,
                endMinute = end,
                intervalMinutes = interval,
                recurrence = recurrence
            )
        )
        return routineId
    }

    /**
     * Only active windows are scheduled; inactive ones keep whatever next time is already stored.
     */
    suspend fun scheduleAll(context: Context) {
        dao.windows().filter { it.active }.forEach { window ->
            scheduleWindow(context, window)
        }
    }

    /**
     * The result is written even when it is null, and then no alarm is set. An alarm that is
     * already pending is not cancelled here.
     */
    suspend fun scheduleWindow(context: Context, window: TimeWindowEntity) {
        val next = window.nextMillis()
        dao.updateNext(window.id, next)
        if (next != null) TinyScheduler.schedule(context, window.id, next)
    }

    /**
     * Only records the event; nothing is rescheduled.
     */
    suspend fun markSent(windowId: Long, scheduledAt: Long) {
        val window = dao.window(windowId) ?: return
        dao.pruneHistory(pruneBeforeMillis(System.currentTimeMillis()))
        dao.insertEvent(
            HistoryEventEntity(
                routineId = window.routineId,
                timeWindowId = window.id,
                scheduledAtMillis = scheduledAt,
                status = "SENT"
            )
        )
    }

    suspend fun markMissed(context: Context, windowId: Long, scheduledAt: Long) {
        val window = dao.window(windowId) ?: return
        dao.pruneHistory(pruneBeforeMillis(System.currentTimeMillis()))
        dao.insertEvent(
            HistoryEventEntity(
                routineId = window.routineId,
                timeWindowId = window.id,
                scheduledAtMillis = scheduledAt,
                status = "MISSED",
                note = "late/system"
            )
        )
        // Reschedules from the row loaded before the insert, with no prior cancel.
        scheduleWindow(context, window)
    }

    suspend fun markDone(context: Context, windowId: Long, scheduledAt: Long) {
        val window = dao.window(windowId) ?: return
        // Cancels the pending alarm before the event is recorded and the window is rescheduled
        // from the row already loaded.
        TinyScheduler.cancel(context, windowId)
        dao.pruneHistory(pruneBeforeMillis(System.currentTimeMillis()))
        dao.insertEvent(
            HistoryEventEntity(
                routineId = window.routineId,
                timeWindowId = window.id,
                scheduledAtMillis = scheduledAt,
                status = "DONE"
            )
        )
        scheduleWindow(context, window)
    }

    suspend fun snooze(context: Context, windowId: Long, scheduledAt: Long) {
        val window = dao.window(windowId) ?: return
        TinyScheduler.cancel(context, windowId)
        // The snooze is measured from the current time, not from scheduledAt. With snoozeMinutes
        // 10 at 12:00:00, snoozedUntil is 600,000 ms later, at 12:10:00. The 60_000L literal keeps
        // the product in Long.
        val snoozedUntil = System.currentTimeMillis() + window.snoozeMinutes * 60_000L
        // The next time comes from a copy carrying the shifted anchor. shiftWindow then stores
        // both that anchor and that time, so the row matches the alarm set below.
        val next = window.copy(shiftedAnchorMillis = snoozedUntil).nextMillis()
        dao.pruneHistory(pruneBeforeMillis(System.currentTimeMillis()))
        dao.insertEvent(
            HistoryEventEntity(
                routineId = window.routineId,
                timeWindowId = window.id,
                scheduledAtMillis = scheduledAt,
                status = "SNOOZED",
                note = "+${window.snoozeMinutes}m"
            )
        )
        dao.shiftWindow(window.id, snoozedUntil, next)
        if (next != null) TinyScheduler.schedule(context, window.id, next)
    }

    suspend fun pauseToday(
        context: Context,
        windowId: Long,
        scheduledAt: Long
    ) {
        val window = dao.window(windowId) ?: return
        TinyScheduler.cancel(context, windowId)
        dao.pruneHistory(pruneBeforeMillis(System.currentTimeMillis()))
        dao.insertEvent(
            HistoryEventEntity(
                routineId = window.routineId,
                timeWindowId = window.id,
                scheduledAtMillis = scheduledAt,
                status = "PAUSED_TODAY"
            )
        )
        // The pause is keyed to the device's local date as an epoch day. The next alarm is set from
        // the stored row, so it skips today.
        dao.pauseToday(window.id, LocalDate.now().toEpochDay())
        // If the row is gone by now, neither updateNext nor an alarm happens.
        dao.window(window.id)?.let { scheduleWindow(context, it) }
    }

    suspend fun deleteHistory() {
        dao.deleteHistory()
    }

    suspend fun routine(id: Long): RoutineEntity? = dao.routine(id)

    suspend fun window(id: Long): TimeWindowEntity? = dao.window(id)

    companion object {
        @Volatile
        private var instance: TinyRepository? = null

        // Double-checked locking. The volatile field allows a lock-free fast path, and the second
        // null check inside synchronized stops two threads from each building a repository. The
        // context is used only on the first successful call.
        fun get(context: Context): TinyRepository {
            return instance ?: synchronized(this) {
                instance ?: TinyRepository(
                    TinyNudgeDatabase.get(context).dao()
                ).also { instance = it }
            }
        }
    }
}
