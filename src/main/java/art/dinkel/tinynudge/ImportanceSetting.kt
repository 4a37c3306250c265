/*
 * Notification importance levels; NotificationDefaults uses HIGH unless set otherwise.
 */
package art.dinkel.tinynudge

enum class ImportanceSetting { NORMAL, HIGH }
