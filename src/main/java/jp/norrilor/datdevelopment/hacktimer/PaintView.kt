/*
 * Collects every touch stroke into one Path and redraws the whole path with a single Paint in
 * onDraw, so strokes stay until clearLine resets the path. Because one Paint draws everything,
 * changing the colour or width also restyles strokes already drawn at the next redraw.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Drawing surface of the glyph overlay: draws the strokes the finger makes with its pen, and when
 * a stroke ends sends the "GLYPH_CAPTURE" broadcast that stores the row's glyph.
 */
class PaintView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 10F
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        isAntiAlias = true
    }
    /**
     * Holds all strokes. Each ACTION_DOWN starts a new subpath with moveTo instead of clearing the
     * old ones.
     */
    private val path = Path()

    fun setViewColor(color: Int) {
        paint.color = color
    }

    fun setViewPoint(width: Int) {
        paint.strokeWidth = width.toFloat()
    }

    fun clearLine() {
        path.reset()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Only DOWN, MOVE and UP change the path; any other action just leads to a redraw.
            MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                path.lineTo(event.x, event.y)
                val intent = Intent()
                intent.action = "GLYPH_CAPTURE"
                // setPackage limits delivery to receivers in this package.
                intent.setPackage("jp.norrilor.datdevelopment.hacktimer")
                context.sendBroadcast(intent)
            }
        }
        // Redrawing after every event makes the line follow the finger.
        invalidate()
        // Returning true claims the gesture, which is needed for MOVE and UP events to keep
        // arriving after DOWN.
        return true
    }
}
