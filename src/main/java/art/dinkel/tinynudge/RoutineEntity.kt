/*
 * A Room row in the "routines" table. An id of 0 lets Room generate the key. createdAt defaults to
 * the time each object is built.
 */
package art.dinkel.tinynudge

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "routines")
data class RoutineEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val description: String,
    val colorHex: String = "#2F6F5E",
    val icon: String = "↻",
    val active: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val sortOrder: Int = 0
)
