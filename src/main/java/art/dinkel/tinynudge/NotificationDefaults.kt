/*
 * Global notification options; defaults are sound, vibration, HIGH importance and 10-minute
 * snooze.
 */
package art.dinkel.tinynudge

data class NotificationDefaults(
    val sound: Boolean = true,
    val vibration: Boolean = true,
    val importance: ImportanceSetting = ImportanceSetting.HIGH,
    val snoozeMinutes: Int = 10
)
