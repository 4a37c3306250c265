/*
 * Immutable snapshot the screens render; every list starts empty until loaded.
 */
package art.dinkel.tinynudge

data class DashboardState(
    val routines: List<RoutineEntity> = emptyList(),
    val windows: List<TimeWindowEntity> = emptyList(),
    val history: List<HistoryEventEntity> = emptyList()
)
