/*
 * Keeps the app-wide state for up to three timer rows and builds the bitmaps shown for them. Each
 * row is a TimerInfo holding four mod slots, a hack counter and a stored glyph time. The *Row
 * methods map rows 1 to 3 onto time1 to time3 and delegate to a method that takes the TimerInfo;
 * any other row is ignored or returns 0. Hack time and total hack count are never stored: they are
 * recomputed from the slots on every call, so changing a slot shifts every later reading. Glyph
 * bitmaps are passed in, get drawable resources drawn over them, and are kept in five numbered
 * slots, and setGlyphEmpty must run before getGlyphNoData.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas

/**
 * As an Application subclass it has one instance per app process, so every caller that reaches it
 * through the application context sees and changes the same rows, counter and glyph slots; no
 * field here is written to storage.
 */
class GlyphDataManager : Application() {

    /**
     * One timer row. mod1 to mod4 hold a ModItems.no value, or 0 for an empty slot, since no entry
     * uses 0. mHackCount counts hacks used so far. mGlyphTime is the last value passed to
     * setGlyphTime, with 0 meaning unset, and mGlyphTimePast is the gap that getGlyphTime
     * subtracts.
     */
    data class TimerInfo(
        var mod1: Int,
        var mod2: Int,
        var mod3: Int,
        var mod4: Int,
        var mHackCount: Int,
        var mGlyphTime: Int,
        var mGlyphTimePast: Int
    )

    /**
     * Five glyph slots filled by setGlyph with the glyphpoint drawable already drawn in; getGlyph
     * reads them and clearGlyph resets them to null.
     */
    private var mGlyphData1: Bitmap? = null
    private var mGlyphData2: Bitmap? = null
    private var mGlyphData3: Bitmap? = null
    private var mGlyphData4: Bitmap? = null
    private var mGlyphData5: Bitmap? = null

    /**
     * The bitmap given to setGlyphEmpty, used as the background for getGlyphNoData, stored as the
     * caller's object rather than a copy.
     */
    private var mGlyphDataEmpty: Bitmap? = null
    /**
     * A separate copy of the empty bitmap with the no_data drawable centred on top, built by
     * setGlyphEmpty.
     */
    private var mGlyphDataNoData: Bitmap? = null

    /**
     * Number of rows in use, kept between minDispCount and maxDispCount by addDispCount and
     * deleteDispCount.
     */
    private var mDispCount: Int = 1
    /**
     * The rows behind row numbers 1, 2 and 3; every method changes them in place and none replaces
     * them.
     */
    private var time1: TimerInfo = TimerInfo(0, 0, 0, 0, 0, 0, 0)
    private var time2: TimerInfo = TimerInfo(0, 0, 0, 0, 0, 0, 0)
    private var time3: TimerInfo = TimerInfo(0, 0, 0, 0, 0, 0, 0)

    private val maxDispCount: Int = 3
    private val minDispCount: Int = 1
    fun getDispCount(): Int = mDispCount
    /**
     * Raises the row count by one and returns true, or returns false and leaves it unchanged when
     * it is already 3.
     */
    fun addDispCount(): Boolean {
        if (mDispCount < maxDispCount) {
            mDispCount += 1
        } else {
            return false
        }
        return true
    }

    /**
     * Lowers the row count by one and returns true, or returns false without change when it is
     * already 1.
     */
    fun deleteDispCount(): Boolean {
        if (mDispCount > minDispCount) {
            mDispCount -= 1
        } else {
            return false
        }
        return true
    }

    /**
     * Runs when the Application object is constructed; the rows already start zeroed, so this
     * restates the starting state.
     */
    init {
        mDispCount = 1
        clearRow(1)
        clearRow(2)
        clearRow(3)
    }

    /**
     * Zeroes every field of one row; rows outside 1 to 3 are left untouched and no error is
     * raised.
     */
    fun clearRow(row: Int) {
        return when (row) {
            1 -> clearInfo(time1)
            2 -> clearInfo(time2)
            3 -> clearInfo(time3)
            else -> {}
        }
    }

