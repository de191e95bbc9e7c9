/*
 * Robolectric tests for the timer panel. Each test builds LayerService directly and reads or
 * clicks its views through small helpers. Time passes only when the main looper is idled for a
 * span, which runs the countdown's posted updates. The HACKTIMER_POLE preferences carry position
 * and display mode between service instances, and row state lives in the application's manager.
 * That is why several tests restart the service to check what it picks up.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The floating timer panel: LayerService with the buttons that LayerServiceClickListener wires. */
@RunWith(RobolectricTestRunner::class)
class TimerOverlayTest {
    private val manager = RuntimeEnvironment.getApplication() as GlyphDataManager
    /**
     * The preferences file the overlay reads; disp_y and disp_mode are checked here.
     */
    private val prefs = manager.getSharedPreferences("HACKTIMER_POLE", Context.MODE_PRIVATE)

    private fun startOverlay(): ServiceController<LayerService> =
        Robolectric.buildService(LayerService::class.java).create().startCommand(0, 1)

    /**
     * Advances the paused looper's clock by the span and runs every task due within it.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun LayerService.text(id: Int) = view.findViewById<Button>(id).text.toString()

    private fun LayerService.shown(id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    private fun LayerService.click(id: Int) = view.findViewById<View>(id).performClick()

    @Test
    fun timerCountsDownPausesResumesAndVibratesAtZero() {
        val overlay = startOverlay().get()
        // The first click starts the countdown, and idle(0) runs the first update. 100 ms later
        // 300.0 becomes 299.9, so the display counts in tenths of a second.
        overlay.click(R.id.btn_timer1)
        idle(0)
        assertEquals("300.0", overlay.text(R.id.btn_timer1))
        idle(100)
        assertEquals("299.9", overlay.text(R.id.btn_timer1))
        // The second click pauses: five seconds pass with no change. The third click resumes from
        // 299.9.
        overlay.click(R.id.btn_timer1)
        idle(5000)
        assertEquals("299.9", overlay.text(R.id.btn_timer1))
        overlay.click(R.id.btn_timer1)
        idle(100)
        assertEquals("299.8", overlay.text(R.id.btn_timer1))

        // Running past zero uses one of 4 hacks, vibrates for 1000 ms and resets the row's time to
        // 3000.
        idle(300_000)
        assertEquals("Hacks left\n3", overlay.text(R.id.btn_timer1))
        val vibrator = overlay.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertEquals(1000L, shadowOf(vibrator).milliseconds)
        assertEquals(3000, manager.getGlyphTimeRow(1))
    }

    @Test
    fun restartedOverlayResumesARunningRow() {
        val first = startOverlay()
        first.get().click(R.id.btn_timer1)
        idle(1000)
        val stoodAt = first.get().text(R.id.btn_timer1)
        // Destroying the service mid-count leaves the row running in the manager, which the next
        // overlay resumes.
        first.destroy()

        // showing the overlay takes a few milliseconds of the clock
        val overlay = startOverlay().get()
        val resumedAt = overlay.text(R.id.btn_timer1)
        assertEquals(stoodAt.toDouble(), resumedAt.toDouble(), 0.15)
        idle(100)
        // Compared as strings; both values have the form ddd.d, so text order matches number
        // order.
        assertTrue(overlay.text(R.id.btn_timer1) < resumedAt)
    }

    @Test
    fun startingTheRunningOverlayAgainKeepsOneOverlayAndTimer() {
        val windows = shadowOf(manager.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl
        val service = startOverlay()
        service.get().click(R.id.btn_timer1)
        idle(1000)
        // A second start on the same instance must replace its window, not add another.
        service.startCommand(0, 2)
        assertEquals(1, windows.views.size)
        service.destroy()
        // After destroy, a second passes with the stored time unchanged, so the countdown does not
        // go on without the overlay.
        val left = manager.getGlyphTimeRow(1)
        idle(1000)
        assertTrue(windows.views.isEmpty())
        assertEquals(left, manager.getGlyphTimeRow(1))
    }

    @Test
    fun longPressResetsTheTimerAndCountsAHack() {
        val overlay = startOverlay().get()
        overlay.click(R.id.btn_timer1)
        idle(1000)
        // A long press ends the hack early: one hack is counted, the time is reset to 3000 and the
        // timer stays stopped.
        overlay.view.findViewById<Button>(R.id.btn_timer1).performLongClick()
        assertEquals("Hacks left\n3", overlay.text(R.id.btn_timer1))
        assertEquals(3000, manager.getGlyphTimeRow(1))
        idle(1000)
        assertEquals("Hacks left\n3", overlay.text(R.id.btn_timer1))

        // once no hack is left, the next long press starts the count again
        repeat(4) { overlay.view.findViewById<Button>(R.id.btn_timer1).performLongClick() }
        // From 3 left, the presses give 2, 1 and 0, and the fourth starts over at 4.
        assertEquals("Hacks left\n4", overlay.text(R.id.btn_timer1))
    }

    @Test
    fun rowsAreAddedAndDeletedFromOneToThree() {
        val overlay = startOverlay().get()
        // Expanding the panel shows the add button; delete stays hidden while there is one row.
        overlay.click(R.id.imgBtnDirect)
        assertTrue(overlay.shown(R.id.imgBtnAdd) && !overlay.shown(R.id.imgBtnDelete))
        overlay.click(R.id.imgBtnAdd)
        assertTrue(overlay.shown(R.id.layout_timer2) && overlay.shown(R.id.imgBtnDelete))
        overlay.click(R.id.imgBtnAdd)
        // The third add at three rows is refused: the count stays 3 and the add button's text
        // becomes empty.
        overlay.click(R.id.imgBtnAdd)
        assertEquals(3, manager.getDispCount())
        assertTrue(overlay.shown(R.id.layout_timer3))
        assertEquals("", overlay.text(R.id.imgBtnAdd))

        overlay.click(R.id.imgBtnDelete)
        assertTrue(!overlay.shown(R.id.layout_timer3) && overlay.shown(R.id.layout_timer2))
        assertEquals("Add", overlay.text(R.id.imgBtnAdd))
        // A delete at one row is refused, so two deletes from two rows end at one.
        overlay.click(R.id.imgBtnDelete)
        overlay.click(R.id.imgBtnDelete)
        assertEquals(1, manager.getDispCount())
        assertTrue(!overlay.shown(R.id.layout_timer2) && !overlay.shown(R.id.imgBtnDelete))
    }

    @Test
    fun directionButtonExpandsAndCollapsesThePanel() {
        val overlay = startOverlay().get()
        // The side of the collapsed panel; the expanded panel is twice as wide.
        val side = overlay.mLayout.mGetWidthMainView()
        overlay.click(R.id.imgBtnDirect)
        assertEquals(side * 2, overlay.view.layoutParams.width)
        assertTrue(overlay.shown(R.id.imgViewMods1) && overlay.shown(R.id.layout_Menu))
        assertNotNull(overlay.view.findViewById<ImageView>(R.id.imgViewMods1).drawable)
        assertEquals("Move", overlay.text(R.id.imgBtnMove))
        assertEquals("End", overlay.text(R.id.imgBtnEnd))

        overlay.click(R.id.imgBtnDirect)
        assertEquals(side, overlay.view.layoutParams.width)
        assertTrue(!overlay.shown(R.id.imgViewMods1) && !overlay.shown(R.id.layout_Menu))
    }

    @Test
    fun dragAfterLongPressMovesTheOverlayAndSavesItsPlace() {
        val overlay = startOverlay().get()
        val half = overlay.mLayout.mGetWidthMainView() / 2
        val move = overlay.view.findViewById<Button>(R.id.imgBtnMove)
        overlay.click(R.id.imgBtnDirect)
        // The long press arms dragging.
        move.performLongClick()
        // The y offset is measured from the screen centre. MOVE adds two half-widths and UP saves
        // three. For example, with a 480x800 display the side is 60 and half is 30: y is 0,
        // params.y is 60 after MOVE, and 90 is saved.
        val y = 400 - overlay.displaySize.y / 2
        move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f, 400f, 0))
        assertEquals(y + half * 2, overlay.params.y)
        move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 400f, 0))
        assertEquals(y + half * 3, prefs.getInt("disp_y", 0))

        // A new service places itself at the saved y.
        val next = startOverlay().get()
        assertEquals(y + half * 3, next.params.y)
    }

    @Test
    fun fivePressesSwitchTheDisplayModeToShowTheHackButton() {
        val overlay = startOverlay().get()
        // Six presses on a fresh panel set disp_mode to 1. On the restarted panel, five presses
        // switch it back to 0.
        repeat(6) { overlay.click(R.id.imgBtnDirect) }
        assertEquals(1, prefs.getInt("disp_mode", 0))
        // In mode 1, imgBtnMove reads "Hack" and End is hidden.
        assertTrue(overlay.shown(R.id.imgBtnMove) && !overlay.shown(R.id.imgBtnEnd))
        assertEquals("Hack", overlay.text(R.id.imgBtnMove))

        val next = startOverlay().get()
        assertTrue(next.shown(R.id.imgBtnMove))
        assertEquals("Hack", next.text(R.id.imgBtnMove))
        repeat(5) { next.click(R.id.imgBtnDirect) }
        assertEquals(0, prefs.getInt("disp_mode", 1))
    }

    @Test
    fun endButtonClearsTheRowsAndClosesTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        // Built first, with permission granted, so that its receiver is registered when End
        // broadcasts.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val overlay = startOverlay().get()
        manager.setModRow(1, 1, GlyphDataManager.ModItems.rHS.no)
        manager.setHackCountRow(1)
        overlay.click(R.id.imgBtnDirect)
        overlay.click(R.id.imgBtnEnd)
        // Idling delivers the end broadcast to MainActivity's receiver.
        shadowOf(Looper.getMainLooper()).idle()
        // End clears row 1: the rHS time goes back to 3000 and the used hack count to 0.
        assertEquals(3000, manager.getGlyphTimeRow(1))
        assertEquals(0, manager.getHackCountNowRow(1))
        assertTrue(main.isFinishing)
        assertEquals(LayerService::class.java.name, shadowOf(main).nextStoppedService.component!!.className)
    }
}
