/*
 * Intent extra keys, the notification channel id and broadcast action names, shared by the
 * reminder intents.
 */
package art.dinkel.tinynudge

const val EXTRA_WINDOW_ID = "window_id"
const val EXTRA_SCHEDULED_AT = "scheduled_at"
const val CHANNEL_ID = "tinynudge_reminders"

const val ACTION_FIRE = "art.dinkel.tinynudge.FIRE"
const val ACTION_DONE = "art.dinkel.tinynudge.DONE"
const val ACTION_SNOOZE = "art.dinkel.tinynudge.SNOOZE"
const val ACTION_PAUSE = "art.dinkel.tinynudge.PAUSE"
