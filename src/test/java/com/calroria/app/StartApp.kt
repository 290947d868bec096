/*
 * Launches the activity that the manifest marks for the launcher and prints its title and short
 * class name. It then prints each visible view that has an id, with that view's text. It runs as a
 * JUnit test under Robolectric but asserts nothing.
 */
package com.calroria.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as the launcher does and prints what the screen shows. Not a test. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // This is null when the manifest has no launcher activity, and the !! then throws.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("${activity.title}: ${launch.component!!.shortClassName}")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // A hidden view skips its whole subtree.
        if (!view.isShown) return
        if (view.id != View.NO_ID && view.id > 0) {
            val name = view.resources.getResourceEntryName(view.id)
            // Empty text prints the hint in parentheses, or "()" when there is no hint; a view
            // that is not a TextView prints no text.
            val text = (view as? TextView)?.let { if (it.text.isEmpty()) "(${it.hint ?: ""})" else it.text }
            println("  $name ${view.javaClass.simpleName} ${text ?: ""}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
