/*
 * Room queries over routines, windows and history events, all suspend functions for use from
 * coroutines. Windows are written whole through upsertWindow, while updateNext, shiftWindow and
 * pauseToday each change only some columns of one row, chosen by id.
 */
package art.dinkel.tinynudge

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TinyNudgeDao {
    @Query("SELECT * FROM routines ORDER BY sortOrder, name") suspend fun routines(): List<RoutineEntity>
    /**
     * REPLACE deletes and reinserts any row with the same key, and the returned Long is the row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertRoutine(routine: RoutineEntity): Long
    @Query("SELECT * FROM windows ORDER BY routineId, startMinutes") suspend fun windows(): List<TimeWindowEntity>
    @Query("SELECT * FROM windows WHERE id = :id") suspend fun window(id: Long): TimeWindowEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertWindow(window: TimeWindowEntity): Long
    @Query("UPDATE windows SET nextReminderMillis = :next WHERE id = :id")
    suspend fun updateNext(id: Long, next: Long?)

    /**
     * Both columns change in one statement, so the anchor and the next time are never stored
     * half-updated.
     */
    @Query("UPDATE windows SET shiftedAnchorMillis = :anchor, nextReminderMillis = :next WHERE id = :id")
    suspend fun shiftWindow(id: Long, anchor: Long, next: Long?)

    @Query("UPDATE windows SET pauseDateEpochDay = :epochDay WHERE id = :id")
    suspend fun pauseToday(id: Long, epochDay: Long)

    @Query("SELECT * FROM routines WHERE id = :id") suspend fun routine(id: Long): RoutineEntity?

    @Query("SELECT * FROM events WHERE timeMillis >= :since ORDER BY timeMillis DESC")
    suspend fun historySince(since: Long): List<HistoryEventEntity>

    @Query("DELETE FROM events")
    suspend fun deleteHistory()

    /**
     * Removes events strictly older than before, whereas historySince returns those at or after
     * since.
     */
    @Query("DELETE FROM events WHERE timeMillis < :before")
    suspend fun pruneHistory(before: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertEvent(event: HistoryEventEntity): Long
}
