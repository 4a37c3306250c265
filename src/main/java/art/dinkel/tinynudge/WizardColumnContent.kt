/*
 * Renders the reminder form for whichever step is current, choosing the fields from the shared
 * step counter. Every value lives in MutableState holders that the caller passes in, so each edit
 * writes straight back to those holders and persists when the step changes. Step 0 edits name and
 * message, step 1 edits dates, interval and recurrence, and any other step value shows a read-only
 * summary.
 */
package art.dinkel.tinynudge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class WizardColumnContent(
    private val copy: Copy,
    private val step: MutableIntState,
    private val name: MutableState<String>,
    private val text: MutableState<String>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val interval: MutableState<String>,
    private val recurrence: MutableState<Recurrence>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Reading step.intValue during composition makes the form recompose whenever the
            // caller changes the step.
            when (step.intValue) {
                0 -> {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text(copy.name) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        label = { Text(copy.message) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                1 -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both date fields take weight(1f), so the row's width is split equally
                        // between them; weight is available because the Row's content is a
                        // RowScope.
                        OutlinedTextField(
                            value = start.value,
                            onValueChange = { start.value = it },
                            label = { Text("Start date") },
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = end.value,
                            onValueChange = { end.value = it },
                            label = { Text("End date") },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Typing or pasting "1a5" stores "15", but deleting every digit still leaves
                    // an empty string, which the summary step covers.
                    OutlinedTextField(
                        value = interval.value,
                        // Only digits are kept for the interval in minutes
                        onValueChange = { interval.value = it.filter(Char::isDigit) },
                        label = { Text(copy.interval) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each Recurrence entry gets one chip, in declaration order. Clicking a
                        // chip assigns its option, so only the chip matching recurrence.value
                        // shows as selected.
                        Recurrence.entries.forEach { option ->
                            FilterChip(
                                selected = recurrence.value == option,
                                onClick = { recurrence.value = option },
                                label = { Text(recurrenceCopy(copy, option)) },
                            )
                        }
                    }
                }

                else -> {
                    Text(copy.globalDefaults, fontWeight = FontWeight.Bold)
                    // A blank interval is displayed as 10, so "" reads "10 min rhythm"; the stored
                    // interval value itself stays blank.
                    Text(
                        "Sound on · vibration on · high priority · ${interval.value.ifBlank { "10" }} min rhythm. Per-window overrides come in Phase 2.",
                        color = Color(0xFF52645E),
                    )
                }
            }
        }
    }
}
