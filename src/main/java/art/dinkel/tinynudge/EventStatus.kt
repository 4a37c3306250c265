/*
 * Reminder outcomes; history rows store them by name as plain strings.
 */
package art.dinkel.tinynudge

enum class EventStatus { SENT, DONE, SNOOZED, PAUSED_TODAY, MISSED, NO_REACTION }
