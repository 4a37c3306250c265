/*
 * Room database over the three tables that hands out one shared instance per process through get.
 */
package art.dinkel.tinynudge

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [RoutineEntity::class, TimeWindowEntity::class, HistoryEventEntity::class], version = 1, exportSchema = false)
abstract class TinyNudgeDatabase : RoomDatabase() {
    abstract fun dao(): TinyNudgeDao
    companion object {
        @Volatile private var instance: TinyNudgeDatabase? = null
        /**
         * The volatile read skips the lock once the instance is built, and the second check inside
         * the lock stops two threads from each building one.
         */
        fun get(context: Context): TinyNudgeDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, TinyNudgeDatabase::class.java, "tinynudge.db").build().also { instance = it }
        }
    }
}
