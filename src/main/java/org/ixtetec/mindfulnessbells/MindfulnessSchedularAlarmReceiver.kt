package org.ixtetec.mindfulnessbells

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.ixtetec.util.goAsync

/**
 * Receives the 4-hourly scheduler alarm: moves past repeating bells forward and sets their exact
 * alarms again, since each exact alarm fires only once.
 */
class MindfulnessSchedularAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The intent is not read. Firing this alarm re-sets a rung repeating bell's exact alarm,
        // as the alarm test checks.
        goAsync {
            MindfulnessBellManager(context).scheduleExactBellAlarms(null)
        }
    }
}