    fun clearInfo(info: TimerInfo) {
        info.mod1 = 0
        info.mod2 = 0
        info.mod3 = 0
        info.mod4 = 0
        info.mHackCount = 0
        info.mGlyphTime = 0
        info.mGlyphTimePast = 0
    }

    /**
     * The code stored in a mod slot. Values 1 to 3 count toward getHackTime and values 4 to 6
     * toward getHackCountAll, and getModImage and getModNoImage pick their images by the same
     * numbers.
     */
    enum class ModItems(val no: Int) {
        cHS(1),
        rHS(2),
        vrHS(3),
        cMH(4),
        rMH(5),
        vrMH(6)
    }

    /**
     * Puts a code into slot no (1 to 4) of a row; other slot numbers and rows are ignored, and mod
     * is stored as given without checking that it matches a ModItems entry.
     */
    fun setModRow(row: Int, no: Int, mod: Int) {
        return when (row) {
            1 -> setMod(time1, no, mod)
            2 -> setMod(time2, no, mod)
            3 -> setMod(time3, no, mod)
            else -> {}
        }
    }

    fun setMod(info: TimerInfo, no: Int, mod: Int) {
        when (no) {
            1 -> info.mod1 = mod
            2 -> info.mod2 = mod
            3 -> info.mod3 = mod
            4 -> info.mod4 = mod
            else -> {}
        }
    }

    /**
     * Empties all four slots of a row but keeps its hack count and glyph time, so readings derived
     * from the slots change at once.
     */
    fun clearModRow(row: Int) {
        return when (row) {
            1 -> clearMod(time1)
            2 -> clearMod(time2)
            3 -> clearMod(time3)
            else -> {}
        }
    }

    fun clearMod(info: TimerInfo) {
        info.mod1 = 0
        info.mod2 = 0
        info.mod3 = 0
        info.mod4 = 0
    }

    /**
     * Counts cHS, rHS and vrHS among the four slots, then reduces a base of 300 using integer
     * arithmetic. With none of them present it returns 300. One vrHS plus one cHS gives 300*3/10 =
     * 90, then 90*9/10 = 81. Two rHS give 150, then 150*3/4 = 112 after truncation. Slots holding
     * codes 4 to 6 or 0 have no effect.
     */
    fun getHackTime(info: TimerInfo): Int {
        var cHackCount: Int = 0
        var rSHackCount: Int = 0
        var vrSHackCount: Int = 0

        // Each slot matches at most one code, so the four slots add at most four to the three
        // counts combined.
        if (info.mod1 == ModItems.cHS.no) {
            cHackCount += 1
        } else if (info.mod1 == ModItems.rHS.no) {
            rSHackCount += 1
        } else if (info.mod1 == ModItems.vrHS.no) {
            vrSHackCount += 1
        }

        if (info.mod2 == ModItems.cHS.no) {
            cHackCount += 1
        } else if (info.mod2 == ModItems.rHS.no) {
            rSHackCount += 1
        } else if (info.mod2 == ModItems.vrHS.no) {
            vrSHackCount += 1
        }

        if (info.mod3 == ModItems.cHS.no) {
            cHackCount += 1
        } else if (info.mod3 == ModItems.rHS.no) {
            rSHackCount += 1
        } else if (info.mod3 == ModItems.vrHS.no) {
            vrSHackCount += 1
        }

        if (info.mod4 == ModItems.cHS.no) {
            cHackCount += 1
        } else if (info.mod4 == ModItems.rHS.no) {
            rSHackCount += 1
        } else if (info.mod4 == ModItems.vrHS.no) {
            vrSHackCount += 1
        }

        var rt: Int = 300

        // The first heat sink applied (best rarity first) gives the full reduction, later ones a smaller one
        var applied = 0
        // A range 1..0 is empty, so a count of 0 skips its loop and leaves rt and applied
        // unchanged; integer division truncates after every step.
        for (i in 1..vrSHackCount) {
            rt = if (applied == 0) rt * 3 / 10 else rt * 13 / 20
            applied += 1
        }
        for (i in 1..rSHackCount) {
            rt = if (applied == 0) rt * 1 / 2 else rt * 3 / 4
            applied += 1
        }
        for (i in 1..cHackCount) {
            rt = if (applied == 0) rt * 8 / 10 else rt * 9 / 10
            applied += 1
        }
        return rt
    }

