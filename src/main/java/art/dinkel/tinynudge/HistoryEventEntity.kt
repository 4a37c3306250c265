/*
 * Room row in table events; status holds an EventStatus name, and actedAtMillis maps to column
 * timeMillis, defaulting to construction time.
 */
package art.dinkel.tinynudge

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events")
data class HistoryEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val routineId: Long,
    val timeWindowId: Long,
    val scheduledAtMillis: Long,
    @ColumnInfo(name = "timeMillis") val actedAtMillis: Long = System.currentTimeMillis(),
    val status: String,
    val note: String = ""
)
