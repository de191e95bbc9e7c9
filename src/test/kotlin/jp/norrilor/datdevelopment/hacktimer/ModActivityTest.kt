/*
 * Drives mod editing across components. Expanding the overlay, adding row 2 and tapping its mod
 * image stops LayerService and opens ModActivity for row 2. In ModActivity, each slot tap opens a
 * popup; a choice closes it and sets both the slot image and the row's mod, and a long press
 * clears a slot. Every change goes straight into the shared manager, so a new LayerService
 * afterwards runs row 2 with the edited time.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Editing a row's mods: from the overlay's mod image to ModActivity and back to the overlay. */
@RunWith(RobolectricTestRunner::class)
class ModActivityTest {
    private val manager = RuntimeEnvironment.getApplication() as GlyphDataManager

    /**
     * The ImageView holds a BitmapDrawable, so its bitmap is compared pixel by pixel with the
     * decoded resource.
     */
    private fun ImageView.shows(drawable: Int) =
        (this.drawable as BitmapDrawable).bitmap.sameAs(BitmapFactory.decodeResource(resources, drawable))

    /**
     * Taps a slot, checks that the latest popup is showing, picks a mod in it and checks that the
     * popup closed.
     */
    private fun ModActivity.pick(slot: Int, mod: Int) {
        findViewById<ImageView>(slot).performClick()
        val popup = shadowOf(application).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(mod).performClick()
        assertTrue(!popup.isShowing)
    }

    @Test
    fun rowModsEditedInModActivitySetTheRowsTimerAndHacks() {
        val overlay = Robolectric.buildService(LayerService::class.java).create().startCommand(0, 1).get()
        // Expanding the panel and adding a row makes imgViewMods2 reachable.
        overlay.view.findViewById<View>(R.id.imgBtnDirect).performClick()
        overlay.view.findViewById<View>(R.id.imgBtnAdd).performClick()
        overlay.view.findViewById<View>(R.id.imgViewMods2).performClick()
        assertTrue(shadowOf(overlay).isStoppedBySelf)
        val opened = shadowOf(manager).nextStartedActivity
        assertEquals(ModActivity::class.java.name, opened.component!!.className)
        // "modrow" carries the row number; 0 is the value when the extra is missing.
        assertEquals(2, opened.getIntExtra("modrow", 0))

        val editor = Robolectric.buildActivity(ModActivity::class.java, opened).setup().get()
        editor.pick(R.id.imgViewMod1, R.id.imgModrHS)
        editor.pick(R.id.imgViewMod2, R.id.imgModvrMH)
        editor.pick(R.id.imgViewMod3, R.id.imgModcMH)
        // Picking imgModany on slot 3 replaces cMH with an empty slot.
        editor.pick(R.id.imgViewMod3, R.id.imgModany)
        assertTrue(editor.findViewById<ImageView>(R.id.imgViewMod1).shows(R.drawable.heatsink_rare))
        assertTrue(editor.findViewById<ImageView>(R.id.imgViewMod2).shows(R.drawable.multihack_veryrare))
        assertTrue(editor.findViewById<ImageView>(R.id.imgViewMod3).shows(R.drawable.empty))
        // 16 hacks come from rHS plus vrMH; cMH no longer counts.
        assertEquals(16, manager.getHackCountAllRow(2))

        // Clearing vrMH returns the hacks to the base 4, while rHS alone gives 1500, half the 3000
        // base.
        editor.findViewById<ImageView>(R.id.imgViewMod2).performLongClick()
        assertTrue(editor.findViewById<ImageView>(R.id.imgViewMod2).shows(R.drawable.empty))
        assertEquals(4, manager.getHackCountAllRow(2))
        assertEquals(1500, manager.getGlyphTimeRow(2))

        editor.findViewById<Button>(R.id.btn_end).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        assertTrue(editor.isFinishing)

        val back = Robolectric.buildService(LayerService::class.java).create().startCommand(0, 1).get()
        val timer2 = back.view.findViewById<Button>(R.id.btn_timer2)
        timer2.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO)
        // 1500 tenths of a second show as "150.0".
        assertEquals("150.0", timer2.text.toString())

        // A long press on the row's mod image brings row 2's time back to the base 3000.
        back.view.findViewById<View>(R.id.imgViewMods2).performLongClick()
        assertEquals(3000, manager.getGlyphTimeRow(2))
    }
}
