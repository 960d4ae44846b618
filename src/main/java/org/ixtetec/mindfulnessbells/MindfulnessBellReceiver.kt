package org.ixtetec.mindfulnessbells

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.ixtetec.util.goAsync

/** Receives each bell's exact alarm, whose extras hold the bell's config, and rings the bell. */
class MindfulnessBellReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An alarm intent without extras carries no config to ring with, so it is ignored.
        val bellConfig = intent.extras ?: return
        goAsync {
            MindfulnessBellManager(context).inviteScheduledBell(bellConfig)
        }
    }
}
