/*
 * Checks the two helper methods on a Robolectric application by changing the storage and
 * connectivity shadows between calls. getExternalFilesDir is expected to give a path only for
 * external storage that is both mounted and removable, and null otherwise. The low-data flag
 * follows the restrict-background setting only while the active network is not Wi-Fi.
 */
package org.ixtetec.pvhelperfunctions

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import com.facebook.react.bridge.ReadableMap
import org.ixtetec.nativeModule
import org.ixtetec.resolved
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class PVHelperFunctionsModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val module = nativeModule<PVHelperFunctionsModule>(PVHelperFunctionsPackage())

  @Test
  fun getExternalFilesDirFindsOnlyAMountedRemovableCard() {
    // By default the application's external dir is not marked removable and mounted, so the result
    // is null.
    assertNull(resolved { module.getExternalFilesDir(it) })

    // The first of the app's external files dirs, once marked mounted and removable, is reported
    // by its absolute path.
    val dir = application.getExternalFilesDirs(null).first()
    ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED)
    ShadowEnvironment.setExternalStorageRemovable(dir, true)
    assertEquals(dir.absolutePath, resolved { module.getExternalFilesDir(it) })
  }

  @Test
  fun lowDataModeFollowsRestrictedBackgroundDataOnMeteredNetworks() {
    fun enabled() = (resolved { module.getLowDataModeStatus(it) } as ReadableMap).toHashMap()["enabled"]
    val connectivityManager = shadowOf(application.getSystemService(ConnectivityManager::class.java))
    assertEquals(false, enabled())

    // With background data restricted on the default network, the flag turns true.
    connectivityManager.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
    assertEquals(true, enabled())

    // With the restriction still on, an active connected Wi-Fi network turns the flag back to
    // false.
    connectivityManager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
      NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    assertEquals(false, enabled())
  }
}
