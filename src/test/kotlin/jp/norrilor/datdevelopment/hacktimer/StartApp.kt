/*
 * A harness that asserts nothing. It launches MainActivity with the launcher intent and overlay
 * permission granted, starts the LayerService that MainActivity recorded, and prints each window's
 * view tree except the activity's own. Each printed line gives the class, the id's entry name or
 * "-", quoted text for TextViews with newlines escaped, and the visibility. Children are indented
 * two more spaces per level.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Starts the app as the launcher does, under Robolectric, and prints the timer overlay's views.
 * Run with `mvn -q test -Dtest=StartApp` (surefire's default patterns skip it).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowSettings.setCanDrawOverlays(true)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("jp.norrilor.datdevelopment.hacktimer", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Reuses the intent MainActivity recorded, so the service starts with exactly what the
        // activity sent.
        val started = shadowOf(activity).nextStartedService
        println("MainActivity started " + started.component?.className)
        Robolectric.buildService(LayerService::class.java, started).create().startCommand(0, 1)
        val windowManager = activity.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val views = (shadowOf(windowManager) as ShadowWindowManagerImpl).views
        // The identity check skips the activity's own decor view, leaving only overlay windows.
        for (window in views) if (window !== activity.window.decorView) printView(window, "")
    }

    private fun printView(view: View, indent: String) {
        // Views without an id print "-", because getResourceEntryName needs a real id.
        val id = if (view.id == View.NO_ID) "-" else view.resources.getResourceEntryName(view.id)
        val text = if (view is TextView) " \"" + view.text.toString().replace("\n", "\\n") + "\"" else ""
        // GONE is the only other visibility value, so else covers it.
        val shown = when (view.visibility) { View.VISIBLE -> "visible"; View.INVISIBLE -> "invisible"; else -> "gone" }
        println(indent + view.javaClass.simpleName + " " + id + text + " " + shown)
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }
}
