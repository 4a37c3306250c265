/*
 * Drives MainActivity's Compose UI as a user would: onboarding, Home, examples, the routine
 * wizard, History and Settings. Each test checks what is shown and what lands in preferences, the
 * database and AlarmManager. Every test starts from a fresh launch that seeds sample routines, and
 * home() skips onboarding and waits for them. tearDown waits for the start's permission request
 * before forgetting the singletons, so the start does not run on into the next test. The last test
 * hosts WizardColumnContent alone to check that each edit reaches the state holders passed in.
 */
package art.dinkel.tinynudge

import android.content.Context
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

// Jobs 2 to 7, 13 and 14: the screens as a user reaches them from MainActivity.
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Reads the same preference file and key that finishing onboarding writes. It is false until
     * then.
     */
    private val onboardingDone get() = context.getSharedPreferences("tinynudge", Context.MODE_PRIVATE).getBoolean("onboarding_done", false)

    // The app's start ends with its permission request; no test closes the activity before that.
    private fun started() = rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission != null }

    @After fun tearDown() {
        started()
        forgetSingletons()
    }

    /**
     * Scrolls before clicking because the target may lie below the visible part of a scrolling
     * column. The call fails if the text matches no node or several nodes.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Waits up to 10 s until at least one node shows the text, matching a part of it when
     * substring is true.
     */
    private fun shows(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matches editable nodes by a label fragment, so "Name" also finds a field whose text contains
     * more than the label.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    /** Skips onboarding and waits until Home lists the sample routines that the start seeded. */
    private fun home() {
        click("Skip")
        shows("↕ Stretch & Stand")
    }

    /**
     * recreate() rebuilds the activity. Because the flag is stored, Home appears again instead of
     * page 1/3.
     */
    @Test fun onboardingStepsToHomeWithItsLastButtonAndIsNotShownOnTheNextStart() {
        rule.onNodeWithText("1/3").assertExists()
        click("Next")
        rule.onNodeWithText("2/3").assertExists()
        click("Next")
        rule.onNodeWithText("3/3").assertExists()
        click("Start")
        rule.onNodeWithText("Add routine").assertExists()
        assertTrue(onboardingDone)
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Add routine").assertExists()
        rule.onNodeWithText("1/3").assertDoesNotExist()
    }

    @Test fun skipStoresOnboardingAndOpensHome() {
        click("Skip")
        rule.onNodeWithText("Add routine").assertExists()
        assertTrue(onboardingDone)
    }

    @Test fun homeShowsStatusAndRoutineCardsAndRefreshReloads() {
        home()
        // The status line shown while exact alarms are not allowed. The Settings test later allows
        // them.
        rule.onNodeWithText("Exact alarms need permission; fallback may be delayed").assertExists()
        val workday = runBlocking { dao.windows() }.first { it.title == "Workday movement" }
        // The expected time is formatted with the device's short time format, so the expected card
        // text follows the test's locale and zone.
        val at = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(workday.nextReminderMillis!!))
        rule.onNodeWithText("Stand up, stretch shoulders, move briefly.").assertExists()
        rule.onNodeWithText("• Workday movement: 09:00–17:00 · 30m · Next: $at").assertExists()
        // One line per seeded routine, three in all, each still at zero.
        rule.onAllNodesWithText("Today: 0 done · 0 sent").assertCountEquals(3)
        // The routine is created, sent and done behind the UI's back. Its next time is cleared so
        // its card must show "Next: —".
        runBlocking {
            repo.createRoutine("Walk", "Around the block", "☼", 10 * 60, 11 * 60, 15, Recurrence.DAILY)
            val walk = dao.windows().last().id
            repo.markSent(walk, 0)
            repo.markDone(context, walk, 0)
            dao.updateNext(walk, null)
        }
        // Home only shows the new counts after Refresh, because the data changed outside the
        // screen.
        click("Refresh")
        shows("☼ Walk")
        rule.onNodeWithText("Around the block").assertExists()
        rule.onNodeWithText("Today: 1 done · 1 sent").assertExists()
        rule.onNodeWithText("• Main window: 10:00–11:00 · 15m · Next: —").assertExists()
    }

    @Test fun examplesAreOfferedWhileThereAreNoRoutinesAndTakingThemCreatesAndSchedulesThem() {
        home()
        // Raw SQL through the open helper empties both tables, giving the no-routines state
        // without going through the app.
        TinyNudgeDatabase.get(context).openHelper.writableDatabase.apply { execSQL("DELETE FROM routines"); execSQL("DELETE FROM windows") }
        click("Refresh")
        shows("No routines yet. Start with examples or create your first routine.")
        click("Use examples")
        // Back from the examples offer must create nothing, so the offer is opened again before
        // confirming.
        click("Back")
        click("Use examples")
        click("Create sample routines")
        shows("↕ Stretch & Stand")
        // The offer disappears once routines exist.
        rule.onNodeWithText("Use examples").assertDoesNotExist()
        assertEquals(3, runBlocking { dao.routines() }.size)
        assertTrue(runBlocking { dao.windows() }.all { it.nextReminderMillis != null })
    }

    /**
     * Interval "2" is stored as 5, so the wizard raises small intervals to 5. The times 08:15 and
     * 16:45 are stored as 495 and 1005 minutes.
     */
    @Test fun wizardStepsThroughAndSavesTheRoutineWithClampedIntervalAndSchedulesIt() {
        home()
        click("Add routine")
        click("Back")
        click("Add routine")
        rule.onNodeWithText("Icon: ↻").assertExists()
        field("Name").performTextReplacement("Walk")
        field("Description").performTextReplacement("Around the block")
        click("Next")
        field("Start time").performTextReplacement("08:15")
        field("End time").performTextReplacement("16:45")
        field("Interval").performTextReplacement("2")
        click("Next")
        rule.onNodeWithText("Weekdays are Monday to Friday.").assertExists()
        rule.onNodeWithText("Once").assertExists()
        click("Daily")
        click("Save")
        shows("↻ Walk")
        // Picks the wizard's window by the title "Main window" that it gets.
        val window = runBlocking { dao.windows() }.first { it.title == "Main window" }
        assertEquals(listOf(8 * 60 + 15, 16 * 60 + 45, 5, "DAILY"), listOf(window.startMinutes, window.endMinutes, window.intervalMinutes, window.recurrence))
        rule.onNodeWithText("• Main window: 08:15–16:45 · 5m", substring = true).assertExists()
        // Uses any rather than single because the seeded windows have alarms too.
        assertTrue(alarms.any { it.triggerAtMs == window.nextReminderMillis })
    }

    /**
     * Text that is not a number saves as a 30-minute interval.
     */
    @Test fun wizardSavesAnIntervalThatIsNoNumberAs30() {
        home()
        click("Add routine")
        click("Next")
        field("Interval").performTextReplacement("abc")
        click("Next")
        click("Save")
        shows("Main window", substring = true)
        assertEquals(30, runBlocking { dao.windows() }.first { it.title == "Main window" }.intervalMinutes)
    }

    /**
     * 51 events in all. The 5 ms sleep gives DONE a later time than every SENT, so it is the
     * newest and must head the 50 rows shown.
     */
    @Test fun historyCountsEachStatusAboveZeroAndListsTheNewest50() {
        home()
        runBlocking {
            repeat(50) { repo.markSent(1, 0) }
            Thread.sleep(5)
            repo.markDone(context, 1, 0)
        }
        click("Refresh")
        click("History")
        shows("sent: 50")
        rule.onNodeWithText("done: 1").assertExists()
        // A status with a count of zero gets no line at all.
        rule.onNodeWithText("missed", substring = true).assertDoesNotExist()
        val rows = rule.onAllNodesWithText(" · window 1", substring = true)
        rows.assertCountEquals(50)
        rows[0].assert(hasText(" · done · ", substring = true))
        click("Back")
        rule.onNodeWithText("Add routine").assertExists()
    }

    /**
     * The button must open the exact-alarm settings page for this package. After history is
     * deleted and exact alarms are allowed, History shows no sent line and Settings shows the
     * active status without the button.
     */
    @Test fun settingsOffersExactAlarmAccessOnlyWhileMissingAndDeletesHistory() {
        home()
        runBlocking { repo.markSent(1, 0) }
        click("Refresh")
        click("History")
        shows("sent: 1")
        click("Back")
        click("⚙")
        rule.onNodeWithText("Exact alarms need permission; fallback may be delayed").assertExists()
        click("Open exact alarm settings")
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.action)
        assertEquals("package:art.dinkel.tinynudge", intent.dataString)
        click("Delete history")
        rule.waitUntil(10_000) { runBlocking { dao.historySince(0) }.isEmpty() }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        click("Back")
        click("History")
        // The wait checks that the emptied history shows no sent text, rather than asserting once.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("sent", substring = true).fetchSemanticsNodes().isEmpty() }
        click("Back")
        click("⚙")
        rule.onNodeWithText("Punctual reminders active").assertExists()
        rule.onNodeWithText("Open exact alarm settings").assertDoesNotExist()
    }

    /**
     * A "de" configuration gives German button texts, while the status words "done" and "sent"
     * stay English.
     */
    @Config(qualifiers = "de")
    @Test fun germanDeviceShowsGermanTexts() {
        click("Überspringen")
        rule.onNodeWithText("Routine anlegen").assertExists()
        shows("Heute: 0 done · 0 sent")
        rule.onAllNodesWithText("Heute: 0 done · 0 sent").assertCountEquals(3)
    }

    /**
     * started() comes first so the start finishes before setContent replaces the screen. The
     * labels differ per step: step 0 uses "Reminder text" and step 1 uses "Start date" and "End
     * date". Input "1a5" lands as "15", so non-digits are dropped. Daily and Weekdays each appear
     * once, and step 2's summary reflects the 15-minute interval.
     */
    @Test fun wizardColumnContentPutsEveryEditIntoTheCallersStates() {
        val step = mutableIntStateOf(0)
        val name = mutableStateOf("")
        val text = mutableStateOf("")
        val start = mutableStateOf("")
        val end = mutableStateOf("")
        val interval = mutableStateOf("")
        val recurrence = mutableStateOf(Recurrence.DAILY)
        started()
        rule.runOnUiThread { rule.activity.setContent { Column { with(WizardColumnContent(englishCopy(), step, name, text, start, end, interval, recurrence)) { Content() } } } }
        field("Name").performTextInput("Walk")
        field("Reminder text").performTextInput("Around the block")
        step.intValue = 1
        field("Start date").performTextInput("08:00")
        field("End date").performTextInput("09:00")
        field("Interval").performTextInput("1a5")
        rule.onNodeWithText("Once").performClick()
        assertEquals(listOf("Walk", "Around the block", "08:00", "09:00", "15"), listOf(name.value, text.value, start.value, end.value, interval.value))
        assertEquals(Recurrence.ONCE, recurrence.value)
        rule.onAllNodesWithText("Daily").assertCountEquals(1)
        rule.onAllNodesWithText("Weekdays").assertCountEquals(1)
        step.intValue = 2
        rule.onNodeWithText("Global notification defaults").assertExists()
        rule.onNodeWithText("15 min rhythm", substring = true).assertExists()
    }
}
