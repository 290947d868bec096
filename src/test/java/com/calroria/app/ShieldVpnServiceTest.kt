package com.calroria.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShieldVpnServiceTest {

    @Test
    fun startGoesForegroundAndStopEndsTheService() {
        val controller = Robolectric.buildService(ShieldVpnService::class.java,
            Intent("com.calroria.app.START_VPN")).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertFalse(service.isForegroundStopped)
        assertEquals("Protection is on.",
            service.lastForegroundNotification.extras.getCharSequence("android.text").toString())

        controller.withIntent(Intent("com.calroria.app.STOP_VPN")).startCommand(0, 2)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
    }
}
