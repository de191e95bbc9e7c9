/*
 * Drives the glyph flow through real services under Robolectric, which only records started
 * activities and services. The tests therefore read the next recorded intent and build the
 * matching activity or service themselves. Overlay windows are read from ShadowWindowManagerImpl.
 * Broadcasts and posted work run only when the main looper is idled, so each touch or click helper
 * idles after acting.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Drawing glyphs in LayerServicePaint, and seeing them in LayerServiceResult. */
@RunWith(RobolectricTestRunner::class)
class GlyphTest {
    private val manager = RuntimeEnvironment.getApplication() as GlyphDataManager
    /**
     * A getter rather than a stored list, so each use reads the shadow's current window list.
     */
    private val windows get() =
        (shadowOf(manager.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl).views

    /**
     * Runs queued main-looper work, such as delivering the GLYPH_CAPTURE broadcast that PaintView
     * sends.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startPaint(): ServiceController<LayerServicePaint> {
        val paint = Robolectric.buildService(LayerServicePaint::class.java).create().startCommand(0, 1)
        idle()
        return paint
    }

    /**
     * A DOWN, MOVE and UP sequence. The UP makes PaintView send its capture broadcast, and idle
     * delivers it.
     */
    private fun stroke(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120f, 200f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120f, 200f, 0))
        idle()
    }

    private fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun hackButtonOpensTheDrawingOverlayThatStoresAGlyphPerRow() {
        // Written before the service is created, so LayerService starts in mode 1, where
        // imgBtnMove acts as the Hack button.
        manager.getSharedPreferences("HACKTIMER_POLE", Context.MODE_PRIVATE).edit().putInt("disp_mode", 1).commit()
        val overlay = Robolectric.buildService(LayerService::class.java).create().startCommand(0, 1).get()
        overlay.view.findViewById<View>(R.id.imgBtnMove).performClick()
        // nextStartedActivity removes the intent it returns, so each call yields the next recorded
        // start.
        val glyphActivity = shadowOf(manager).nextStartedActivity
        assertEquals(GlyphActivity::class.java.name, glyphActivity.component!!.className)
        val activity = Robolectric.buildActivity(GlyphActivity::class.java, glyphActivity).setup().get()
        assertEquals(LayerServicePaint::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        val paint = startPaint()
        // The drawing overlay is the window added last.
        val overlayView = windows.last()
        val draw = overlayView.findViewById<PaintView>(R.id.view_draw)
        stroke(draw)
        // The stored bitmap for row 1 has the drawing view's width.
        assertEquals(draw.width, manager.getGlyph(1)!!.width)
        // Once row 1 is drawn, the slot for row 2 is laid out wider than the one for row 1.
        assertTrue(overlayView.findViewById<ImageView>(R.id.imgViewGlyph2).layoutParams.width >
            overlayView.findViewById<ImageView>(R.id.imgViewGlyph1).layoutParams.width)

        // Skipping stores no glyph for row 2. Finishing stores the empty glyph, opens
        // GlyphResultActivity and stops the service.
        overlayView.click(R.id.btn_skip)
        assertNull(manager.getGlyph(2))
        overlayView.click(R.id.btn_finish)
        assertNotNull(manager.getGlyphEmpty())
        assertEquals(GlyphResultActivity::class.java.name, shadowOf(manager).nextStartedActivity.component!!.className)
        assertTrue(shadowOf(paint.get()).isStoppedBySelf)
        // isStoppedBySelf only records the stop. destroy() runs onDestroy, which must remove both
        // the window and the GLYPH_CAPTURE receiver.
        paint.destroy()
        assertFalse(windows.contains(overlayView))
        assertFalse(shadowOf(manager).hasReceiverForIntent(Intent("GLYPH_CAPTURE")))
    }

    @Test
    fun afterTheLastRowTheResultOpens() {
        val paint = startPaint()
        val overlayView = windows.last()
        // Skipping every row but the last hides the skip button. The stroke on the last row then
        // finishes without btn_finish being clicked.
        repeat(manager.getHackRow() - 1) { overlayView.click(R.id.btn_skip) }
        assertEquals(View.GONE, overlayView.findViewById<View>(R.id.btn_skip).visibility)
        stroke(overlayView.findViewById(R.id.view_draw))
        assertNotNull(manager.getGlyph(manager.getHackRow()))
        assertNotNull(manager.getGlyphEmpty())
        assertEquals(GlyphResultActivity::class.java.name, shadowOf(manager).nextStartedActivity.component!!.className)
        assertTrue(shadowOf(paint.get()).isStoppedBySelf)
    }

    @Test
    fun resultShowsDrawnGlyphsAndSkippedRowsAndCloses() {
        val blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // The same blank 100x100 bitmap is stored as row 1's glyph and as the empty glyph.
        manager.setGlyph(1, blank)
        manager.setGlyphEmpty(blank)
        val activity = Robolectric.buildActivity(GlyphResultActivity::class.java).setup()
        assertEquals(LayerServiceResult::class.java.name, shadowOf(activity.get()).nextStartedService.component!!.className)

        // No idle is needed here, because LayerServiceResult adds its window inside
        // onStartCommand.
        val result = Robolectric.buildService(LayerServiceResult::class.java).create().startCommand(0, 1)
        val resultView = windows.last()
        fun shown(id: Int) = (resultView.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
        assertTrue(shown(R.id.imgViewResult1).sameAs(manager.getGlyph(1)))
        // Row 2 has no glyph, so its slot shows getGlyphNoData(2), which differs from row 3's
        // placeholder: placeholders are per row.
        assertTrue(shown(R.id.imgViewResult2).sameAs(manager.getGlyphNoData(2)))
        assertFalse(shown(R.id.imgViewResult2).sameAs(manager.getGlyphNoData(3)))

        resultView.click(R.id.btn_close)
        val main = shadowOf(manager).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(shadowOf(result.get()).isStoppedBySelf)
        result.destroy()
        assertFalse(windows.contains(resultView))

        // Destroying GlyphResultActivity stops LayerServiceResult.
        activity.destroy()
        assertEquals(LayerServiceResult::class.java.name, shadowOf(activity.get()).nextStoppedService.component!!.className)
    }
}
