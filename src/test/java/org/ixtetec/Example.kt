/*
 * Builds both packages' modules on a Robolectric application and keys them by getName. It then
 * drives one fixed sequence of bell and helper calls, each with a fresh RecordingPromise. Nothing
 * is asserted: the printed lines are the only output.
 */
package org.ixtetec

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.ixtetec.mindfulnessbells.MindfulnessBellsModule
import org.ixtetec.mindfulnessbells.MindfulnessBellsPackage
import org.ixtetec.pvhelperfunctions.PVHelperFunctionsModule
import org.ixtetec.pvhelperfunctions.PVHelperFunctionsPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Plays React Native's part: loads the app's packages, looks each module up by name and calls its
 * methods as the app's JavaScript does, printing what each promise gets.
 * Run with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

  /**
   * A promise is never reused, so a late second settlement from one method can't change what
   * another call prints. Only the first settlement is shown.
   */
  private fun call(method: String, invoke: (Promise) -> Unit) {
    val promise = RecordingPromise()
    invoke(promise)
    println("$method: $promise")
  }

  @Test
  fun run() {
    val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
    // If two modules report the same name, associateBy keeps the last one.
    val modules: Map<String, NativeModule> = listOf(MindfulnessBellsPackage(), PVHelperFunctionsPackage())
      .flatMap { it.createNativeModules(reactContext) }
      .associateBy { it.getName() }
    // The cast fails if no module reports this name.
    val bells = modules["MindfulnessBells"] as MindfulnessBellsModule
    val helpers = modules["PVHelperFunctions"] as PVHelperFunctionsModule
    // The device grants the exact-alarm permission.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)

    // Drops the milliseconds, so 12345 becomes 12000.
    val now = System.currentTimeMillis() / 1000 * 1000
    call("createChannel") { bells.createChannel(jsMap("id" to "bells", "name" to "Mindfulness bells"), it) }
    call("canScheduleExactAlarms") { bells.canScheduleExactAlarms(it) }
    // The fire dates are epoch milliseconds passed as strings, 5 and 15 minutes ahead. The
    // notification channel id matches the channel created above.
    call("scheduleBells") {
      bells.scheduleBells(jsMap("fireDates" to listOf("${now + 300_000}", "${now + 900_000}"), "repeats" to true,
        "wakeupBell" to "wakeup_bell.ogg", "mainBell" to "main_bell.ogg", "volume" to 0.8,
        "vibrateOnSilent" to true, "showNotification" to true, "notificationChannelId" to "bells",
        "notificationBody" to "Breathe in, breathe out"), it)
    }
    call("getScheduledBells") { bells.getScheduledBells(it) }
    call("getBellSkips") { bells.getBellSkips(it) }
    call("cancelScheduledBells") { bells.cancelScheduledBells(it) }
    // Called again after cancelling, so the output shows whether the list emptied.
    call("getScheduledBells") { bells.getScheduledBells(it) }
    call("deleteChannel") { bells.deleteChannel("bells", it) }
    call("getExternalFilesDir") { helpers.getExternalFilesDir(it) }
    call("getLowDataModeStatus") { helpers.getLowDataModeStatus(it) }
  }
}
