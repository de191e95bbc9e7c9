/*
 * Shows a full-screen overlay of the bitmaps held by the application's GlyphDataManager. It fills
 * one image slot per row up to getHackRow(), and uses getGlyphNoData for a row with no stored
 * glyph. The fields wm and view are shared by onStartCommand, which adds the overlay, and
 * onDestroy, which removes the same view. Sizes come from LayoutDisplaySize, built fresh on each
 * start from the current display.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

/**
 * Overlay that shows the drawn glyphs in row order, the count image where a row was skipped.
 * Its close button brings the timer overlay back through MainActivity.
 */
class LayerServiceResult : Service() {
    /**
     * Assigned in onStartCommand. onDestroy reads both to remove exactly the view that was added.
     */
    private lateinit var wm: WindowManager
    private lateinit var view: ViewGroup

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while the overlay is shown replaces it with one of the current glyphs.
        if (this::view.isInitialized) wm.removeView(view)
        val displaySize = LayoutDisplaySize(this)
        val drawManager = this.getApplication() as GlyphDataManager

        // Android O and later need TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older versions use TYPE_SYSTEM_ALERT.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        // FLAG_NOT_FOCUSABLE keeps key focus with the app behind, and FLAG_NOT_TOUCH_MODAL passes
        // touches outside the window through.
        val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        )
        wm = this.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        view = LayoutInflater.from(this).inflate(R.layout.overlay_result, null) as ViewGroup

        // The layout has five slots; take() fills only the first getHackRow() of them, and never
        // more than five.
        val imgResults = listOf(R.id.imgViewResult1, R.id.imgViewResult2, R.id.imgViewResult3,
                R.id.imgViewResult4, R.id.imgViewResult5).map { view.findViewById<ImageView>(it) }
        for ((index, imgResult) in imgResults.take(drawManager.getHackRow()).withIndex()) {
            // withIndex counts from 0 while the manager's rows start at 1, so slot index 0 shows
            // row 1.
            val row = index + 1
            displaySize.mSetLayoutProperty(imgResult, LayoutDisplaySize.ViewParts.GlyphView)
            // When getGlyph returns null, the placeholder for that same row is used; for example,
            // a skipped row 2 shows getGlyphNoData(2).
            imgResult.setImageBitmap(drawManager.getGlyph(row) ?: drawManager.getGlyphNoData(row))
        }

        val btnClose = view.findViewById<Button>(R.id.btn_close)
        displaySize.mSetLayoutProperty(btnClose, LayoutDisplaySize.ViewParts.MainButton)
        btnClose.setOnClickListener {
            // stopSelf leads to onDestroy, which removes the overlay. FLAG_ACTIVITY_NEW_TASK is
            // required to start an activity from a Service context.
            stopSelf()
            val intentNext = Intent(application, MainActivity::class.java)
            intentNext.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intentNext)
        }

        wm.addView(view, params)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        wm.removeView(view)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
