package art.dinkel.tinynudge

/**
 * actedAtMillis defaults to the construction time, not to scheduledAtMillis.
 */
data class HistoryEventEntity(
    val id: Long = 0,
    val routineId: Long,
    val timeWindowId: Long,
    val scheduledAtMillis: Long,
    val actedAtMillis: Long = System.currentTimeMillis(),
    val status: String,
    val note: String = ""
)
