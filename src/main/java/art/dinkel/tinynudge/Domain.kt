/*
 * Supplies the interface text in German or English and the pure arithmetic that places reminders.
 * deviceCopy picks one of the two Copy builders from the default locale, and recurrenceCopy takes
 * chip labels from the chosen Copy. Weekday sets travel as comma-separated ISO day numbers, which
 * nextOccurrenceMillis parses back to filter dates. It then lays an interval grid inside each
 * qualifying day's window and returns the first slot after now as epoch milliseconds. None of
 * these functions holds state.
 */
package art.dinkel.tinynudge

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

/**
 * Any German locale, such as de-AT or de-CH, gets germanCopy; every other language falls back to
 * englishCopy.
 */
internal fun deviceCopy(): Copy = if (Locale.getDefault().language.lowercase(Locale.ROOT) == "de") germanCopy() else englishCopy()

/**
 * Copy is filled by position, so this list and germanCopy's must keep the same length and order; a
 * string shifted by one slot still compiles and just shows up in the wrong place.
 */
internal fun englishCopy() = Copy(
    "TinyNudge",
    "Small configurable nudges for stretching, standing, water, eyes — without accounts or pressure.",
    listOf(
        "Tiny Nudges" to "Create gentle reminders inside time windows, e.g. every 30 minutes during work.",
        "Built for real days" to "Snooze shifts the rhythm. Pausing affects only this time window. Nothing is caught up later.",
        "Local by default" to "Routines and the 30-day history stay on this device. No cloud, no tracking, no medical claims."
    ),
    "Start", "Skip", "Add routine", "Use examples", "Today", "Next", "History", "Settings", "Done", "10 min later", "Pause today", "Punctual reminders active",
    "Exact alarms need permission; fallback may be delayed", "Allow notifications so TinyNudge can remind you.", "No routines yet. Start with examples or create your first routine.", "Create sample routines",
    "New routine", "Name", "Reminder text", "Time window", "Repeat", "Interval", "Save", "Back", "Global notification defaults", "Delete history",
    "Icon", "↻", "Start time", "End time", "Weekdays are Monday to Friday.", "TinyNudge reminds you gently inside the time windows you set.", "Once", "Daily", "Weekdays"
)

/**
 * Entry-for-entry counterpart of englishCopy, also with three onboarding title-to-body pairs.
 */
internal fun germanCopy() = Copy(
    "TinyNudge",
    "Kleine einstellbare Impulse für Strecken, Aufstehen, Wasser, Augen — ohne Account und ohne Druck.",
    listOf(
        "Kleine Impulse" to "Erstelle sanfte Erinnerungen in Zeitfenstern, z.B. alle 30 Minuten während der Arbeit.",
        "Für echte Tage" to "Später verschiebt den Rhythmus. Heute pausieren betrifft nur dieses Zeitfenster. Nichts wird nachgeholt.",
        "Lokal zuerst" to "Routinen und 30-Tage-Historie bleiben auf diesem Gerät. Keine Cloud, kein Tracking, keine medizinischen Versprechen."
    ),
    "Start", "Überspringen", "Routine anlegen", "Beispiele übernehmen", "Heute", "Nächste", "Historie", "Einstellungen", "Erledigt", "10 Min später", "Heute pausieren",
    "Pünktliche Erinnerungen aktiv", "Exakte Alarme brauchen Berechtigung; Fallback kann verzögert sein", "Erlaube Benachrichtigungen, damit TinyNudge erinnern kann.",
    "Noch keine Routinen. Starte mit Beispielen oder lege deine erste Routine an.", "Beispielroutinen anlegen",
    "Neue Routine", "Name", "Erinnerungstext", "Zeitfenster", "Wiederholung", "Intervall", "Speichern", "Zurück", "Globale Benachrichtigungs-Defaults", "Historie löschen",
    "Symbol", "↻", "Startzeit", "Endzeit", "Werktage sind Montag bis Freitag.", "TinyNudge erinnert dich sanft in den Zeitfenstern, die du festlegst.", "Einmalig", "Täglich", "Werktags"
)

