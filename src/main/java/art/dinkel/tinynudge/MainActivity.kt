/*
 * Drives a single-activity Compose interface in which TinyNudgeApp holds the current screen, the
 * onboarding step and the loaded DashboardState, and switches screens with a when. Screens report
 * actions through callbacks, and the app launches coroutines on its composition scope to write
 * through TinyRepository, reschedule with scheduleAll and reload the dashboard. On first
 * composition it prepares the notification channel, seeds sample routines, schedules them, loads
 * state and asks for notification permission. Onboarding completion persists under onboarding_done
 * in the "tinynudge" preferences. Of the screens, only Wizard keeps its own form state.
 */
package art.dinkel.tinynudge

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole interface is composed from TinyNudgeApp.
        setContent { TinyNudgeApp() }
    }
}

/**
 * Its state uses remember rather than rememberSaveable, so it is lost whenever this composition is
 * recreated. The screen then restarts from the onboarding_done flag, and the dashboard is reloaded
 * by the LaunchedEffect.
 */
@Composable
fun TinyNudgeApp() {
    val context = LocalContext.current
    val repo = remember { TinyRepository.get(context) }
    val scope = rememberCoroutineScope()
    val c = remember { deviceCopy() }
    val prefs = remember { context.getSharedPreferences("tinynudge", Context.MODE_PRIVATE) }
    // Both onboarding callbacks write this same key, so once it is set the app opens on HOME
    // directly.
    var screen by remember { mutableStateOf(if (prefs.getBoolean("onboarding_done", false)) Screen.HOME else Screen.ONBOARDING) }
    var onboardingStep by remember { mutableIntStateOf(0) }
    // Starts empty, so Home briefly shows the no-routines message until the first dashboard load
    // completes.
    var state by remember { mutableStateOf(DashboardState()) }

    // The result callback is empty: a grant or denial is not recorded or acted on here.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Replaces the whole state with a fresh repo.dashboard() result in its own coroutine; callers
    // continue without waiting for it.
    fun refresh() = scope.launch { state = repo.dashboard() }
    fun scheduleAll() = scope.launch { repo.scheduleAll(context); refresh() }

    // Runs once when TinyNudgeApp enters composition. The channel is created before scheduling,
    // and dashboard() comes after scheduleAll so the cards show freshly computed next times. The
    // permission is requested on each such run on Android 13 and later, where POST_NOTIFICATIONS
    // is a runtime permission.
    LaunchedEffect(Unit) {
        TinyScheduler.ensureChannel(context)
        repo.createSampleRoutines()
        repo.scheduleAll(context)
        state = repo.dashboard()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    val colorScheme = lightColorScheme(
        primary = Color(0xFF2F6F5E),
        secondary = Color(0xFFFFB86B),
        background = Color(0xFFF7F7F2),
        surface = Color.White
    )
    MaterialTheme(colorScheme = colorScheme) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFFF7F7F2)) {
            when (screen) {
                // Next advances through indices 0 to lastIndex, so with three pages the press on
                // step 2 finishes. Finishing and Skip both persist the flag with apply(), which
                // writes asynchronously, and then switch to HOME.
                Screen.ONBOARDING -> Onboarding(c, onboardingStep, { if (onboardingStep < c.onboarding.lastIndex) onboardingStep++ else { prefs.edit().putBoolean("onboarding_done", true).apply(); screen = Screen.HOME } }, { prefs.edit().putBoolean("onboarding_done", true).apply(); screen = Screen.HOME })
                // canScheduleExact is called during composition, not observed, so a changed system
                // setting shows only after this branch recomposes.
                Screen.HOME -> Home(c, state, TinyScheduler.canScheduleExact(context), { refresh() }, { screen = Screen.WIZARD }, { screen = Screen.EXAMPLES }, { screen = Screen.HISTORY }, { screen = Screen.SETTINGS })
                // Creates the routine with the default icon, reschedules everything, then launches
                // refresh. Because screen switches right after refresh is launched, Home may
                // render the previous state until dashboard() returns.
                Screen.WIZARD -> Wizard(c, { screen = Screen.HOME }) { name, desc, start, end, interval, freq -> scope.launch { repo.createRoutine(name, desc, c.defaultIcon, start, end, interval, freq); repo.scheduleAll(context); refresh(); screen = Screen.HOME } }
                Screen.EXAMPLES -> ExampleRoutines(c, { scope.launch { repo.createSampleRoutines(); repo.scheduleAll(context); refresh(); screen = Screen.HOME } }, { screen = Screen.HOME })
                Screen.HISTORY -> History(c, state) { screen = Screen.HOME }
                // Exact-alarm settings are opened through TinyScheduler; deleting history reloads
                // state so counts drop at once.
                Screen.SETTINGS -> SettingsScreen(c, TinyScheduler.canScheduleExact(context), { TinyScheduler.openExactAlarmSettings(context) }, { scope.launch { repo.deleteHistory(); refresh() } }, { screen = Screen.HOME })
            }
        }
    }
}

