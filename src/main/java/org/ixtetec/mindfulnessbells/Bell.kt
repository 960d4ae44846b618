package org.ixtetec.mindfulnessbells

import android.app.PendingIntent
import android.os.Bundle

/** One scheduled bell: its fire date, the alarm's PendingIntent and the config it rings with. */
class Bell(val id: String, val fireDate: Long, val pendingIntent: PendingIntent, val config: Bundle)