/**
 * The chip text for each recurrence, in the language of the given copy.
 */
fun recurrenceCopy(c: Copy, recurrence: Recurrence): String = when (recurrence) {
    Recurrence.ONCE -> c.once
    Recurrence.DAILY -> c.daily
    Recurrence.WEEKDAYS -> c.weekdays
}

fun weekdayCsv(days: Set<DayOfWeek>): String = days.joinToString(",") { it.value.toString() }
/**
 * Tokens that are not integers or lie outside 1..7 are dropped silently. Tokens are not trimmed,
 * so "1, 2" yields only Monday, and an empty string yields an empty set.
 */
fun parseWeekdays(csv: String): Set<DayOfWeek> = csv.split(',').mapNotNull { it.toIntOrNull()?.let { n -> DayOfWeek.values().firstOrNull { d -> d.value == n } } }.toSet()

// Searches up to 15 days ahead for the next slot inside the day's time window.
fun nextOccurrenceMillis(
    now: LocalDateTime,
    recurrence: Recurrence,
    onceDate: LocalDate?,
    weekdaysCsv: String,
    startTime: LocalTime,
    endTime: LocalTime,
    intervalMinutes: Int,
    shiftedAnchorMillis: Long?,
    pauseDateEpochDay: Long?,
    zone: ZoneId = ZoneId.systemDefault()
): Long? {
    val allowedDays = parseWeekdays(weekdaysCsv)
    val startDate = when (recurrence) {
        Recurrence.ONCE -> onceDate ?: now.toLocalDate()
        else -> now.toLocalDate()
    }
    for (offset in 0..14) {
        val date = startDate.plusDays(offset.toLong())
        val epoch = date.toEpochDay()
        // A paused date is skipped whole, compared by epoch day, so none of its slots is produced.
        if (pauseDateEpochDay == epoch) continue
        val dayMatches = when (recurrence) {
            Recurrence.DAILY -> true
            // An empty weekday set counts as every day, not as no day.
            Recurrence.WEEKDAYS -> allowedDays.isEmpty() || date.dayOfWeek in allowedDays
            Recurrence.ONCE -> date == (onceDate ?: now.toLocalDate())
        }
        if (!dayMatches) continue
        val start = LocalDateTime.of(date, startTime)
        val end = LocalDateTime.of(date, endTime)
        // A window ending at or before its start, such as 22:00 to 02:00 or equal times, is
        // skipped, so it never yields a slot.
        if (!end.isAfter(start)) continue
        val candidateAnchor = shiftedAnchorMillis?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime() }
        var candidate = start
        // The shifted anchor rebases the grid only on its own date and only if it is later than
        // the window start. An anchor at 10:10 in a 09:00 window with a 30-minute interval gives
        // 10:10, 10:40 and so on.
        if (candidateAnchor != null && candidateAnchor.toLocalDate() == date && candidateAnchor.isAfter(candidate)) candidate = candidateAnchor
        // Steps until strictly after now: with a 09:00 start, a 30-minute interval and now at
        // 10:10, it goes 09:30, 10:00, then 10:30. On later dates now is already behind, so the
        // start or anchor stays.
        while (!candidate.isAfter(now)) candidate = candidate.plusMinutes(intervalMinutes.toLong())
        // Only candidates strictly after the end are skipped, so a slot landing exactly on 17:00
        // in a 09:00–17:00 window is still returned.
        if (!candidate.isBefore(end) && candidate != end) continue
        return candidate.atZone(zone).toInstant().toEpochMilli()
    }
    return null
}

/**
 * Uses fixed 24-hour days: the default of 30 puts the cutoff 2,592,000,000 ms before nowMillis.
 */
fun pruneBeforeMillis(nowMillis: Long, days: Long = 30): Long = nowMillis - days * 24 * 60 * 60 * 1000