/**
 * Every screen renders inside this column, which already scrolls vertically. Content must
 * therefore not contain a vertically scrolling lazy list, which would receive unbounded height.
 */
@Composable
fun AppShell(title: String, subtitle: String? = null, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFF7F7F2), Color(0xFFE9F3EE)))).padding(18.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(title, fontSize = 31.sp, fontWeight = FontWeight.Black, color = Color(0xFF173B32))
        subtitle?.let { Text(it, color = Color(0xFF52645E), fontSize = 16.sp) }
        content()
    }
}

/**
 * c.onboarding[step] throws if step is out of range; TinyNudgeApp advances only while step <
 * lastIndex, which keeps it valid. The counter shows, for example, "2/3".
 */
@Composable fun Onboarding(c: Copy, step: Int, onNext: () -> Unit, onSkip: () -> Unit) {
    val item = c.onboarding[step]
    AppShell(c.title, c.subtitle) {
        Card(shape = RoundedCornerShape(28.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) { Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("${step + 1}/${c.onboarding.size}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold); Text(item.first, fontSize = 25.sp, fontWeight = FontWeight.Bold); Text(item.second, fontSize = 17.sp, color = Color(0xFF536058)) } }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { Button(onClick = onNext, modifier = Modifier.weight(1f)) { Text(if (step == c.onboarding.lastIndex) c.start else c.next) }; OutlinedButton(onClick = onSkip) { Text(c.skip) } }
    }
}

/**
 * Windows are grouped once per composition, and a routine without windows gets an empty list.
 */
@Composable fun Home(c: Copy, state: DashboardState, exact: Boolean, onRefresh: () -> Unit, onAdd: () -> Unit, onExamples: () -> Unit, onHistory: () -> Unit, onSettings: () -> Unit) {
    val byRoutine = state.windows.groupBy { it.routineId }
    AppShell(c.title, c.subtitle) {
        StatusCard(if (exact) c.exactOk else c.exactMissing)
        if (state.routines.isEmpty()) { Text(c.noRoutines, color = Color(0xFF52645E)); Button(onClick = onExamples) { Text(c.examples) } }
        state.routines.forEach { routine -> RoutineCard(c, routine, byRoutine[routine.id].orEmpty(), state.history) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button(onClick = onAdd, modifier = Modifier.weight(1f)) { Text(c.addRoutine) }; OutlinedButton(onClick = onHistory) { Text(c.history) }; OutlinedButton(onClick = onSettings) { Text("⚙") } }
        OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) { Text("Refresh") }
    }
}

/**
 * The counts come from every loaded history event whose routineId matches and whose status string
 * equals DONE or SENT exactly.
 */
@Composable fun RoutineCard(c: Copy, routine: RoutineEntity, windows: List<TimeWindowEntity>, history: List<HistoryEventEntity>) {
    val done = history.count { it.routineId == routine.id && it.status == "DONE" }
    val sent = history.count { it.routineId == routine.id && it.status == "SENT" }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${routine.icon} ${routine.name}", fontSize = 21.sp, fontWeight = FontWeight.Bold, color = Color(0xFF173B32))
            Text(routine.description, color = Color(0xFF52645E))
            Text("${c.today}: $done done · $sent sent", fontWeight = FontWeight.SemiBold)
            // A null nextReminderMillis shows a dash. Otherwise the time uses the device's short
            // time format.
            windows.forEach { window -> val next = window.nextReminderMillis?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) } ?: "—"; Text("• ${window.title}: ${minutesLabel(window.startMinutes)}–${minutesLabel(window.endMinutes)} · ${window.intervalMinutes}m · ${c.next}: $next", color = Color(0xFF42534E)) }
        }
    }
}

@Composable fun StatusCard(text: String) { Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFDDEFE8))) { Text(text, Modifier.padding(14.dp), color = Color(0xFF173B32), fontWeight = FontWeight.SemiBold) } }

/**
 * Has three steps: 0 for name and text, 1 for times and interval, and anything else for
 * recurrence. The form state lives only while the Wizard is composed, so leaving it resets the
 * defaults.
 */
