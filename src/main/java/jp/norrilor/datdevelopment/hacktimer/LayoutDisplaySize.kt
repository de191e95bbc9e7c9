package jp.norrilor.datdevelopment.hacktimer

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.WindowManager

/**
 * Sizes the app's views from the display, so every screen scales with it. All sizes derive from
 * the display's shorter side.
 */
class LayoutDisplaySize(context: Context) {

    enum class ViewParts {
        MainView,
        MainButton,
        ModView,
        ModViewSpaceVertical,
        ModViewSpaceHorizontal,
        ModSelect,
        ModSelectSpace,
        GlyphView,
        GlyphViewTop
    }

    private val displaySize: Point = Point()
    private val shortSide: Int

    init {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(displaySize)
        shortSide = Math.min(displaySize.x, displaySize.y)
    }

    /**
     * Sets the view's width and height for the part. Main views are squares; "Vertical" spacers
     * set only a height and "Horizontal" ones (and the popup's spacers) only a width.
     */
    fun mSetLayoutProperty(view: View, part: ViewParts) {
        val param = view.layoutParams
        when (part) {
            ViewParts.MainView -> {
                param.width = mGetWidthMainView()
                param.height = mGetWidthMainView()
            }
            ViewParts.MainButton -> {
                param.width = mGetWidthMainView() * 2
                param.height = mGetWidthMainView()
            }
            ViewParts.ModView -> {
                param.width = shortSide / 3
                param.height = shortSide / 3
            }
            ViewParts.ModViewSpaceVertical -> param.height = shortSide / 12
            ViewParts.ModViewSpaceHorizontal -> param.width = shortSide / 12
            ViewParts.ModSelect -> {
                param.width = shortSide / 5
                param.height = shortSide / 5
            }
            ViewParts.ModSelectSpace -> param.width = shortSide / 20
            ViewParts.GlyphView -> {
                param.width = shortSide / 7
                param.height = shortSide / 7
            }
            ViewParts.GlyphViewTop -> {
                param.width = shortSide / 5
                param.height = shortSide / 5
            }
        }
        view.layoutParams = param
    }

    /**
     * The side of a MainView square.
     */
    fun mGetWidthMainView(): Int {
        return shortSide / 8
    }

    fun mGetWidthWindow(): Int {
        return displaySize.x
    }

    fun mGetHeightWindow(): Int {
        return displaySize.y
    }
}
