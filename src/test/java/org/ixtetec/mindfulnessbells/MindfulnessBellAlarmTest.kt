/*
 * Drives bells end to end. Each test schedules through the module, fires the chosen alarm from the
 * AlarmManager shadow with fireAndWait, and then inspects the media players, notifications, stored
 * bells and skips. setUp grants exact alarms, registers both bell sounds so the shadow players can
 * load them, records every player created and creates the "bells" channel that schedule posts to.
 * JUnit builds a new instance per test, so the fields, including now, are fresh each time.
 */
package org.ixtetec.mindfulnessbells

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import com.facebook.react.bridge.ReadableArray
import java.util.concurrent.TimeUnit
import org.ixtetec.MainActivity
import org.ixtetec.R
import org.ixtetec.fireAndWait
import org.ixtetec.jsMap
import org.ixtetec.nativeModule
import org.ixtetec.resolved
import org.ixtetec.util.PVUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** What Android starts: each bell's alarm and the scheduler alarm reaching their receivers. */
@RunWith(RobolectricTestRunner::class)
class MindfulnessBellAlarmTest {
  private val application = RuntimeEnvironment.getApplication()
  private val module = nativeModule<MindfulnessBellsModule>(MindfulnessBellsPackage())
  private val alarms = shadowOf(application.getSystemService(AlarmManager::class.java))
  private val audioManager = application.getSystemService(AudioManager::class.java)!!
  private val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
  /**
   * Dates built from now are matched exactly against alarm trigger times and against the skips
   * returned.
   */
  private val now = System.currentTimeMillis() / 1000 * 1000
  private val minute = TimeUnit.MINUTES.toMillis(1)
  /**
   * Filled by the create listener, which may run on the receiver's background work. That is why
   * adding is synchronized.
   */
  private val players = mutableListOf<ShadowMediaPlayer>()
  /**
   * Ordered wake-up then main, which is the order the first test expects the players' sources in.
   */
  private val bellUris = listOf(R.raw.wakeup_bell, R.raw.main_bell).map { Uri.parse("android.resource://org.ixtetec/$it") }