    /**
     * Returns a fixed 5 and reads no row.
     */
    fun getHackRow(): Int {
        return 5
    }

    fun setGlyphTimeRow(row: Int, tm: Int) {
        return when (row) {
            1 -> setGlyphTime(time1, tm)
            2 -> setGlyphTime(time2, tm)
            3 -> setGlyphTime(time3, tm)
            else -> {}
        }
    }

    /**
     * Stores tm together with the gap between the full time, which is ten times getHackTime, and
     * tm. With no mods the full time is 3000, so tm = 2500 stores a gap of 500. getGlyphTime later
     * subtracts that gap from a freshly computed full time, so the reading follows any later slot
     * changes.
     */
    fun setGlyphTime(info: TimerInfo, tm: Int) {
        info.mGlyphTime = tm
        info.mGlyphTimePast = 10*getHackTime(info) - info.mGlyphTime
    }

    fun clearGlyphTimeRow(row: Int) {
        return when (row) {
            1 -> clearGlyphTime(time1)
            2 -> clearGlyphTime(time2)
            3 -> clearGlyphTime(time3)
            else -> {}
        }
    }

    /**
     * Returns the row to the unset state, in which getGlyphTime reports the full time again.
     */
    fun clearGlyphTime(info: TimerInfo) {
        info.mGlyphTime = 0
        info.mGlyphTimePast = 0
    }

    fun getGlyphTimeRow(row: Int): Int {
        return when (row) {
            1 -> getGlyphTime(time1)
            2 -> getGlyphTime(time2)
            3 -> getGlyphTime(time3)
            else -> 0
        }
    }

    /**
     * With mGlyphTime at 0 the result is ten times getHackTime. Otherwise it subtracts the stored
     * gap: with a gap of 500 and unchanged mods it returns 2500, and after an rHS is added it
     * returns 1500 - 500 = 1000. A negative result becomes 10 here.
     */
    fun getGlyphTime(info: TimerInfo): Int {
        var rt = 10*getHackTime(info)
        if (info.mGlyphTime != 0) {
            rt -= info.mGlyphTimePast
            if (rt < 0) rt = 10
        }
        return rt
    }

    fun getGlyphTimeDispRow(row: Int): Int {
        return when (row) {
            1 -> getGlyphTimeDisp(time1)
            2 -> getGlyphTimeDisp(time2)
            3 -> getGlyphTimeDisp(time3)
            else -> 0
        }
    }

    /**
     * Same computation as getGlyphTime, except that a negative result becomes 0 instead of 10.
     */
    fun getGlyphTimeDisp(info: TimerInfo): Int {
        var rt = 10*getHackTime(info)
        if (info.mGlyphTime != 0) {
            rt -= info.mGlyphTimePast
            if (rt < 0) rt = 0
        }
        return rt
    }

    fun getGlyphTimePastRow(row: Int): Int {
        return when (row) {
            1 -> getGlyphTimePast(time1)
            2 -> getGlyphTimePast(time2)
            3 -> getGlyphTimePast(time3)
            else -> 0
        }
    }

    /**
     * Returns the stored gap as it is, even when mGlyphTime is 0 and getGlyphTime ignores it.
     */
    fun getGlyphTimePast(info: TimerInfo): Int {
        return info.mGlyphTimePast
    }

    fun getHackCountAllRow(row: Int): Int {
        return when (row) {
            1 -> getHackCountAll(time1)
            2 -> getHackCountAll(time2)
            3 -> getHackCountAll(time3)
            else -> 0
        }
    }

