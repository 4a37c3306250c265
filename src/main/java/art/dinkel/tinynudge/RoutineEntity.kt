package art.dinkel.tinynudge

/**
 * createdAt defaults to the epoch millis when the instance is built.
 */
data class RoutineEntity(
    val id: Long = 0,
    val name: String,
    val description: String,
    val colorHex: String = "#2F6F5E",
    val icon: String = "↻",
    val active: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
