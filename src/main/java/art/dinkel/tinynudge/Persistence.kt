/*
 * Builds and reads reminder time windows. A window stores its times as minutes past midnight and
 * its repeat mode as an enum name. These helpers create a window with default repeat data, turn a
 * stored window into its next trigger time in epoch milliseconds, and format a minute count as a
 * clock label.
 */
package art.dinkel.tinynudge

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * The date for one-off windows is set to today's epoch day. The weekday list is always
 * "1,2,3,4,5", whatever recurrence is passed.
 */
fun defaultWindow(
    routineId: Long,
    label: String,
    body: String,
    startMinute: Int,
    endMinute: Int,
    intervalMinutes: Int,
    recurrence: Recurrence
) = TimeWindowEntity(
    routineId = routineId,
    title = label,
    reminderText = body,
    startMinutes = startMinute,
    endMinutes = endMinute,
    intervalMinutes = intervalMinutes,
    recurrence = recurrence.name,
    onceEpochDay = LocalDate.now().toEpochDay(),
    weekdaysCsv = "1,2,3,4,5"
)

fun TimeWindowEntity.nextMillis(now: LocalDateTime = LocalDateTime.now()): Long? {
    // If the stored name is not a Recurrence constant, DAILY is used instead of throwing.
    val rec = runCatching { Recurrence.valueOf(recurrence) }.getOrDefault(Recurrence.DAILY)
    // Minutes are split into hours and minutes, so 545 becomes 09:05. Values of 1440 or more make
    // LocalTime.of throw. An interval of zero or less is raised to 1.
    return nextOccurrenceMillis(
        now = now,
        recurrence = rec,
        onceDate = onceEpochDay?.let(LocalDate::ofEpochDay),
        weekdaysCsv = weekdaysCsv,
        startTime = LocalTime.of(startMinutes / 60, startMinutes % 60),
        endTime = LocalTime.of(endMinutes / 60, endMinutes % 60),
        intervalMinutes = intervalMinutes.coerceAtLeast(1),
        shiftedAnchorMillis = shiftedAnchorMillis,
        pauseDateEpochDay = pauseDateEpochDay
    )
}

/**
 * Works by integer division and remainder, so 545 gives "09:05".
 */
fun minutesLabel(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)
