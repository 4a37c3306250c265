/*
 * Plain JUnit tests, with no Android runtime, for the pure rules: next-occurrence calculation,
 * time and weekday parsing, the prune cutoff, minute labels and the choice of copy language. Times
 * are built in UTC and passed with ZoneOffset.UTC, so epoch millis and wall-clock times line up
 * directly.
 */
package art.dinkel.tinynudge

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

// The rules the jobs rest on, each branch once.
class RulesTest {
    /**
     * 2026-01-05 is a Monday. A fixed date keeps the weekday cases independent of the day the
     * tests run.
     */
    private val monday = LocalDate.of(2026, 1, 5)

    /**
     * Fixes the start at 09:00 and the interval at 30 minutes. It converts the anchor to millis
     * and the pause to an epoch day, then turns the result back into whole seconds.
     */
    private fun next(
        now: LocalDateTime,
        recurrence: Recurrence = Recurrence.DAILY,
        onceDate: LocalDate? = null,
        weekdays: String = "1,2,3,4,5",
        end: LocalTime = LocalTime.of(17, 0),
        anchor: LocalDateTime? = null,
        pause: LocalDate? = null
    ): LocalDateTime? = nextOccurrenceMillis(
        now, recurrence, onceDate, weekdays, LocalTime.of(9, 0), end, 30,
        anchor?.toInstant(ZoneOffset.UTC)?.toEpochMilli(), pause?.toEpochDay(), ZoneOffset.UTC
    )?.let { LocalDateTime.ofEpochSecond(it / 1000, 0, ZoneOffset.UTC) }

    /**
     * Slots run 09:00, 09:30 and onward: at 10:10 the next is 10:30, and at 16:45 the end slot
     * 17:00 is allowed. At 17:00 itself the answer is the next day's 09:00, so a slot equal to now
     * is never returned.
     */
    @Test fun nextOccurrenceStepsByTheIntervalAndAllowsTheEndTimeItself() {
        assertEquals(monday.atTime(10, 30), next(monday.atTime(10, 10)))
        assertEquals(monday.atTime(17, 0), next(monday.atTime(16, 45)))
        assertEquals(monday.plusDays(1).atTime(9, 0), next(monday.atTime(17, 0)))
    }

    /**
     * From Saturday 10 January, the set "1,2,3,4,5" gives Monday the 12th. An empty string keeps
     * Saturday itself.
     */
    @Test fun nextOccurrenceOnWeekdaysSkipsOtherDaysAndAnEmptySetMeansEveryDay() {
        val saturday = monday.plusDays(5)
        assertEquals(monday.plusDays(7).atTime(9, 0), next(saturday.atTime(8, 0), Recurrence.WEEKDAYS))
        assertEquals(saturday.atTime(9, 0), next(saturday.atTime(8, 0), Recurrence.WEEKDAYS, weekdays = ""))
    }

    @Test fun nextOccurrenceOnceFallsOnItsDateOnly() {
        assertEquals(monday.plusDays(2).atTime(9, 0), next(monday.atTime(10, 0), Recurrence.ONCE, onceDate = monday.plusDays(2)))
        // Once the single date's window has ended there is no later day to fall back on, so the
        // result is null.
        assertNull(next(monday.atTime(18, 0), Recurrence.ONCE, onceDate = monday))
    }

    @Test fun nextOccurrenceSkipsThePauseDate() {
        assertEquals(monday.plusDays(1).atTime(9, 0), next(monday.atTime(10, 0), pause = monday))
    }

    /**
     * An anchor on the same date restarts the steps from 10:17. An anchor dated the next day is
     * ignored, giving the usual 10:30.
     */
    @Test fun snoozeAnchorShiftsTheRhythmOnlyOnItsOwnDate() {
        assertEquals(monday.atTime(10, 17), next(monday.atTime(10, 7), anchor = monday.atTime(10, 17)))
        assertEquals(monday.atTime(10, 30), next(monday.atTime(10, 7), anchor = monday.plusDays(1).atTime(10, 17)))
    }

    @Test fun windowThatDoesNotEndAfterItsStartNeverFits() {
        // The end equals the 09:00 start, so no slot fits on any day.
        assertNull(next(monday.atTime(8, 0), end = LocalTime.of(9, 0)))
    }

    /**
     * "08:15" gives 495, and a bare "9" is read as hours, giving 540. "xx:30" returns the fallback
     * 77, and "25:70" clamps to 1439.
     */
    @Test fun parseTimeReadsHoursAndMinutesFallsBackAndClamps() {
        assertEquals(8 * 60 + 15, parseTime("08:15", 540))
        assertEquals(540, parseTime("9", 1))
        assertEquals(77, parseTime("xx:30", 77))
        assertEquals(23 * 60 + 59, parseTime("25:70", 540))
    }

    @Test fun weekdaysRoundTripAndUnparsableEntriesAreDropped() {
        assertEquals("1,5", weekdayCsv(setOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY)))
        assertEquals(setOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), parseWeekdays("1,5"))
        // Only "7" survives: "x" is not a number, and 9 and 0 lie outside 1..7.
        assertEquals(setOf(DayOfWeek.SUNDAY), parseWeekdays("7,x,9,0"))
    }

    @Test fun pruneCutoffIsThirtyDaysBackUnlessToldOtherwise() {
        // 30 days is 2_592_000_000 ms, leaving 1_000. 7 days is 604_800_000 ms, leaving 0.
        assertEquals(1_000L, pruneBeforeMillis(2_592_001_000L))
        assertEquals(0L, pruneBeforeMillis(604_800_000L, 7))
    }

    /**
     * 545 minutes is 9 h 5 min.
     */
    @Test fun minutesLabelPadsHoursAndMinutes() = assertEquals("09:05", minutesLabel(545))

    /**
     * The default locale is process-wide, so it is restored in finally even when an assertion
     * fails.
     */
    @Test fun deviceCopyIsGermanForAnyGermanLocaleAndEnglishOtherwise() {
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale("de", "AT"))
            assertEquals(germanCopy(), deviceCopy())
            Locale.setDefault(Locale.FRENCH)
            assertEquals(englishCopy(), deviceCopy())
        } finally {
            Locale.setDefault(before)
        }
    }
}