@Composable fun Wizard(c: Copy, onBack: () -> Unit, onSave: (String, String, Int, Int, Int, Recurrence) -> Unit) {
    var step by remember { mutableIntStateOf(0) }
    var name by remember { mutableStateOf("Stretch & Stand") }
    var desc by remember { mutableStateOf("Stand up, stretch, move your shoulders.") }
    var start by remember { mutableStateOf("09:00") }
    var end by remember { mutableStateOf("17:00") }
    var interval by remember { mutableStateOf("30") }
    var frequency by remember { mutableStateOf(Recurrence.WEEKDAYS) }
    AppShell(c.wizardTitle) {
        Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (step) { 0 -> { Text("${c.icon}: ${c.defaultIcon}"); OutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth()); OutlinedTextField(desc, { desc = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth()) }
            1 -> { OutlinedTextField(start, { start = it }, label = { Text("${c.startTime} (HH:MM)") }, modifier = Modifier.fillMaxWidth()); OutlinedTextField(end, { end = it }, label = { Text("${c.endTime} (HH:MM)") }, modifier = Modifier.fillMaxWidth()); OutlinedTextField(interval, { interval = it }, label = { Text("${c.interval} minutes") }, modifier = Modifier.fillMaxWidth()) }
            else -> { listOf(Recurrence.DAILY, Recurrence.WEEKDAYS, Recurrence.ONCE).forEach { FilterChip(selected = frequency == it, onClick = { frequency = it }, label = { Text(recurrenceCopy(c, it)) }) }; Text(c.daysHint, color = Color(0xFF52645E)) } } } }
        // Back on step 0 leaves the wizard and otherwise goes one step back; the main button saves
        // on step 2. Before saving, input is normalised: an unparsable start or end hour becomes
        // 540 (09:00) or 1020 (17:00), and the interval "3" becomes 5, "500" becomes 240 and "abc"
        // becomes 30.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton(onClick = { if (step == 0) onBack() else step-- }) { Text(c.back) }; Button(onClick = { if (step < 2) step++ else onSave(name, desc, parseTime(start, 540), parseTime(end, 1020), interval.toIntOrNull()?.coerceIn(5, 240) ?: 30, frequency) }, modifier = Modifier.weight(1f)) { Text(if (step == 2) c.save else c.next) } }
    }
}

@Composable fun ExampleRoutines(c: Copy, onPick: () -> Unit, onBack: () -> Unit) {
    AppShell(c.examples) {
        Button(onClick = onPick, modifier = Modifier.fillMaxWidth()) { Text(c.createSample) }
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(c.back) }
    }
}

@Composable fun History(c: Copy, state: DashboardState, onBack: () -> Unit) {
    AppShell(c.history) {
        val events = state.history
        // Only statuses that match an EventStatus name are tallied, and zero counts are hidden. A
        // row whose status matches none still appears in the list below.
        EventStatus.entries.forEach { status -> val count = events.count { it.status == status.name }; if (count > 0) Text("${status.name.lowercase()}: $count", fontWeight = FontWeight.SemiBold) }
        // Shows at most the first 50 events, in whatever order state.history holds them, with the
        // window given by its numeric id.
        events.take(50).forEach { event -> Text("${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(event.actedAtMillis))} · ${event.status.lowercase()} · window ${event.timeWindowId}", color = Color(0xFF42534E)) }
        Button(onClick = onBack) { Text(c.back) }
    }
}

@Composable fun SettingsScreen(c: Copy, exact: Boolean, onExact: () -> Unit, onDeleteHistory: () -> Unit, onBack: () -> Unit) {
    AppShell(c.settings) {
        StatusCard(if (exact) c.exactOk else c.exactMissing)
        // This button appears only when the caller reports that exact alarms are unavailable.
        if (!exact) Button(onClick = onExact) { Text("Open exact alarm settings") }
        Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(c.intro, color = Color(0xFF536058)); Text("Privacy: data stays on this device. No account and no network permission.") } }
        OutlinedButton(onClick = onDeleteHistory, modifier = Modifier.fillMaxWidth()) { Text(c.deleteHistory) }
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(c.back) }
    }
}

// Parses "HH:MM" into minutes since midnight; a missing or non-numeric hour yields the fallback.
fun parseTime(value: String, fallback: Int): Int {
    val parts = value.split(':')
    // "-1:00" parses and is clamped to 0 below, while ":30" has an empty hour and returns the
    // fallback.
    val h = parts.getOrNull(0)?.toIntOrNull() ?: return fallback
    // A missing or non-numeric minute counts as 0, so "9" and "9:xx" both give 540.
    val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
    // Out-of-range parts are clamped, not rejected: "25:70" gives 23*60+59 = 1439.
    return h.coerceIn(0, 23) * 60 + m.coerceIn(0, 59)
}
