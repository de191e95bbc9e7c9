/*
 * Covers both branches of MainActivity.onCreate. With overlay permission, LayerService starts, and
 * an HACKTIMER_SERVICE_END broadcast later stops it and finishes the activity. Without permission,
 * no service starts and the settings screen for this package opens. ShadowSettings sets the
 * permission state before the activity is built, because onCreate reads it only once.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchStartsOverlayAndEndBroadcastStopsItAndFinishes() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LayerService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        // Delivery is queued on the main looper, so the looper is idled before checking what the
        // receiver did.
        activity.sendBroadcast(Intent("HACKTIMER_SERVICE_END").setPackage(activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LayerService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutOverlayPermissionItAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Null means no service start was recorded.
        assertNull(shadowOf(activity).nextStartedService)
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals(Uri.parse("package:" + activity.packageName), asked.data)
    }
}