    /**
     * Counts cMH, rMH and vrMH among the slots and adds to a base of 4. The first one counted adds
     * 12, 8 or 4 and later ones add 6, 4 or 2. A vrMH and an rMH give 4 + 12 + 4 = 20, and two cMH
     * give 4 + 4 + 2 = 10. Codes 1 to 3 and 0 leave it at 4.
     */
    fun getHackCountAll(info: TimerInfo): Int {
        var cHackCount: Int = 0
        var rSHackCount: Int = 0
        var vrSHackCount: Int = 0

        if (info.mod1 == ModItems.cMH.no) {
            cHackCount += 1
        } else if (info.mod1 == ModItems.rMH.no) {
            rSHackCount += 1
        } else if (info.mod1 == ModItems.vrMH.no) {
            vrSHackCount += 1
        }

        if (info.mod2 == ModItems.cMH.no) {
            cHackCount += 1
        } else if (info.mod2 == ModItems.rMH.no) {
            rSHackCount += 1
        } else if (info.mod2 == ModItems.vrMH.no) {
            vrSHackCount += 1
        }

        if (info.mod3 == ModItems.cMH.no) {
            cHackCount += 1
        } else if (info.mod3 == ModItems.rMH.no) {
            rSHackCount += 1
        } else if (info.mod3 == ModItems.vrMH.no) {
            vrSHackCount += 1
        }

        if (info.mod4 == ModItems.cMH.no) {
            cHackCount += 1
        } else if (info.mod4 == ModItems.rMH.no) {
            rSHackCount += 1
        } else if (info.mod4 == ModItems.vrMH.no) {
            vrSHackCount += 1
        }

        var rt: Int = 4
        // The first multi-hack applied (best rarity first) adds the full bonus, later ones half of it
        var applied = 0
        for (i in 1..vrSHackCount) {
            rt += if (applied == 0) 12 else 6
            applied += 1
        }
        for (i in 1..rSHackCount) {
            rt += if (applied == 0) 8 else 4
            applied += 1
        }
        for (i in 1..cHackCount) {
            rt += if (applied == 0) 4 else 2
            applied += 1
        }
        return rt
    }

    fun getHackCountNowRow(row: Int): Int {
        return when (row) {
            1 -> getHackCountNow(time1)
            2 -> getHackCountNow(time2)
            3 -> getHackCountNow(time3)
            else -> 0
        }
    }

    /**
     * Only setHackCount, downHackCount and the clear methods change this value.
     */
    fun getHackCountNow(info: TimerInfo): Int {
        return info.mHackCount
    }

    fun getHackCountAfterRow(row: Int): Int {
        return when (row) {
            1 -> getHackCountAfter(time1)
            2 -> getHackCountAfter(time2)
            3 -> getHackCountAfter(time3)
            else -> 0
        }
    }

    /**
     * Hacks left, which is the total minus the used count and never below 0. If slots are cleared
     * after hacks are counted, say a total of 4 with 6 used, it returns 0 rather than -2.
     */
    fun getHackCountAfter(info: TimerInfo): Int {
        val total = getHackCountAll(info)
        val used = getHackCountNow(info)
        if (total >= used) {
            return total - used
        }
        return 0
    }

    fun setHackCountRow(row: Int) {
        return when (row) {
            1 -> setHackCount(time1)
            2 -> setHackCount(time2)
            3 -> setHackCount(time3)
            else -> {}
        }
    }

    /**
     * Adds one used hack but caps it at the current total, so with a total of 4 the count goes
     * from 3 to 4 and then stays at 4.
     */
    fun setHackCount(info: TimerInfo) {
        val total = getHackCountAll(info)
        info.mHackCount += 1
        if (info.mHackCount >= total) info.mHackCount = total
    }

    fun clearHackCountRow(row: Int) {
        return when (row) {
            1 -> clearHackCount(time1)
            2 -> clearHackCount(time2)
            3 -> clearHackCount(time3)
            else -> {}
        }
    }

