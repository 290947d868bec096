/*
 * Checks that the manifest's VpnService goes to the foreground with its notification on START_VPN
 * and stops itself on STOP_VPN. It also defines the manifest lookup that the accessibility test
 * uses.
 */
package com.calroria.app

import android.app.Service
import android.content.Intent
import android.net.VpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's service that the manifest registers for [action], as Android finds it. */
@Suppress("UNCHECKED_CAST")
fun <T : Service> serviceFromManifest(action: String): Class<T> {
    val app = RuntimeEnvironment.getApplication()
    // The query is limited to this package, so only the app's own service for the action counts;
    // single() throws unless exactly one matches.
    val found = app.packageManager.queryIntentServices(Intent(action).setPackage(app.packageName), 0)
    return Class.forName(found.single().serviceInfo.name) as Class<T>
}

@RunWith(RobolectricTestRunner::class)
class ShieldVpnServiceTest {

    @Test
    fun startGoesForegroundAndStopEndsTheService() {
        // The class comes from the manifest lookup, so the test also fails if no service is
        // registered for VpnService.SERVICE_INTERFACE.
        val controller = Robolectric.buildService(serviceFromManifest<VpnService>(VpnService.SERVICE_INTERFACE),
            Intent("com.calroria.app.START_VPN")).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertFalse(service.isForegroundStopped)
        // "android.text" is the Notification.EXTRA_TEXT key, which setContentText fills.
        assertEquals("Protection is on.",
            service.lastForegroundNotification.extras.getCharSequence("android.text").toString())

        // withIntent reuses the same service instance, so the stop acts on whatever state the
        // start left.
        controller.withIntent(Intent("com.calroria.app.STOP_VPN")).startCommand(0, 2)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
    }
}
