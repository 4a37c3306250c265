/*
 * Runs TinyRepository.scheduleAll on an IO coroutine after boot or a clock or time zone change,
 * and ignores every other broadcast.
 */
package art.dinkel.tinynudge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED)) return
        // goAsync keeps the broadcast alive after onReceive returns, and finish sits in finally so
        // it is released even if scheduling throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch { try { TinyRepository.get(context).scheduleAll(context) } finally { pending.finish() } }
    }
}