    fun clearHackCount(info: TimerInfo) {
        info.mHackCount = 0
    }

    fun downHackCountRow(row: Int) {
        return when (row) {
            1 -> downHackCount(time1)
            2 -> downHackCount(time2)
            3 -> downHackCount(time3)
            else -> {}
        }
    }

    /**
     * Takes one used hack back; at 0 it instead sets the count to one below the current total, for
     * example 3 when the total is 4.
     */
    fun downHackCount(info: TimerInfo) {
        if (info.mHackCount > 0) info.mHackCount -= 1 else info.mHackCount = getHackCountAll(info) - 1
    }

    /**
     * Rows outside 1 to 3 fall back to row 1, since a Bitmap must always be returned.
     */
    fun getModNoImageRow(row: Int, no: Int): Bitmap {
        return when (row) {
            1 -> getModNoImage(time1, no)
            2 -> getModNoImage(time2, no)
            3 -> getModNoImage(time3, no)
            else -> getModNoImage(time1, no)
        }
    }

    /**
     * Decodes the icon for one slot's code afresh on every call, with no caching. A slot number
     * outside 1 to 4, an empty slot and an unknown code all give the empty drawable.
     */
    fun getModNoImage(info: TimerInfo, no: Int): Bitmap {
        val mod: Int = when(no) {
            1 -> info.mod1
            2 -> info.mod2
            3 -> info.mod3
            4 -> info.mod4
            else -> 0
        }
        return when(mod) {
            ModItems.cHS.no -> BitmapFactory.decodeResource(this.getResources(), R.drawable.heatsink_common)
            ModItems.rHS.no -> BitmapFactory.decodeResource(this.getResources(), R.drawable.heatsink_rare)
            ModItems.vrHS.no -> BitmapFactory.decodeResource(this.getResources(), R.drawable.heatsink_veryrare)
            ModItems.cMH.no -> BitmapFactory.decodeResource(this.getResources(), R.drawable.multihack_common)
            ModItems.rMH.no -> BitmapFactory.decodeResource(this.getResources(), R.drawable.multihack_rare)
            ModItems.vrMH.no -> BitmapFactory.decodeResource(this.getResources(), R.drawable.multihack_veryrare)
            else -> BitmapFactory.decodeResource(this.getResources(), R.drawable.empty)
        }
    }

    /**
     * Decodes the same empty drawable that getModNoImage falls back to, again on every call.
     */
    val emptyImage: Bitmap
        get() = BitmapFactory.decodeResource(this.getResources(), R.drawable.empty)

    fun getModImageRow(row: Int): Bitmap {
        return when (row) {
            1 -> getModImage(time1)
            2 -> getModImage(time2)
            3 -> getModImage(time3)
            else -> getModImage(time1)
        }
    }

