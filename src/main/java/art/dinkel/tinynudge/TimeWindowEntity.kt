/*
 * Room row for one reminder window of a routine, holding its daily minute range, repeat rules,
 * notification options and the stored next reminder time.
 */
package art.dinkel.tinynudge

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows live in the windows table. An id of 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "windows")
data class TimeWindowEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val routineId: Long,
    val title: String,
    val reminderText: String,
    val startMinutes: Int,
    val endMinutes: Int,
    val intervalMinutes: Int,
    val recurrence: String,
    val onceEpochDay: Long? = null,
    val weekdaysCsv: String = "1,2,3,4,5",
    val active: Boolean = true,
    val shiftedAnchorMillis: Long? = null,
    val pauseDateEpochDay: Long? = null,
    val useCustomNotification: Boolean = false,
    val sound: Boolean = true,
    val vibration: Boolean = true,
    val importance: String = "HIGH",
    val snoozeMinutes: Int = 10,
    val nextReminderMillis: Long? = null
)
