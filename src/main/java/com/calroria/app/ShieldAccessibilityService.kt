/*
 * Watches window and content events from other apps and, while the "shield_active" preference is
 * true or unreadable, moves listed short-video apps and browsers out of view. Each event is routed
 * by package. Listed packages get a force-stop and a Home press. The YouTube package starts a
 * repeating check for the Shorts player or a selected Shorts tab. The mapped browser has its
 * address bar read for shorts or TikTok addresses. The accessibility settings page is left when it
 * shows the app's entries. All block actions share lastBlockTime, and the polling fields are
 * shared between the event callback and handler runnables on the main looper.
 */
package com.calroria.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class ShieldAccessibilityService : AccessibilityService() {

    /**
     * Shared by blockAppImmediately, blockBrowser, killYouTubeShorts and goHome; e.g. a block at
     * t=1000 ms makes any of them return without acting until t=1500 ms.
     */
    private var lastBlockTime = 0L
    /**
     * Throttles only URL-bar checks, separate from lastBlockTime, so bursts of browser content
     * events cost at most one tree search per 500 ms.
     */
    private var lastBrowserCheckTime = 0L
    private val cooldownMs = 500L

    /**
     * Union of the companion's package set with browsers that are closed outright rather than
     * inspected; any event from one of these triggers blockAppImmediately.
     */
    private val blockedApps = TIKTOK_PACKAGES + setOf(
        // Browsers - kill instantly
        "com.brave.browser", "org.mozilla.firefox", "org.mozilla.firefox_beta",
        "com.duckduckgo.mobile.android", "com.sec.android.app.sbrowser",
        "com.opera.browser", "com.opera.mini.native", "com.microsoft.emmx",
        "com.kiwibrowser.browser", "com.ecosia.android", "com.UCMobile.intl",
        "com.android.browser"
    )

    private val youtubePackage = "com.google.android.youtube"

    // URL-bar view ids of browsers checked by their address text instead of being killed
    private val browserUrlBarIds = mapOf(
        "com.android.chrome" to "com.android.chrome:id/url_bar"
    )

    /**
     * Set only on window-state events, so content events from another package do not change it;
     * the polling loop ends once it differs from youtubePackage.
     */
    private var currentPkg = ""

    // YouTube active polling loop
    private var youtubePollingRunnable: Runnable? = null
    /**
     * True while a polling runnable is scheduled; content events start a loop only when this is
     * false, so a stream of scroll events does not keep pushing the first tick back.
     */
    private var isCheckingYouTube = false
    /**
     * Set when a check finds Shorts; killYouTubeShorts reads it to decide whether to send a media
     * stop key.
     */
    private var shortsWereActive = false
    private var handler: Handler? = null

    companion object {
        // TikTok; ShieldVpnService also cuts these off the network
        val TIKTOK_PACKAGES = setOf(
            "com.zhiliaoapp.musically", "com.zhiliaoapp.musically.go",
            "com.ss.android.ugc.trill", "com.ss.android.ugc.trill.go"
        )
        private const val BROWSER_CHECK_INTERVAL_MS = 500L
        private const val YOUTUBE_POLL_MS = 500L
    }

    /**
     * The view-id flag lets findAccessibilityNodeInfosByViewId match ids, and the 100 ms timeout
     * batches events of one type. The handler exists only from here on; until then every
     * handler?.post call does nothing.
     */
    override fun onServiceConnected() {
        val info = AccessibilityServiceInfo().apply {
            eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            notificationTimeout = 100
            flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                    AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        }
        setServiceInfo(info)
        handler = Handler(Looper.getMainLooper())
    }

    /**
     * Events without a package are dropped before the preference is read. Each branch below
     * returns, so one event triggers at most one kind of action, and the blocked set is tested
     * first.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        val pkg = event.packageName?.toString() ?: return

        // Do nothing while protection is switched off
        if (!isProtectionActive()) return

        // Track current foreground package for YouTube polling decisions
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            currentPkg = pkg
            // Leaving YouTube cancels the loop at once instead of at its next tick.
            if (pkg != youtubePackage) {
                stopYouTubePolling()
            }
        }

        // 1. Instant block for known blocked apps (including browsers)
        if (pkg in blockedApps) {
            blockAppImmediately(pkg)
            return
        }

        // 2. YouTube: active short-form detection with continuous polling
        if (pkg == youtubePackage) {
            // A window change restarts the loop and checks immediately; a content change only
            // starts a loop when none is running, e.g. after killYouTubeShorts stopped it.
            if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                restartYouTubePolling()
                checkYouTubeNow()
            } else if (!isCheckingYouTube) {
                restartYouTubePolling()
            }
            return
        }

        // 3. Browsers checked by URL bar text
        if (pkg in browserUrlBarIds.keys) {
            // With the 500 ms interval, events at 0, 300 and 600 ms run checks at 0 and 600 only.
            val now = System.currentTimeMillis()
            if (now - lastBrowserCheckTime >= BROWSER_CHECK_INTERVAL_MS) {
                lastBrowserCheckTime = now
                checkBrowserUrl(pkg)
            }
            return
        }

        // 4. Accessibility settings: kick out if CalroRia is being viewed
        if (pkg == "com.android.settings" && event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Only window-state events reach here, so scrolling inside a settings page does not
            // repeat the search.
            handleSettings(event)
        }
    }

    // ─── YouTube polling loop ─────────────────────────
    private fun stopYouTubePolling() {
        // Clearing the flag first makes a runnable that is already executing exit at its own
        // check.
        isCheckingYouTube = false
        youtubePollingRunnable?.let { handler?.removeCallbacks(it) }
        youtubePollingRunnable = null
    }

    private fun restartYouTubePolling() {
        // Stopping first keeps at most one runnable queued; the first tick comes 500 ms after the
        // restart, and each tick re-posts itself only after its guard passes.
        stopYouTubePolling()
        isCheckingYouTube = true
        val runnable = object : Runnable {
            override fun run() {
                // Stop once polling was cancelled, protection is off or YouTube is no longer in front
                if (!isCheckingYouTube || !isProtectionActive() || currentPkg != youtubePackage) {
                    stopYouTubePolling()
                    return
                }
                checkYouTubeNow()
                handler?.postDelayed(this, YOUTUBE_POLL_MS)
            }
        }
        youtubePollingRunnable = runnable
        handler?.postDelayed(runnable, YOUTUBE_POLL_MS)
    }

    /**
     * Within 500 ms of any earlier block it does nothing at all, not even stopping media.
     */
    private fun blockAppImmediately(pkg: String) {
        val now = System.currentTimeMillis()
        if (now - lastBlockTime < cooldownMs) return
        lastBlockTime = now
        
        stopMediaPlayback()

        // Force stop the target app at the system level
        try {
            // The command's exit status and output are not read.
            Runtime.getRuntime().exec(arrayOf("am", "force-stop", pkg))
        } catch (e: Exception) {
            // Ignored; the HOME action below still moves the app out of view
        }

        // Press Home back to the launcher
        handler?.postDelayed({
            // Home is posted 150 ms after the stop attempt rather than pressed inline.
            performGlobalAction(GLOBAL_ACTION_HOME)
        }, 150L)
    }

    /**
     * Only packages in browserUrlBarIds have an id here, and the active window must belong to pkg,
     * so events from a browser window that is not active do not block.
     */
    private fun checkBrowserUrl(pkg: String) {
        val urlBarId = browserUrlBarIds[pkg] ?: return

        val root = try {
            rootInActiveWindow
        } catch (e: Exception) {
            null
        } ?: return

        try {
            val rootPkg = root.packageName?.toString() ?: ""
            if (rootPkg != pkg) {
                root.recycle()
                return
            }

            val nodes = root.findAccessibilityNodeInfosByViewId(urlBarId)
            if (nodes.isNullOrEmpty()) {
                root.recycle()
                return
            }

            for (node in nodes) {
                try {
                    // A focused bar holds text being typed, not the loaded page; e.g. typing
                    // "tiktok.com" does not block until focus leaves the bar.
                    if (node.isFocused) {
                        continue
                    }

                    // Lowercasing makes "YouTube.com/Shorts" match too; missing text counts as
                    // empty and matches nothing.
                    val urlText = node.text?.toString()?.lowercase() ?: ""
                    if (urlText.contains("youtube.com/shorts") || urlText.contains("tiktok.com")) {
                        // The loop is left early here, so every node in the list and the root are
                        // released before blocking.
                        for (recycledNode in nodes) {
                            try { recycledNode.recycle() } catch (ignored: Exception) {}
                        }
                        root.recycle()
                        blockBrowser(pkg)
                        return
                    }
                } finally {
                    try {
                        node.recycle()
                    } catch (ignored: Exception) {
                    }
                }
            }

            root.recycle()
        } catch (e: Exception) {
            try {
                root.recycle()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Same cooldown as the other blocks; after the force-stop attempt it presses Back at 100 ms
     * and Home at 200 ms, so the page is left even if the browser keeps running.
     */
    private fun blockBrowser(pkg: String) {
        val now = System.currentTimeMillis()
        if (now - lastBlockTime < cooldownMs) return
        lastBlockTime = now

        stopMediaPlayback()

        // Force stop the browser at system level for instant block
        try {
            Runtime.getRuntime().exec(arrayOf("am", "force-stop", pkg))
        } catch (e: Exception) {
            // Ignored; Back/Home below still leave the page
        }

        handler?.postDelayed({
            performGlobalAction(GLOBAL_ACTION_BACK)
            handler?.postDelayed({
                performGlobalAction(GLOBAL_ACTION_HOME)
            }, 100L)
        }, 100L)
    }

    // ─── YouTube short-form detection ──────────────────
    private fun checkYouTubeNow() {
        // A poll tick can run after a window change to another app; this ends the loop in that
        // case.
        if (currentPkg != youtubePackage) {
            stopYouTubePolling()
            return
        }

        val root = try {
            rootInActiveWindow
        } catch (e: Exception) {
            null
        } ?: return

        try {
            val rootPkg = root.packageName?.toString() ?: ""
            // If another package owns the active window, nothing changes, not even
            // shortsWereActive; finally still recycles root.
            if (rootPkg != youtubePackage) return

            // Check 1: Direct reel player root view ID
            val reelPlayer = root.findAccessibilityNodeInfosByViewId(
                "$youtubePackage:id/reel_watch_fragment_root"
            )
            // The reel player id alone is enough to count as Shorts.
            if (!reelPlayer.isNullOrEmpty()) {
                for (n in reelPlayer) { try { n.recycle() } catch (_: Exception) {} }
                shortsWereActive = true
                killYouTubeShorts()
                return
            }

            // Check 2: Active bottom pivot bar Shorts tab (indicates user is on Shorts)
            val pivotBar = root.findAccessibilityNodeInfosByViewId(
                "$youtubePackage:id/pivot_bar"
            )
            if (!pivotBar.isNullOrEmpty()) {
                for (bar in pivotBar) {
                    // The Shorts tab counts only if its description matches and it is selected.
                    if (isShortsTabSelected(bar)) {
                        try { bar.recycle() } catch (_: Exception) {}
                        shortsWereActive = true
                        killYouTubeShorts()
                        return
                    }
                    try { bar.recycle() } catch (_: Exception) {}
                }
            }

            // Reached only when neither check matched.
            shortsWereActive = false
        } catch (e: Exception) {
            // Ignore
        } finally {
            try { root.recycle() } catch (_: Exception) {}
        }
    }

    /**
     * The cooldown comes first, so a hit within 500 ms of another block leaves polling running and
     * the next tick retries.
     */
    private fun killYouTubeShorts() {
        val now = System.currentTimeMillis()
        if (now - lastBlockTime < cooldownMs) return
        lastBlockTime = now
        
        // After this, polling resumes only when a new YouTube event calls restartYouTubePolling.
        stopYouTubePolling()

        // Stop playback if Shorts were active
        if (shortsWereActive) {
            // Both callers set shortsWereActive just before calling, so the stop key goes out on
            // every call past the cooldown.
            stopMediaPlayback()
        }
        shortsWereActive = false

        // GLOBAL_ACTION_BACK first, then HOME shortly after
        performGlobalAction(GLOBAL_ACTION_BACK)
        // Back is sent at once to leave the player; Home follows 150 ms later.
        handler?.postDelayed({
            performGlobalAction(GLOBAL_ACTION_HOME)
        }, 150L)
    }

    /**
     * Sends a down and up KEYCODE_MEDIA_STOP pair through AudioManager; failures are ignored.
     */
    private fun stopMediaPlayback() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)
            val keyUp = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP)
            audioManager.dispatchMediaKeyEvent(keyDown)
            audioManager.dispatchMediaKeyEvent(keyUp)
        } catch (_: Exception) {
        }
    }

    /**
     * Recursive scan for a node with contentDescription "Shorts" that is selected.
     */
    private fun isShortsTabSelected(node: AccessibilityNodeInfo): Boolean {
        // Depth-first: tests the node, then each child in order, stopping at the first match. The
        // description must equal "Shorts" ignoring case. The caller recycles the node passed in;
        // each child is recycled after its subtree is searched.
        return try {
            val desc = node.contentDescription?.toString() ?: ""
            if (desc.equals("Shorts", ignoreCase = true) && node.isSelected) return true

            for (i in 0 until node.childCount) {
                val child = try {
                    node.getChild(i)
                } catch (_: Exception) {
                    null
                }
                if (child != null) {
                    if (isShortsTabSelected(child)) {
                        try { child.recycle() } catch (_: Exception) {}
                        return true
                    }
                    try { child.recycle() } catch (_: Exception) {}
                }
            }
            false
        } catch (_: Exception) {
            false
        }
    }

    // ─── Settings protection ───────────────────────────
    private fun handleSettings(event: AccessibilityEvent) {
        // The root is taken before the class-name test, so finally recycles it on every path.
        val root = try {
            rootInActiveWindow
        } catch (e: Exception) {
            null
        } ?: return

        try {
            val className = event.className?.toString()?.lowercase() ?: ""
            // The event's class name, lowercased, must contain "accessibility"; other settings
            // pages are left alone.
            if (!className.contains("accessibility")) return

            // Either term found on screen is enough; the first hit sends the user Home.
            for (term in listOf("system block", "calroria")) {
                val nodes = root.findAccessibilityNodeInfosByText(term)
                if (!nodes.isNullOrEmpty()) {
                    for (n in nodes) { try { n.recycle() } catch (_: Exception) {} }
                    goHome()
                    return
                }
            }
        } catch (_: Exception) {
        } finally {
            try { root.recycle() } catch (_: Exception) {}
        }
    }

    /**
     * Shares the cooldown, so leaving settings is skipped within 500 ms of a block.
     */
    private fun goHome() {
        val now = System.currentTimeMillis()
        if (now - lastBlockTime < cooldownMs) return
        lastBlockTime = now
        performGlobalAction(GLOBAL_ACTION_HOME)
    }

    /**
     * Read on every event and every poll tick; a missing key or a read failure counts as active.
     */
    private fun isProtectionActive(): Boolean {
        return try {
            val prefs = getSharedPreferences("calroria", MODE_PRIVATE)
            prefs.getBoolean("shield_active", true)
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Cancels only the polling loop; Back and Home actions already posted still run.
     */
    override fun onInterrupt() {
        stopYouTubePolling()
    }
}
