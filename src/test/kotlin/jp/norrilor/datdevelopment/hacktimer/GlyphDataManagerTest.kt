/*
 * Robolectric tests that call GlyphDataManager's getters and setters directly, with no views
 * involved. Each expected number is the manager's result for a given set of mod codes or a
 * sequence of row updates. Times are in tenths of a second: 3000 is the 300-second base that the
 * timer overlay shows as "300.0".
 */
package jp.norrilor.datdevelopment.hacktimer

import jp.norrilor.datdevelopment.hacktimer.GlyphDataManager.TimerInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the timer rows rest on: cooldown from heat sinks, hacks from multi-hacks, and bounds. */
@RunWith(RobolectricTestRunner::class)
class GlyphDataManagerTest {
    /**
     * Under Robolectric the application object is the app's GlyphDataManager, so this cast gives
     * the manager under test.
     */
    private val manager = RuntimeEnvironment.getApplication() as GlyphDataManager

    /**
     * Fills the four mod slots, defaulting unnamed ones to 0, and passes 0 for the three trailing
     * TimerInfo fields.
     */
    private fun mods(m1: Int, m2: Int = 0, m3: Int = 0, m4: Int = 0) = TimerInfo(m1, m2, m3, m4, 0, 0, 0)

    @Test
    fun hackTimeShrinksWithHeatSinksBestFirst() {
        // The base time is 300. Code 2 halves it to 150, and two of them give 112. Codes 4, 5 and
        // 6, which raise hacks in the next test, leave it at 300.
        assertEquals(300, manager.getHackTime(mods(0)))
        assertEquals(150, manager.getHackTime(mods(2)))
        // the very rare one applies fully though it stands last, the common one at the lesser rate
        assertEquals(81, manager.getHackTime(mods(1, 0, 0, 3)))
        assertEquals(112, manager.getHackTime(mods(2, 2)))
        assertEquals(300, manager.getHackTime(mods(4, 5, 6)))
    }

    @Test
    fun hacksAllowedGrowWithMultiHacksBestFirst() {
        // The base is 4 hacks. Codes 5 and 6 together give 20 and two 4s give 10, while codes 1 to
        // 3 leave 4.
        assertEquals(4, manager.getHackCountAll(mods(0)))
        assertEquals(20, manager.getHackCountAll(mods(5, 6)))
        assertEquals(10, manager.getHackCountAll(mods(4, 4)))
        assertEquals(4, manager.getHackCountAll(mods(1, 2, 3)))
    }

    @Test
    fun storedGlyphTimeKeepsItsGapWhenModsChange() {
        // setGlyphTimeRow stores the time left, and the past part is the rest of the full time:
        // 3000 - 2500 = 500.
        assertEquals(3000, manager.getGlyphTimeRow(1))
        manager.setGlyphTimeRow(1, 2500)
        assertEquals(500, manager.getGlyphTimePastRow(1))
        assertEquals(2500, manager.getGlyphTimeRow(1))
        // With rHS the full time is 1500 (see ModActivityTest). The 500 already past is kept, so
        // 1500 - 500 = 1000 is left.
        manager.setModRow(1, 1, GlyphDataManager.ModItems.rHS.no)
        assertEquals(1000, manager.getGlyphTimeRow(1))
        manager.setGlyphTimeRow(1, 100)
        manager.setModRow(1, 2, GlyphDataManager.ModItems.vrHS.no)
        assertEquals(10, manager.getGlyphTimeRow(1))
        // Clearing zeroes the past part, so the left time becomes the full time for rHS plus vrHS,
        // which is 670.
        manager.clearGlyphTimeRow(1)
        assertEquals(0, manager.getGlyphTimePastRow(1))
        assertEquals(670, manager.getGlyphTimeRow(1))
    }

    @Test
    fun hackCountIsCappedAtTheTotalAndResets() {
        // Five hacks on a total of 4: the used count stops at 4 and none are left. Clearing brings
        // all 4 back.
        repeat(5) { manager.setHackCountRow(2) }
        assertEquals(4, manager.getHackCountNowRow(2))
        assertEquals(0, manager.getHackCountAfterRow(2))
        manager.clearHackCountRow(2)
        assertEquals(4, manager.getHackCountAfterRow(2))
        // hacks used beyond a total that shrank leave none, not fewer than none
        manager.setModRow(2, 1, GlyphDataManager.ModItems.vrMH.no)
        // vrMH raises the total so that ten hacks can be used; removing the mod then drops the
        // total below that.
        repeat(10) { manager.setHackCountRow(2) }
        manager.setModRow(2, 1, 0)
        assertEquals(0, manager.getHackCountAfterRow(2))
    }

    @Test
    fun rowCountStaysFromOneToThree() {
        // The row count starts at 1. The booleans report whether the count changed: deleting at 1
        // and adding at 3 both return false.
        assertFalse(manager.deleteDispCount())
        assertEquals(1, manager.getDispCount())
        assertTrue(manager.addDispCount())
        assertTrue(manager.addDispCount())
        assertFalse(manager.addDispCount())
        assertEquals(3, manager.getDispCount())
    }
}
