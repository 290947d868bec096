/*
 * Runs ShieldAccessibilityService under Robolectric against hand-built node trees and checks which
 * global actions it performs after a window-state event. A custom shadow adds view-id and text
 * search to AccessibilityNodeInfo, so the service's lookups see the built trees. Each case uses a
 * freshly connected service: it sets the active-window root, sends one event, advances the main
 * looper so delayed and polled checks run, then reads the actions performed so far.
 */
package com.calroria.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.content.Context
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import java.time.Duration

/** Stands in for Android's node search, which Robolectric's shadow leaves out. */
@Implements(AccessibilityNodeInfo::class)
class SearchableNodeShadow : ShadowAccessibilityNodeInfo() {
    /**
     * The real node this shadow is attached to; every search starts here.
     */
    @RealObject
    private lateinit var node: AccessibilityNodeInfo

    @Implementation
    protected fun findAccessibilityNodeInfosByViewId(id: String) = find { it.viewIdResourceName == id }

    /**
     * Case-insensitive substring match; a node with null text never matches.
     */
    @Implementation
    protected fun findAccessibilityNodeInfosByText(text: String) =
        find { it.text?.contains(text, ignoreCase = true) == true }

    /**
     * Depth-first from the node itself, so the root can be a hit and hits come back in pre-order.
     */
    private fun find(match: (AccessibilityNodeInfo) -> Boolean): List<AccessibilityNodeInfo> {
        val found = mutableListOf<AccessibilityNodeInfo>()
        fun walk(n: AccessibilityNodeInfo) {
            if (match(n)) found += n
            for (i in 0 until n.childCount) walk(n.getChild(i))
        }
        walk(node)
        return found
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SearchableNodeShadow::class])
class ShieldAccessibilityServiceTest {

    private fun connected(): ShieldAccessibilityService {
        val service = Robolectric.buildService(
            serviceFromManifest<ShieldAccessibilityService>(AccessibilityService.SERVICE_INTERFACE)).create().get()
        // onServiceConnected is protected, so it is called through reflection to run the service's
        // connect-time setup as the system would.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        return service
    }

    /**
     * Children are attached through the shadow, which is what childCount and getChild read back
     * during the search.
     */
    private fun node(pkg: String, id: String? = null, text: String? = null, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = pkg
            viewIdResourceName = id
            this.text = text
            children.forEach { shadowOf(this).addChild(it) }
        }

    /** Shows [root], sends a window event from its package, and returns the actions after [ms]. */
    private fun ShieldAccessibilityService.window(root: AccessibilityNodeInfo?, pkg: String = root!!.packageName.toString(),
                                                  className: String = "Activity", ms: Long = 300): List<Int> {
        shadowOf(this).setRootInActiveWindow(root)
        onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).also {
            it.packageName = pkg
            it.className = className
        })
        // Advancing the clock by ms runs anything the service posted with a delay up to that
        // point. The cases below rely on the default of 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The list holds every action since the service was created, so a test sees the whole
        // sequence, for example BACK then HOME.
        return shadowOf(this).globalActionsPerformed
    }

    @Test
    fun tiktokAndListedBrowsersAreSentHomeWhileProtectionIsOn() {
        // A null root still leads to HOME for these packages, so here the package name alone
        // decides.
        assertEquals(listOf(GLOBAL_ACTION_HOME), connected().window(null, "com.zhiliaoapp.musically"))
        assertEquals(listOf(GLOBAL_ACTION_HOME), connected().window(null, "org.mozilla.firefox"))

        // With the flag false, another TikTok package gets no action.
        RuntimeEnvironment.getApplication().getSharedPreferences("calroria", Context.MODE_PRIVATE)
            .edit().putBoolean("shield_active", false).apply()
        assertEquals(emptyList<Int>(), connected().window(null, "com.ss.android.ugc.trill"))
    }

    @Test
    fun youtubeShortsAreLeftByBackThenHomeAndPolledFor() {
        val yt = "com.google.android.youtube"
        val reel = node(yt, null, null, node(yt, "$yt:id/reel_watch_fragment_root"))
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), connected().window(reel))

        val shortsTab = node(yt, null, null, node(yt).apply { contentDescription = "Shorts"; isSelected = true })
        // The selected Shorts tab sits as the second child under pivot_bar.
        val pivot = node(yt, null, null, node(yt, "$yt:id/pivot_bar", null, node(yt), shortsTab))
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), connected().window(pivot))

        val service = connected()
        // A pivot bar with no selected Shorts tab leads to no action within 300 ms.
        assertEquals(emptyList<Int>(), service.window(node(yt, null, null, node(yt, "$yt:id/pivot_bar"))))
        // The polling loop finds Shorts opened without a new window event.
        shadowOf(service).setRootInActiveWindow(node(yt, null, null, node(yt, "$yt:id/reel_watch_fragment_root")))
        // On the same service, 500 ms later, the swapped-in reel root now causes BACK then HOME.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun chromeShowingShortsOrTiktokIsLeftButNotWhileTyping() {
        val chrome = "com.android.chrome"
        val bar = node(chrome, "$chrome:id/url_bar", "m.youtube.com/shorts/abc")
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), connected().window(node(chrome, null, null, bar)))

        // A focused URL bar counts as typing, so "tiktok.com" there causes no action.
        val typing = node(chrome, "$chrome:id/url_bar", "tiktok.com").apply { isFocused = true }
        assertEquals(emptyList<Int>(), connected().window(node(chrome, null, null, typing)))
    }

    @Test
    fun accessibilitySettingsListingTheAppAreLeft() {
        // The window class name marks this as accessibility settings, and the child text
        // "CalroRia" is what gets found there.
        val settings = node("com.android.settings", null, null, node("com.android.settings", null, "CalroRia"))
        assertEquals(listOf(GLOBAL_ACTION_HOME),
            connected().window(settings, className = "com.android.settings.accessibility.AccessibilitySettings"))
    }
}
