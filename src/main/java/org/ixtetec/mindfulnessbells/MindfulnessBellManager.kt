/*
 * Schedules, rings and cancels one-time or daily repeating bell reminders on Android. The schedule
 * is kept as one JSON string in shared preferences under "config", and late-bell times are kept
 * under "skips". scheduleBells saves the config, then turns each stored fire date into a Bell with
 * its own PendingIntent and sets an exact alarm for it. Repeating schedules also get a four-hourly
 * inexact alarm, and their past dates, rolled forward, are written back into the config. Given a
 * bell's config, inviteScheduledBell re-checks the stored schedule, so bells that were cancelled
 * or removed meanwhile stay silent. It then plays a wake-up sound followed by the main sound, and
 * may vibrate and post a notification.
 */
package org.ixtetec.mindfulnessbells

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat.BigTextStyle
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.NotificationCompat.CATEGORY_REMINDER
import androidx.core.app.NotificationCompat.PRIORITY_LOW

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject
import org.ixtetec.R
import org.ixtetec.util.PVUtils

class MindfulnessBellManager(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Holds two string entries: "config", the whole schedule as JSON, and "skips", a
     * comma-separated list of epoch milliseconds of bells that were handled too late to ring.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)

    companion object {
        const val TAG = "MindfulnessBells"

        const val PREFERENCES_KEY = "org.ixtetec.MindfulnessBells"
        const val BELL_ID_PREFIX = "MindfulnessBell"
    }

    /**
     * The PendingIntent is rebuilt without extras; Android matches pending intents by request code
     * and intent target, not extras, so this still finds the one set for the same bell id.
     */
    private fun cancelAlarm(bellId: String) {
        Log.i(TAG, "Cancelling bell with ID: $bellId")
        alarmManager.cancel(getPendingBellIntent(bellId, null))
    }

    /**
     * clear() wipes every key in this preferences file, so the skip history is removed along with
     * the schedule.
     */
    private fun clearScheduledBellsConfig() {
        preferences.edit().clear().apply()
    }

    /**
     * The request code is the bell id's hash, so the same id always maps to the same pending
     * intent, and different ids get separate ones unless their hashes collide. FLAG_UPDATE_CURRENT
     * replaces the extras of an existing match with the new bell config.
     */
    private fun getPendingBellIntent(bellId: String, bellConfig: Bundle?): PendingIntent {
        val intent = Intent(context, MindfulnessBellReceiver::class.java)

        if (bellConfig != null) {
            intent.putExtras(bellConfig)
        }

        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        return PendingIntent.getBroadcast(context, bellId.hashCode(), intent, flags)
    }

    private fun getSchedularAlarmPendingIntent(): PendingIntent {
        val intent = Intent(context, MindfulnessSchedularAlarmReceiver::class.java)

        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        // It targets a different receiver than the bell intents, so it never matches them, and the
        // fixed request code lets cancelScheduledBells rebuild and cancel it.
        return PendingIntent.getBroadcast(context, -1811268905, intent, flags)
    }

    /**
     * Returns null when no schedule is saved, which callers treat as bells being disabled.
     */
    private fun getScheduledBellsConfig(): Bundle? {
        val config: String = preferences.getString("config", null) ?: return null
        val json = JSONObject(config)
        return BundleJSONConverter.convertToBundle(json)
    }

    private fun recordBellSkip(fireDate: Long) {
        // Keeps the newest 99 entries before appending, so the stored list holds at most 100
        // skips; with 100 already stored, the oldest one is dropped.
        val skips = getBellSkips().takeLast(99).toMutableList()
        skips.add(fireDate.toString())
        val skipsString = skips.joinToString(",")
        preferences
            .edit()
                .putString("skips", skipsString)
                .apply()
    }

    private fun saveScheduledBellsConfig(config: Bundle) {
        val configJSON = BundleJSONConverter.convertToJSON(config)
        preferences
            .edit()
                .putString("config", configJSON.toString())
                .apply()
    }

    /**
     * Returns without notifying if the config lacks a body or a channel id.
     */
    private fun showBellNotification(bellConfig: Bundle, context: Context) {
        val notificationBody = bellConfig.getString("notificationBody") ?: return
        val channelId = bellConfig.getString("notificationChannelId") ?: return

        val builder = Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_ic_notification)
            .setContentText(notificationBody)
            .setStyle(BigTextStyle().bigText(notificationBody))
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_round))
            .setColor(Color.parseColor("#f1a158"))
            .setPriority(PRIORITY_LOW)
            .setTimeoutAfter(30_000)
            .setAutoCancel(true)
            .setCategory(CATEGORY_REMINDER)

        // Zero clears the default sound, vibration and lights, so the notification itself adds
        // none of these.
        builder.setDefaults(0)

        builder.setContentIntent(
            PVUtils.getNotificationContentIntent(context,
                -1134943126,
                "plumvillage://extras/bell")
        )

        // The notification id is fixed at 0, so each bell's notification replaces the previous one
        // instead of stacking; each also times out after 30 seconds.
        notificationManager.notify(0, builder.build())
    }

    /**
     * Exact alarms need no grant before Android 12, so older versions report true.
     */
    fun canScheduleExactAlarms(): Boolean {
        return VERSION.SDK_INT < VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    }

    /**
     * Order matters: per-bell alarms are cancelled while the config still exists, because
     * getScheduledBells derives their ids from it; clearing the config first would leave them set.
     * A SecurityException from the alarm service rejects the promise.
     */
    fun cancelScheduledBells(promise: Promise?) {
        try {
            getScheduledBells().forEach { cancelAlarm(it.id) }
            alarmManager.cancel(getSchedularAlarmPendingIntent())
            clearScheduledBellsConfig()
            promise?.resolve(null)
        } catch (e: SecurityException) {
            Log.e(TAG, e.message ?: "Could not cancel bells")
            promise?.reject(
                "mindfulness_bell/cancel_bells_error",
                "Could not cancel bells",
                e
            )
        }
    }

    /**
     * Before Android 8 there are no channels, so the promise resolves without creating anything. A
     * missing id or name rejects the promise, or only logs if no promise is given; importance
     * falls back to IMPORTANCE_DEFAULT.
     */
    fun createChannel(config: ReadableMap, promise: Promise?) {
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            if (!config.hasKey("id")) {
                if (promise != null) {
                    promise.reject("mindfulness_bell/create_channel", "Missing channel id")
                } else {
                    Log.e(TAG, "Missing channel id")
                }
                return
            }
            if (!config.hasKey("name")) {
                if (promise != null) {
                    promise.reject("mindfulness_bell/create_channel", "Missing channel name")
                } else {
                    Log.e(TAG, "Missing channel name")
                }
                return
            }

            val id = config.getString("id")
            val name = config.getString("name")

            val importance = if (config.hasKey("importance")) {
                config.getInt("importance")
            } else {
                IMPORTANCE_DEFAULT
            }

            val channel = NotificationChannel(id, name, importance)
            notificationManager.createNotificationChannel(channel)
        }
        promise?.resolve(null)
    }

    /**
     * Does nothing before Android 8.
     */
    fun deleteChannel(channelId: String?) {
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel(channelId)
        }
    }

    /**
     * Entries stay strings of epoch milliseconds, and callers parse them.
     */
    fun getBellSkips(): List<String> {
        val skips = preferences.getString("skips", null) ?: return emptyList()
        return skips.split(",")
    }

    /**
     * Builds one Bell per stored fire date. In a repeating schedule, a past date keeps its time of
     * day but moves to today, or to tomorrow if today's time has also passed. For example, a bell
     * stored for 08:30 yesterday becomes 08:30 tomorrow when checked at 10:00, and 08:30 today
     * when checked at 07:00. One-time dates are kept as they are, even when past.
     */
    fun getScheduledBells(): List<Bell> {
        val config: Bundle = getScheduledBellsConfig() ?: return emptyList()
        val fireDates: ArrayList<String> = config.getStringArrayList("fireDates") ?: return emptyList()
        val repeats: Boolean = config.getBoolean("repeats")

        return fireDates.map {
            var epoch: Long = it.toLong()
            val currentEpoch = System.currentTimeMillis()

            if (repeats &&  epoch < currentEpoch) {
                val scheduledDate = Calendar.getInstance()
                val originalDate = Calendar.getInstance()
                originalDate.timeInMillis = epoch

                scheduledDate.set(Calendar.SECOND, originalDate.get(Calendar.SECOND))
                scheduledDate.set(Calendar.MINUTE, originalDate.get(Calendar.MINUTE))
                scheduledDate.set(Calendar.MILLISECOND, 0)
                scheduledDate.set(Calendar.HOUR_OF_DAY, originalDate.get(Calendar.HOUR_OF_DAY))

                if (scheduledDate.timeInMillis < currentEpoch) {
                    scheduledDate.add(Calendar.DAY_OF_MONTH, 1)
                }

                Log.v(TAG, "Scheduled bell date $epoch is in the past, adjusted it to be in future: ${scheduledDate.timeInMillis}")
                epoch = scheduledDate.timeInMillis
            }

            // The id embeds the possibly adjusted epoch, so a rolled-forward bell gets a new id
            // and a new pending-intent request code.
            val id = "${BELL_ID_PREFIX}_$epoch"

            // Each bell gets its own copy of the shared config, without the fireDates list and
            // with its own id and fireDate; this bundle becomes the broadcast extras.
            val bellConfig = (config.clone() as Bundle).apply {
                remove("fireDates")
                putString("id", id)
                putLong("fireDate", epoch)
            }

            val pendingIntent = getPendingBellIntent(id, bellConfig)
            Bell(id, epoch, pendingIntent, bellConfig)
        }
    }

    /**
     * The checks run in this order. Active media playback returns first, so a one-time bell is
     * then neither removed from the schedule nor recorded as a skip. A missing config, or a
     * fireDate absent from the stored list, means the bell was cancelled or rescheduled.
     */
    fun inviteScheduledBell(bellConfig: Bundle) {
        if (audioManager.isMusicActive) {
            Log.i(TAG, "An audio or video is currently playing, skipping the bell...")
            return
        }

        // Check config to make sure that we have not canceled bells.
        val fireDate: Long = bellConfig.getLong("fireDate")
        val config: Bundle = getScheduledBellsConfig() ?: run {
            Log.i(TAG, "Bells have been disabled. Skipping...")
            return
        }
        val fireDates: ArrayList<String> = config.getStringArrayList("fireDates") ?: return

        if (!fireDates.contains(fireDate.toString())) {
            Log.i(TAG, "No bell is currently scheduled at $fireDate, skipping...")
            return
        }

        // One-time bells are removed before the lateness check, so a late one-time bell is still
        // dropped from the schedule; if no dates remain, the whole config is cleared.
        if (!bellConfig.getBoolean("repeats")) {
            // Remove the bell from the config
            val updatedBells = fireDates.filter { it != fireDate.toString() }
            if (updatedBells.isNotEmpty()) {
                config.putStringArrayList("fireDates", ArrayList(updatedBells))
                saveScheduledBellsConfig(config)
            } else {
                clearScheduledBellsConfig()
            }
            Log.i(TAG, "Removed one time bell ($fireDate). ${updatedBells.size} bells are remaining.")
        }

        // Do not ring if the scheduled time has passed. Do not ring if delay is > 1 min.
        if (fireDate < (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1))) {
            // A bell due at 08:00:00 and handled at 08:01:30 is 90 seconds late, so it is recorded
            // as a skip and not sounded.
            Log.i(TAG, "Skipping the bell scheduled to chime at $fireDate as the time has already passed.")
            recordBellSkip(fireDate)
            return
        }

        try {
            // Both sound names are required; the !! below rely on this check.
            if (!bellConfig.containsKey("wakeupBell") || !bellConfig.containsKey("mainBell")) {
                Log.e(TAG, "Bell sound is null")
                return
            }

            val volume = PVUtils.getVolume(bellConfig)
            val wakeUpBellResource = bellConfig.getString("wakeupBell")!!
            val wakeUpBellResourceId = PVUtils.getResourceId(wakeUpBellResource, context)
            val mainBellResource = bellConfig.getString("mainBell")!!
            val mainBellResourceId = PVUtils.getResourceId(mainBellResource, context)

            val wakeUpBellUri = Uri.parse("android.resource://${context.packageName}/${wakeUpBellResourceId}")
            val mainBellUri = Uri.parse("android.resource://${context.packageName}/${mainBellResourceId}")

            // Vibrate on silent
            if (bellConfig.getBoolean("vibrateOnSilent") && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                // From Android 12 the default vibrator is obtained through VibratorManager.
                val vibrator = if (VERSION.SDK_INT >= VERSION_CODES.S) {
                    val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                    vibratorManager.defaultVibrator
                } else {
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }

                // Vibration happens only when the music stream volume is zero, and the sounds
                // still play afterwards. The waveform runs 100 ms on, 300 ms off, then 500 ms on,
                // once, because -1 means no repeat.
                if (VERSION.SDK_INT >= VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createWaveform(
                            longArrayOf(100, 300, 500),
                            intArrayOf(VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE),
                            -1
                        )
                    )
                } else {
                    // Versions before Android 8 get a single 100 ms pulse.
                    vibrator.vibrate(100)
                }
            }

            val wakeupBellMediaPlayer = MediaPlayer().apply {
                setDataSource(context, wakeUpBellUri)
                // prepare() loads synchronously, so both players are ready before start(). A
                // failure here throws into the catch below before any sound starts or any
                // notification is posted.
                prepare()
                setVolume(volume, volume)
                setOnCompletionListener { it.release() }
            }

            val mindfulnessBellMediaPlayer = MediaPlayer().apply {
                setDataSource(context, mainBellUri)
                prepare()
                setVolume(volume, volume)
                setOnCompletionListener { it.release() }
            }
            // The main bell plays right after the wake-up bell ends. Each player is released
            // when it completes.
            wakeupBellMediaPlayer.setNextMediaPlayer(mindfulnessBellMediaPlayer)

            // Start sound
            wakeupBellMediaPlayer.start()

            // The notification is posted after playback has started.
            if (bellConfig.getBoolean("showNotification")) {
                showBellNotification(bellConfig, context)
            }
        } catch (e: Exception) {
            // Failures are only logged and are not recorded as skips.
            Log.e(TAG, "Failed to invite bell", e)
        }
    }

    /**
     * Opens a system screen where the user can grant the required notification permissions.
     */
    fun openNotificationsPermissionScreen() {
        val intent = Intent()

        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            // Before Android 8, the action and the extras are given as literal strings, because
            // the matching Settings constants only exist from Android 8.
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }

        // Starting an activity from a context that is not an activity, such as the application
        // context the module passes in, needs a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        context.startActivity(intent)
    }

    /**
     * Opens a system screen where the user can grant the exact alarm scheduling permission.
     */
    fun openScheduleAlarmsPermissionScreen() {
        val intent = Intent().apply {
            action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
            // The package URI points the settings screen at this app.
            data = Uri.parse("package:${context.packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Any previous config, and with it the skip history, is wiped before the new one is stored. If
     * JSON conversion fails, the promise is rejected and no alarms are set. Alarms are set only
     * after a successful save, because scheduleExactBellAlarms reads the stored config.
     */
    fun scheduleBells(config: Bundle, promise: Promise?) {
        try {
            clearScheduledBellsConfig()
            saveScheduledBellsConfig(config)
        } catch (e: JSONException) {
            if (promise != null) {
                promise.reject(
                    "mindfulness_bell/schedule_bell_error",
                    "Failed to store bell config",
                    e
                )
            } else {
                Log.e(TAG, "Failed to store bell config")
            }
            return
        }
        setSchedularAlarm(config)
        scheduleExactBellAlarms(config)
        promise?.resolve(null)
    }

    /**
     * For repeating schedules, the rolled-forward dates are saved back as fireDates, so
     * inviteScheduledBell finds each bell's adjusted fireDate in the stored list. For example, an
     * entry for 08:30 yesterday is replaced by tomorrow's 08:30 epoch. The dates are saved even
     * when no alarm could be set for lack of permission.
     */
    fun scheduleExactBellAlarms(config: Bundle?) {
        val bells = getScheduledBells()
        bells.forEach {
            // Without the exact-alarm permission on Android 12 and later, the settings screen
            // opens once, for the first bell, and no alarm is set.
            if (VERSION.SDK_INT >= VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                if (it === bells.first()) openScheduleAlarmsPermissionScreen()
            } else {
                // setExactAndAllowWhileIdle also fires during Doze; setting an alarm again with a
                // matching pending intent replaces the earlier one.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    it.fireDate,
                    it.pendingIntent
                )
            }
        }

        val scheduledBellsConfig = config ?: getScheduledBellsConfig()
        if (scheduledBellsConfig != null && scheduledBellsConfig.getBoolean("repeats")) {
            val fireDates = ArrayList(bells.map { bell -> bell.fireDate.toString() })
            scheduledBellsConfig.putStringArrayList("fireDates", fireDates)
            saveScheduledBellsConfig(scheduledBellsConfig)
        }
    }

    /**
     * Only repeating schedules get this alarm. It first fires after four hours and then roughly
     * every four hours, with the exact timing left to the system. Setting it again with the same
     * pending intent replaces the previous alarm instead of adding a second one.
     */
    fun setSchedularAlarm(config: Bundle?) {
        val scheduledBellsConfig = config ?: getScheduledBellsConfig()
        if (scheduledBellsConfig == null || !scheduledBellsConfig.getBoolean("repeats")) {
            return
        }

        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + TimeUnit.HOURS.toMillis(4),
            TimeUnit.HOURS.toMillis(4),
            getSchedularAlarmPendingIntent()
        )
        Log.i(TAG, "Successfully set repeating inexact alarm to schedule repeating bells everyday")
    }
}