  @Before
  fun setUp() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    bellUris.forEach {
      // Declares a 1000 ms duration and no preparation delay for each resource URI. Without this
      // the shadow player has no media for the source.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, it), ShadowMediaPlayer.MediaInfo(1000, 0))
    }
    ShadowMediaPlayer.setCreateListener { _, player -> synchronized(players) { players.add(player) } }
    resolved { module.createChannel(jsMap("id" to "bells", "name" to "Bells"), it) }
  }

  /**
   * mainBell has no extension and wakeupBell has one; the first test shows both resolve to their
   * raw resources. The 0.5 volume is what the players' leftVolume is checked against.
   */
  private fun schedule(vararg fireDates: Long, repeats: Boolean = false, vibrateOnSilent: Boolean = false) = resolved {
    module.scheduleBells(jsMap("fireDates" to fireDates.map { it.toString() }, "repeats" to repeats,
      "wakeupBell" to "wakeup_bell.ogg", "mainBell" to "main_bell", "volume" to 0.5,
      "vibrateOnSilent" to vibrateOnSilent, "showNotification" to true,
      "notificationChannelId" to "bells", "notificationBody" to "Breathe and smile"), it)
  }

  /**
   * single fails unless exactly one pending alarm triggers at that date.
   */
  private fun fireBellAt(fireDate: Long) = fireAndWait(alarms.scheduledAlarms.single { it.triggerAtMs == fireDate })

  /**
   * Counts the bells still in the stored config.
   */
  private fun scheduledBellCount() = (resolved { module.getScheduledBells(it) } as ReadableArray).toArrayList().size

  /**
   * The skipped fire dates come back as doubles, the way numbers reach JavaScript.
   */
  private fun skips() = (resolved { module.getBellSkips(it) } as ReadableArray).toArrayList()

  @Test
  fun aFiredBellRingsWakeUpThenMainBellAndPostsItsNotification() {
    schedule(now + minute)
    fireBellAt(now + minute)

    assertEquals(bellUris, players.map { it.sourceUri })
    // Only the wake-up player is required to be started; the main bell only has to be prepared.
    assertEquals(ShadowMediaPlayer.State.STARTED, players[0].state)
    assertTrue(players.all { it.isPrepared && it.leftVolume == 0.5f })
    val notification = notifications.allNotifications.single()
    assertEquals(R.drawable.ic_stat_ic_notification, notification.smallIcon.resId)
    assertEquals("Breathe and smile", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("the last one-time bell clears the config", 0, scheduledBellCount())
  }

  @Test
  fun theNotificationOpensMainActivityWithTheBellDeepLink() {
    schedule(now + minute)
    fireBellAt(now + minute)
    notifications.allNotifications.single().contentIntent.send()

    val started = shadowOf(application).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    assertEquals("plumvillage://extras/bell", started.dataString)
  }

  @Test
  fun aLateOneTimeBellIsRemovedAndRecordedAsSkipped() {
    // One bell is five minutes late and one is ahead. Firing the late one must play nothing,
    // record its date and leave the other bell.
    schedule(now - 5 * minute, now + 10 * minute)
    fireBellAt(now - 5 * minute)

    assertTrue(players.isEmpty())
    assertEquals(listOf((now - 5 * minute).toDouble()), skips())
    assertEquals(1, scheduledBellCount())
  }

  @Test
  fun theSchedulerAlarmSetsARepeatingBellAgainAfterItRang() {
    schedule(now + minute, repeats = true)
    fireBellAt(now + minute)
    // Once the repeating bell has rung, no exact alarm (interval 0) is left. Only the 4-hour
    // scheduler alarm remains.
    assertTrue(alarms.scheduledAlarms.none { it.intervalMs == 0L })

    fireAndWait(alarms.scheduledAlarms.single { it.intervalMs == TimeUnit.HOURS.toMillis(4) })
    // The date is still ahead of the real clock, so the scheduler sets the alarm again at the same
    // time, not a day later.
    assertEquals(listOf(now + minute), alarms.scheduledAlarms.filter { it.intervalMs == 0L }.map { it.triggerAtMs })
  }

  @Test
  fun noBellRingsWhileMediaPlaysOrForADateNoLongerScheduled() {
    schedule(now + minute, now + 2 * minute)
    // With music playing, the fired bell neither rings nor leaves the config, so both bells are
    // still counted.
    shadowOf(audioManager).setIsMusicActive(true)
    fireBellAt(now + minute)
    assertEquals(2, scheduledBellCount())

    shadowOf(audioManager).setIsMusicActive(false)
    // Replaces the config with only the first date. The alarm for now + 2 minutes is still
    // pending, since fireBellAt finds it. Firing it then must do nothing: no sound, no
    // notification and no skip.
    schedule(now + minute)
    fireBellAt(now + 2 * minute)
    assertEquals(1, scheduledBellCount())
    assertTrue(players.isEmpty() && notifications.allNotifications.isEmpty() && skips().isEmpty())
  }

  @Test
  fun aBellVibratesOnSilentWhenAsked() {
    // A music stream at volume 0 is what puts the bell on the vibrate path here.
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
    schedule(now + minute, vibrateOnSilent = true)
    fireBellAt(now + minute)
    assertTrue(shadowOf(application.getSystemService(Vibrator::class.java)).isVibrating)
  }

  @Test
  fun atMostTheHundredNewestSkipsAreKept() {
    // 101 past dates, 2, 4, … 202 minutes back, each in the config and each recorded as skipped.
    val lateDates = (1..101L).map { now - it * minute * 2 }
    schedule(*lateDates.toLongArray(), now + minute)
    val manager = MindfulnessBellManager(application)
    // Calls the receiver's entry point directly with a Bundle that holds only fireDate, so no
    // alarm is involved.
    lateDates.forEach { manager.inviteScheduledBell(Bundle().apply { putLong("fireDate", it) }) }

    // Skips are kept in recording order. The 101 records drop the first one, now − 2 minutes, and
    // keep the other 100.
    assertEquals(lateDates.drop(1).map { it.toDouble() }, skips())
  }

  @Test
  fun volumeAndBellResourcesAreReadLikeTheAppStoresThem() {
    // A missing volume reads as full volume, and int, string and double volumes all read as the
    // same float.
    assertEquals(1f, PVUtils.getVolume(Bundle()))
    assertEquals(0f, PVUtils.getVolume(Bundle().apply { putInt("volume", 0) }))
    assertEquals(0.25f, PVUtils.getVolume(Bundle().apply { putString("volume", "0.25") }))
    assertEquals(0.5f, PVUtils.getVolume(Bundle().apply { putDouble("volume", 0.5) }))
    // The extension is ignored, so "main_bell.mp3" still finds the raw main_bell, while an unknown
    // name gives 0.
    assertEquals(R.raw.main_bell, PVUtils.getResourceId("main_bell.mp3", application))
    assertEquals(0, PVUtils.getResourceId("no_such_bell.ogg", application))
  }
}