    /**
     * Draws all four slots on top of the frame drawable. For each filled slot it decodes two
     * layers. The background is shared by cHS and cMH, by rHS and rMH, and by vrHS and vrMH; for
     * slot 1 these are mod1c, mod1r and mod1vr. The overlay is mod1hs for codes 1 to 3 and mod1mh
     * for 4 to 6. It merges the two layers, then draws the merged slot images over the frame in
     * slot order 1 to 4. Empty or unknown slots are skipped, so a row with no mods gives only the
     * frame.
     */
    fun getModImage(info: TimerInfo): Bitmap {
        var bmp0m: Bitmap? = null
        var bmp0: Bitmap? = null

        // Every branch sets bmp0m and bmp0 together, which is what lets the !! below hold whenever
        // bmp0m is non-null.
        when(info.mod1) {
            ModItems.cHS.no -> {
                bmp0m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1c)
                bmp0 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1hs)
            }
            ModItems.rHS.no -> {
                bmp0m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1r)
                bmp0 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1hs)
            }
            ModItems.vrHS.no -> {
                bmp0m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1vr)
                bmp0 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1hs)
            }
            ModItems.cMH.no -> {
                bmp0m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1c)
                bmp0 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1mh)
            }
            ModItems.rMH.no -> {
                bmp0m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1r)
                bmp0 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1mh)
            }
            ModItems.vrMH.no -> {
                bmp0m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1vr)
                bmp0 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod1mh)
            }
            else -> {}
        }

        // The merged image takes the background's size and both layers are drawn at 0,0, so any
        // part of the overlay beyond the background's right or bottom edge is clipped.
        var bmp0mw: Bitmap? = null
        if (bmp0m != null) {
            bmp0mw = Bitmap.createBitmap(
                bmp0m.getWidth(),
                bmp0m.getHeight(),
                Bitmap.Config.ARGB_8888
            )
            val mcanvas0 = Canvas(bmp0mw)
            mcanvas0.drawBitmap(bmp0m, 0F, 0F, null)
            mcanvas0.drawBitmap(bmp0!!, 0F, 0F, null)
        }

        var bmp1m: Bitmap? = null
        var bmp1: Bitmap? = null

        when(info.mod2) {
            ModItems.cHS.no -> {
                bmp1m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2c)
                bmp1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2hs)
            }
            ModItems.rHS.no -> {
                bmp1m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2r)
                bmp1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2hs)
            }
            ModItems.vrHS.no -> {
                bmp1m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2vr)
                bmp1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2hs)
            }
            ModItems.cMH.no -> {
                bmp1m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2c)
                bmp1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2mh)
            }
            ModItems.rMH.no -> {
                bmp1m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2r)
                bmp1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2mh)
            }
            ModItems.vrMH.no -> {
                bmp1m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2vr)
                bmp1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod2mh)
            }
            else -> {}
        }

        var bmp1mw: Bitmap? = null
        if (bmp1m != null) {
            bmp1mw = Bitmap.createBitmap(
                bmp1m.getWidth(),
                bmp1m.getHeight(),
                Bitmap.Config.ARGB_8888
            )
            val mcanvas1 = Canvas(bmp1mw)
            mcanvas1.drawBitmap(bmp1m, 0F, 0F, null)
            mcanvas1.drawBitmap(bmp1!!, 0F, 0F, null)
        }

        var bmp2m: Bitmap? = null
        var bmp2: Bitmap? = null

        when(info.mod3) {
            ModItems.cHS.no -> {
                bmp2m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3c)
                bmp2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3hs)
            }
            ModItems.rHS.no -> {
                bmp2m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3r)
                bmp2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3hs)
            }
            ModItems.vrHS.no -> {
                bmp2m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3vr)
                bmp2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3hs)
            }
            ModItems.cMH.no -> {
                bmp2m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3c)
                bmp2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3mh)
            }
            ModItems.rMH.no -> {
                bmp2m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3r)
                bmp2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3mh)
            }
            ModItems.vrMH.no -> {
                bmp2m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3vr)
                bmp2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod3mh)
            }
            else -> {}
        }

        var bmp2mw: Bitmap? = null
        if (bmp2m != null) {
            bmp2mw = Bitmap.createBitmap(
                bmp2m.getWidth(),
                bmp2m.getHeight(),
                Bitmap.Config.ARGB_8888
            )
            val mcanvas2 = Canvas(bmp2mw)
            mcanvas2.drawBitmap(bmp2m, 0F, 0F, null)
            mcanvas2.drawBitmap(bmp2!!, 0F, 0F, null)
        }

        var bmp3m: Bitmap? = null
        var bmp3: Bitmap? = null

        when(info.mod4) {
            ModItems.cHS.no -> {
                bmp3m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4c)
                bmp3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4hs)
            }
            ModItems.rHS.no -> {
                bmp3m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4r)
                bmp3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4hs)
            }
            ModItems.vrHS.no -> {
                bmp3m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4vr)
                bmp3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4hs)
            }
            ModItems.cMH.no -> {
                bmp3m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4c)
                bmp3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4mh)
            }
            ModItems.rMH.no -> {
                bmp3m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4r)
                bmp3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4mh)
            }
            ModItems.vrMH.no -> {
                bmp3m = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4vr)
                bmp3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.mod4mh)
            }
            else -> {}
        }

        var bmp3mw: Bitmap? = null
        if (bmp3m != null) {
            bmp3mw = Bitmap.createBitmap(
                bmp3m.getWidth(),
                bmp3m.getHeight(),
                Bitmap.Config.ARGB_8888
            )
            val mcanvas3 = Canvas(bmp3mw)
            mcanvas3.drawBitmap(bmp3m, 0F, 0F, null)
            mcanvas3.drawBitmap(bmp3!!, 0F, 0F, null)
        }

        // The output has the frame's size; slot images are drawn at the origin on top of it, and
        // anything beyond the frame is clipped.
        val baseBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.frame)

        val image = Bitmap.createBitmap(
            baseBmp.getWidth(),
            baseBmp.getHeight(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(image)
        canvas.drawBitmap(baseBmp, 0F, 0F, null)
        if (bmp0mw != null) canvas.drawBitmap(bmp0mw, 0F, 0F, null)
        if (bmp1mw != null) canvas.drawBitmap(bmp1mw, 0F, 0F, null)
        if (bmp2mw != null) canvas.drawBitmap(bmp2mw, 0F, 0F, null)
        if (bmp3mw != null) canvas.drawBitmap(bmp3mw, 0F, 0F, null)
        return image
    }

    /**
     * Resets only the five numbered slots; the empty and no-data bitmaps stay as they were.
     */
    fun clearGlyph() {
        mGlyphData1 = null
        mGlyphData2 = null
        mGlyphData3 = null
        mGlyphData4 = null
        mGlyphData5 = null
    }

    /**
     * Keeps bmp as the empty background and builds a separate copy with the no_data drawable
     * centred on it. When bmp is wider than the drawable, the drawable is drawn at its own size.
     * Otherwise it is scaled to bmp's width with its aspect ratio kept: a 400x100 drawable on a
     * 200-wide bmp becomes 200x50 and is drawn at x = 0, y = (height - 50) / 2.
     */
    fun setGlyphEmpty(bmp: Bitmap) {
        mGlyphDataEmpty = bmp
        val baseBmp: Bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888)
        var canvas: Canvas = Canvas(baseBmp)
        canvas.drawBitmap(bmp, 0F, 0F, null)
        val markBmp: Bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.no_data)
        // Centring offsets use integer division, so an odd size difference puts the extra pixel on
        // the right or bottom.
        if (bmp.width > markBmp.getWidth()) {
            canvas.drawBitmap(markBmp, ((bmp.width - markBmp.getWidth()) / 2).toFloat(), ((bmp.height - markBmp.getHeight()) / 2).toFloat(), null)
        } else {
            // Dividing an Int by a Double keeps the fraction of the ratio; the scaled size is then
            // truncated by toInt.
            val ratio = bmp.width / markBmp.getWidth().toDouble()
            val nBmp = Bitmap.createScaledBitmap(markBmp, (markBmp.width*ratio).toInt(), (markBmp.height*ratio).toInt(), true)
            canvas.drawBitmap(nBmp, ((bmp.width - nBmp.getWidth()) / 2).toFloat(), ((bmp.height - nBmp.getHeight()) / 2).toFloat(), null)
        }
        mGlyphDataNoData = baseBmp
    }

    /**
     * Copies bmp, draws the glyphpoint drawable centred on the copy and stores the result in slot
     * no. Both branches scale the drawable to bmp's width with its aspect ratio kept, so a 100x100
     * drawable on a 300-wide bmp becomes 300x300. If the scaled height exceeds bmp's height, the y
     * offset is negative and the top and bottom are clipped. A slot number outside 1 to 5 builds
     * the image but stores nothing.
     */
    fun setGlyph(no: Int, bmp: Bitmap) {
        val baseBmp: Bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888)
        var canvas: Canvas = Canvas(baseBmp)
        canvas.drawBitmap(bmp, 0F, 0F, null)
        val markBmp: Bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.glyphpoint)
        if (bmp.width > markBmp.getWidth()) {
            val ratio = bmp.width / markBmp.getWidth().toDouble()
            val nBmp = Bitmap.createScaledBitmap(markBmp, (markBmp.width*ratio).toInt(), (markBmp.height*ratio).toInt(), true)
            canvas.drawBitmap(nBmp, ((bmp.width - nBmp.getWidth()) / 2).toFloat(), ((bmp.height - nBmp.getHeight()) / 2).toFloat(), null)
        } else {
            val ratio = bmp.width / markBmp.getWidth().toDouble()
            val nBmp = Bitmap.createScaledBitmap(markBmp, (markBmp.width*ratio).toInt(), (markBmp.height*ratio).toInt(), true)
            canvas.drawBitmap(nBmp, ((bmp.width - nBmp.getWidth()) / 2).toFloat(), ((bmp.height - nBmp.getHeight()) / 2).toFloat(), null)
        }
        when(no){
            1 -> mGlyphData1 = baseBmp
            2 -> mGlyphData2 = baseBmp
            3 -> mGlyphData3 = baseBmp
            4 -> mGlyphData4 = baseBmp
            5 -> mGlyphData5 = baseBmp
        }
    }

    /**
     * Builds a fresh image on each call and stores nothing. It draws the count drawable for no
     * onto the empty background, using count1 for unknown numbers, and centres and sizes it by the
     * same rule as setGlyphEmpty. setGlyphEmpty must have run first, because the !! throws a
     * NullPointerException while mGlyphDataEmpty is null.
     */
    fun getGlyphNoData(no: Int): Bitmap {
        val baseBmp: Bitmap = Bitmap.createBitmap(mGlyphDataEmpty!!.width, mGlyphDataEmpty!!.height, Bitmap.Config.ARGB_8888)
        var canvas: Canvas = Canvas(baseBmp)
        canvas.drawBitmap(mGlyphDataEmpty!!, 0F, 0F, null)
        val markBmp: Bitmap = when(no) {
            1 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.count1)
            2 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.count2)
            3 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.count3)
            4 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.count4)
            5 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.count5)
            else -> BitmapFactory.decodeResource(this.getResources(), R.drawable.count1)
        }
        if (mGlyphDataEmpty!!.width > markBmp.getWidth()) {
            canvas.drawBitmap(markBmp, ((mGlyphDataEmpty!!.width - markBmp.getWidth()) / 2).toFloat(), ((mGlyphDataEmpty!!.height - markBmp.getHeight()) / 2).toFloat(), null)
        } else {
            val ratio = mGlyphDataEmpty!!.width / markBmp.getWidth().toDouble()
            val nBmp = Bitmap.createScaledBitmap(markBmp, (markBmp.width*ratio).toInt(), (markBmp.height*ratio).toInt(), true)
            canvas.drawBitmap(nBmp, ((mGlyphDataEmpty!!.width - nBmp.getWidth()) / 2).toFloat(), ((mGlyphDataEmpty!!.height - nBmp.getHeight()) / 2).toFloat(), null)
        }
        return baseBmp
    }

    /**
     * Returns null for a slot never set, a slot cleared by clearGlyph, or a number outside 1 to 5,
     * so callers must handle null.
     */
    fun getGlyph(no: Int): Bitmap? {
        return when(no){
            1 -> mGlyphData1
            2 -> mGlyphData2
            3 -> mGlyphData3
            4 -> mGlyphData4
            5 -> mGlyphData5
            else -> null
        }
    }

    fun getGlyphEmpty(): Bitmap? {
        return mGlyphDataEmpty
    }

    /**
     * Fixed values that read no state; 0 as an Android colour int is fully transparent black.
     */
    fun getLineWidth(): Int {
        return 48
    }

    fun getLineColor(): Int {
        return 0
    }

}
