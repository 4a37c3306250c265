package art.dinkel.tinynudge

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

// The app keeps its database and repository as process singletons, and Robolectric keeps static
// state between tests: each test class forgets them after every test, so the next one starts empty.
fun forgetSingletons() {
    listOf(TinyRepository::class.java, TinyNudgeDatabase::class.java).forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
}

val context: Context get() = ApplicationProvider.getApplicationContext()
val repo get() = TinyRepository.get(context)
val dao get() = TinyNudgeDatabase.get(context).dao()

val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

/** Waits for the app's background work (goAsync receivers, Room) until [done] holds. */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
