/*
 * Launches MainActivity once and checks what the start leaves behind: the notification permission
 * request, the first onboarding page, a notification channel under CHANNEL_ID, three seeded
 * routines, and alarms at the windows' next reminder times.
 */
package art.dinkel.tinynudge

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = forgetSingletons()

    @Test fun startShowsOnboardingCreatesChannelSeedsAndSchedulesSamplesAndAsksToNotify() {
        // The permission request serves as the signal that the start is over, so the channel,
        // database and alarm checks below run only after it, with up to 10 s to arrive.
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        rule.onNodeWithText("1/3").assertExists()
        rule.onNodeWithText("Tiny Nudges").assertExists()
        assertNotNull(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(CHANNEL_ID))
        val state = runBlocking { repo.dashboard() }
        assertEquals(listOf("Drink Water", "Rest Eyes", "Stretch & Stand"), state.routines.map { it.name })
        // Compared as sets, so the order does not matter and two windows due at the same moment
        // count once.
        assertEquals(state.windows.map { it.nextReminderMillis }.toSet(), alarms.map { it.triggerAtMs }.toSet())
    }
}
