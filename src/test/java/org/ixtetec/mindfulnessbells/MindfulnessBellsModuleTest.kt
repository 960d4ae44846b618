/*
 * Calls the bell module's JavaScript-facing methods directly on a Robolectric application and
 * checks their effects on the AlarmManager and NotificationManager shadows and on the stored
 * config. Scheduling is expected to set one exact alarm per date plus a repeating scheduler alarm
 * every 4 hours. getScheduledBells reads the config back, with past repeating dates moved forward,
 * and cancelScheduledBells clears alarms and config together. The exact-alarm grant is set in each
 * test that depends on it.
 */
package org.ixtetec.mindfulnessbells

import android.app.AlarmManager
import android.app.NotificationManager
import android.provider.Settings
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.ixtetec.RecordingPromise
import org.ixtetec.jsMap
import org.ixtetec.nativeModule
import org.ixtetec.resolved
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class MindfulnessBellsModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val module = nativeModule<MindfulnessBellsModule>(MindfulnessBellsPackage())
  private val alarms = shadowOf(application.getSystemService(AlarmManager::class.java))
  /**
   * Dropping the milliseconds lets dates match the alarms' trigger times exactly.
   */
  private val now = System.currentTimeMillis() / 1000 * 1000
  private val minute = TimeUnit.MINUTES.toMillis(1)

  /**
   * Gives only dates, repeats and the two bell names; no volume or notification fields are needed
   * for scheduling or reading back.
   */
  private fun schedule(vararg fireDates: Long, repeats: Boolean) = resolved {
    module.scheduleBells(jsMap("fireDates" to fireDates.map { it.toString() }, "repeats" to repeats,
      "wakeupBell" to "wakeup_bell.ogg", "mainBell" to "main_bell.ogg"), it)
  }

  /**
   * Turns each returned bell into a plain map, with numbers as doubles.
   */
  private fun scheduledBells() =
    (resolved { module.getScheduledBells(it) } as ReadableArray).toArrayList().map { (it as ReadableMap).toHashMap() }

  @Test
  fun scheduleBellsSetsAnExactAlarmPerDateAndTheSchedulerAlarm() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    schedule(now + 10 * minute, now + 20 * minute, repeats = true)

    // Exact alarms are told apart by a zero interval and the scheduler alarm by its 4-hour
    // interval. The trigger times are sorted because their order is not part of what is checked.
    val exact = alarms.scheduledAlarms.filter { it.intervalMs == 0L }
    assertEquals(listOf(now + 10 * minute, now + 20 * minute), exact.map { it.triggerAtMs }.sorted())
    // Every exact alarm must wake the device and be allowed while idle.
    assertTrue(exact.all { it.type == AlarmManager.RTC_WAKEUP && it.isAllowWhileIdle })
    assertEquals(1, alarms.scheduledAlarms.count { it.intervalMs == TimeUnit.HOURS.toMillis(4) })
  }

  @Test
  fun getScheduledBellsMovesAPastRepeatingDateToItsNextTimeOfDay() {
    // Lies 71 hours back. With no clock change in between, the next same time of day is about one
    // hour ahead, inside the one-day window checked below.
    val past = now - TimeUnit.DAYS.toMillis(3) + TimeUnit.HOURS.toMillis(1)
    schedule(past, now + 10 * minute, repeats = true)

    val bells = scheduledBells()
    val moved = (bells[0]["fireDate"] as Double).toLong()
    // The id is rebuilt from the moved date, not from the date first scheduled.
    assertEquals("MindfulnessBell_$moved", bells[0]["id"])
    assertTrue(moved > now && moved <= now + TimeUnit.DAYS.toMillis(1))
    // Compares the clock time in the default time zone. Only the day may differ.
    val (original, next) = listOf(past, moved).map { Calendar.getInstance().apply { timeInMillis = it } }
    for (field in listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)) {
      assertEquals(original.get(field), next.get(field))
    }
    // A future date comes back unchanged, along with config fields such as mainBell.
    assertEquals((now + 10 * minute).toDouble(), bells[1]["fireDate"])
    assertEquals("main_bell.ogg", bells[1]["mainBell"])
  }

  @Test
  fun cancelScheduledBellsLeavesNoAlarmAndNoBell() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    schedule(now + 10 * minute, now + 20 * minute, repeats = true)
    resolved { module.cancelScheduledBells(it) }

    // Cancelling must remove the scheduler alarm as well as every exact alarm.
    assertTrue(alarms.scheduledAlarms.isEmpty())
    assertTrue(scheduledBells().isEmpty())
  }

  @Test
  fun createsAndDeletesChannelsAndRejectsAMissingIdOrName() {
    val notificationManager = application.getSystemService(NotificationManager::class.java)!!
    resolved { module.createChannel(jsMap("id" to "bells", "name" to "Bells"), it) }
    assertNotNull(notificationManager.getNotificationChannel("bells"))
    resolved { module.deleteChannel("bells", it) }
    assertNull(notificationManager.getNotificationChannel("bells"))

    // Each config lacks one of id and name. Both must reject with the same code; the message is
    // not checked.
    for (config in listOf(jsMap("name" to "Bells"), jsMap("id" to "bells"))) {
      val promise = RecordingPromise()
      module.createChannel(config, promise)
      assertEquals("mindfulness_bell/create_channel", promise.code)
    }
  }

  @Test
  fun exactAlarmPermissionIsReportedAndRequestedAndSchedulingWithoutItOpensItsScreen() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals(true, resolved { module.canScheduleExactAlarms(it) })
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertEquals(false, resolved { module.canScheduleExactAlarms(it) })

    // Opens the system screen for this package without waiting for the user, and still resolves.
    resolved { module.requestScheduleExactAlarmsPermission(it) }
    val request = shadowOf(application).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, request.action)
    assertEquals("package:org.ixtetec", request.dataString)

    // Without the grant, scheduling still resolves but sets no alarm at all, not even the
    // scheduler alarm, and opens the same permission screen.
    schedule(now + 10 * minute, repeats = false)
    assertTrue(alarms.scheduledAlarms.isEmpty())
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(application).nextStartedActivity.action)
  }

  @Test
  fun requestNotificationsPermissionOpensTheAppsNotificationSettings() {
    // Opens the app's notification settings, naming the package in an extra rather than in a
    // package: URI.
    resolved { module.requestNotificationsPermission(it) }
    val request = shadowOf(application).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, request.action)
    assertEquals("org.ixtetec", request.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }
}
