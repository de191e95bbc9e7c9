/*
 * Runs a full-screen translucent overlay where the user draws glyphs one row at a time, and stores
 * each drawing as a bitmap in the application-wide GlyphDataManager. onStartCommand inflates the
 * overlay, sizes its buttons and five glyph slots, and registers a receiver for "GLYPH_CAPTURE"
 * broadcasts. The Skip and Finish buttons set a flag and send that broadcast. The receiver reads
 * the flags, snapshots the PaintView, advances the row and moves the highlighted slot. After the
 * last row, or on Finish, it opens GlyphResultActivity and stops the service. onDestroy then
 * undoes the receiver registration and the window addition.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

class LayerServicePaint : Service() {
    private lateinit var wm: WindowManager
    private lateinit var params: WindowManager.LayoutParams
    private lateinit var view: ViewGroup
    /**
     * Set by the Skip button and cleared by the receiver, so it affects exactly one capture,
     * during which no glyph is stored for the current row.
     */
    var skipflg: Boolean = false
    /**
     * Set by the Finish button and never cleared; every later capture takes the finishing path.
     */
    var finishflg: Boolean = false
    /**
     * Assigned only in onStartCommand; onDestroy reads it, so destroying the service before any
     * start would throw UninitializedPropertyAccessException.
     */
    private lateinit var receiver : BroadcastReceiver

    /**
     * The first call builds the overlay and receiver; a later call while they stand changes nothing.
     * It returns the superclass result.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while the overlay is shown keeps it as it is, rather than adding a second one.
        if (this::view.isInitialized) {
            return super.onStartCommand(intent, flags, startId)
        }
        // LayoutInflaterのインスタンス化
        val inflater: LayoutInflater = LayoutInflater.from(this)
        // Used both here and later inside the receiver to resize views for the screen.
        val displaySize = LayoutDisplaySize(this)
        // 1-based index of the glyph being drawn; the receiver closure captures this local, so it
        // keeps its value across broadcasts.
        var row: Int = 1
        // Throws ClassCastException if the application class is not GlyphDataManager.
        val drawManager = this.getApplication() as GlyphDataManager

        //　WindowManagerのLayoutParamsの設定を行い、スクリーンのtopに画面サイズのViewを作成
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // Android O and later require this overlay type for windows drawn over other apps.
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT

        //Viewをレイアウトサイズに設定
        params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        )

        //WindowManagerのインスタンス取得
        wm = this.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        //レイアウトファイル overlay.xml からViewを生成
        view = inflater.inflate(R.layout.overlay, null) as ViewGroup
        // Listeners are attached before the view is added to the window, so the buttons work from
        // the first frame.
        clickListener().invoke(view)

        //Viewの設定

        val btnSkip = view.findViewById<Button>(R.id.btn_skip)
        // Both buttons get the same MainButton sizing.
        displaySize.mSetLayoutProperty(btnSkip, LayoutDisplaySize.ViewParts.MainButton)
        val btnFinish = view.findViewById<Button>(R.id.btn_finish)
        displaySize.mSetLayoutProperty(btnFinish, LayoutDisplaySize.ViewParts.MainButton)

        //WindowManagerに対してViewを登録したLayoutParamsを渡す
        wm.addView(view, params)

        // Looked up after addView; the pen color and width come from the shared manager.
        val viewDraw = view.findViewById<PaintView>(R.id.view_draw)
        // Colour index 0 to 4 picks a resource; any other value leaves PaintView's own default
        // colour.
        when (drawManager.getLineColor()) {
            0 -> viewDraw.setViewColor(resources.getColor(R.color.btn_red))
            1 -> viewDraw.setViewColor(resources.getColor(R.color.btn_blue))
            2 -> viewDraw.setViewColor(resources.getColor(R.color.btn_green))
            3 -> viewDraw.setViewColor(resources.getColor(R.color.btn_yellow))
            4 -> viewDraw.setViewColor(resources.getColor(R.color.btn_white))
        }
        viewDraw.setViewPoint(drawManager.getLineWidth())

        // row was just set to 1, so this block always runs: it clears earlier glyphs and makes
        // slot 1 the highlighted top slot.
        if (row == 1) {
            drawManager.clearGlyph()
            val img_glyph1 = view.findViewById<ImageView>(R.id.imgViewGlyph1)
            displaySize.mSetLayoutProperty(img_glyph1, LayoutDisplaySize.ViewParts.GlyphViewTop)
            val img_glyph2 = view.findViewById<ImageView>(R.id.imgViewGlyph2)
            displaySize.mSetLayoutProperty(img_glyph2, LayoutDisplaySize.ViewParts.GlyphView)
            val img_glyph3 = view.findViewById<ImageView>(R.id.imgViewGlyph3)
            displaySize.mSetLayoutProperty(img_glyph3, LayoutDisplaySize.ViewParts.GlyphView)
            val img_glyph4 = view.findViewById<ImageView>(R.id.imgViewGlyph4)
            displaySize.mSetLayoutProperty(img_glyph4, LayoutDisplaySize.ViewParts.GlyphView)
            val img_glyph5 = view.findViewById<ImageView>(R.id.imgViewGlyph5)
            displaySize.mSetLayoutProperty(img_glyph5, LayoutDisplaySize.ViewParts.GlyphView)

            // Hides the slots beyond the row count; for example, a count of 3 hides slots 4 and 5.
            // A count outside 1 to 4 hides none.
            when (drawManager.getHackRow()) {
                1 -> {
                    img_glyph2.visibility = View.GONE
                    img_glyph3.visibility = View.GONE
                    img_glyph4.visibility = View.GONE
                    img_glyph5.visibility = View.GONE
                }
                2 -> {
                    img_glyph3.visibility = View.GONE
                    img_glyph4.visibility = View.GONE
                    img_glyph5.visibility = View.GONE
                }
                3 -> {
                    img_glyph4.visibility = View.GONE
                    img_glyph5.visibility = View.GONE
                }
                4 -> {
                    img_glyph5.visibility = View.GONE
                }
            }
        }


        receiver = object:BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                // The same action string is sent by both buttons; the flags tell them apart.
                if(intent?.action == "GLYPH_CAPTURE"){
                    val viewDraw = view.findViewById<PaintView>(R.id.view_draw)
                    // The line is cleared before the snapshot, so setGlyphEmpty always receives a
                    // blank bitmap of the view's size.
                    if(finishflg){ //終了ボタンが押された場合
                        viewDraw.clearLine()
                        drawManager.setGlyphEmpty(getViewBmp(viewDraw))
                        val intent = Intent(application, GlyphResultActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        stopSelf()
                    } else {
                        // A skip consumes the flag and stores nothing, but the row still advances
                        // below.
                        if (skipflg)
                            skipflg = false
                        else
                            drawManager.setGlyph(row, getViewBmp(viewDraw))
                        // Example with a row count of 3: at row 1 glyph 1 is stored and row
                        // becomes 2; at row 2 glyph 2 is stored, row becomes 3, and Skip is hidden
                        // because 3 equals the count.
                        if (drawManager.getHackRow() > row) {
                            viewDraw.clearLine()
                            row++
                            if (drawManager.getHackRow() == row)
                                btnSkip.visibility = View.GONE
                            val img_glyph1 = view.findViewById<ImageView>(R.id.imgViewGlyph1)
                            val img_glyph2 = view.findViewById<ImageView>(R.id.imgViewGlyph2)
                            val img_glyph3 = view.findViewById<ImageView>(R.id.imgViewGlyph3)
                            val img_glyph4 = view.findViewById<ImageView>(R.id.imgViewGlyph4)
                            val img_glyph5 = view.findViewById<ImageView>(R.id.imgViewGlyph5)

                            // Gives the previous slot plain GlyphView sizing and the new row's
                            // slot GlyphViewTop sizing, then calls updateViewLayout so the window
                            // applies the change.
                            when (row) {
                                2 -> {
                                    displaySize.mSetLayoutProperty(img_glyph1, LayoutDisplaySize.ViewParts.GlyphView)
                                    displaySize.mSetLayoutProperty(img_glyph2, LayoutDisplaySize.ViewParts.GlyphViewTop)
                                    wm.updateViewLayout(view, params)
                                }
                                3 -> {
                                    displaySize.mSetLayoutProperty(img_glyph2, LayoutDisplaySize.ViewParts.GlyphView)
                                    displaySize.mSetLayoutProperty(img_glyph3, LayoutDisplaySize.ViewParts.GlyphViewTop)
                                    wm.updateViewLayout(view, params)
                                }
                                4 -> {
                                    displaySize.mSetLayoutProperty(img_glyph3, LayoutDisplaySize.ViewParts.GlyphView)
                                    displaySize.mSetLayoutProperty(img_glyph4, LayoutDisplaySize.ViewParts.GlyphViewTop)
                                    wm.updateViewLayout(view, params)
                                }
                                5 -> {
                                    displaySize.mSetLayoutProperty(img_glyph4, LayoutDisplaySize.ViewParts.GlyphView)
                                    displaySize.mSetLayoutProperty(img_glyph5, LayoutDisplaySize.ViewParts.GlyphViewTop)
                                    wm.updateViewLayout(view, params)
                                }
                            }
                        } else if (drawManager.getHackRow() == row){
                            // Last row: after the glyph is stored (unless skipped), an empty
                            // bitmap is also recorded. row then moves past the count, so any
                            // further broadcast matches neither branch.
                            viewDraw.clearLine()
                            drawManager.setGlyphEmpty(getViewBmp(viewDraw))
                            row++
                            val intent = Intent(application, GlyphResultActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                            stopSelf()
                        }
                    }
                }
            }
        }
        val filter = IntentFilter()

        filter.addAction("GLYPH_CAPTURE")

        // Registered with the service context; onDestroy must unregister it, or the registration
        // leaks.
        registerReceiver(receiver, filter)

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Unregisters the receiver and removes the overlay; both fields must have been set by
     * onStartCommand.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        wm.removeView(view)
    }

    //Viewに対してのクリックリスナー設定
    private fun clickListener(): (View) -> Unit {
        // The lambda receives the inflated root and wires its two buttons; the long-click listener
        // returns false, so it never consumes the event.
        return { view ->
            // ルートViewにOnLongClickListenerを設定
            view.setOnLongClickListener { false }

            // Viewの中に定義してあるButtonオブジェクトを取得
            val btnSkip = view.findViewById<Button>(R.id.btn_skip)
            // Sets the flag before broadcasting so that the receiver sees it when the broadcast
            // arrives.
            btnSkip.setOnClickListener {
                skipflg = true
                val intent = Intent()
                intent.action = "GLYPH_CAPTURE"
                // Limiting delivery to this package means only this app's receivers get the
                // capture request.
                intent.setPackage("jp.norrilor.datdevelopment.hacktimer")
                this@LayerServicePaint.baseContext.sendBroadcast(intent)
            }

            val btnFinish = view.findViewById<Button>(R.id.btn_finish)
            // Same broadcast as Skip; finishflg makes the receiver end the session instead of
            // advancing.
            btnFinish.setOnClickListener {
                finishflg = true
                val intent = Intent()
                intent.action = "GLYPH_CAPTURE"
                intent.setPackage("jp.norrilor.datdevelopment.hacktimer")
                this@LayerServicePaint.baseContext.sendBroadcast(intent)

            }
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Draws the view's current contents into a new ARGB_8888 bitmap of its laid-out size.
     * Bitmap.createBitmap throws if the width or height is zero, for example before layout.
     */
    fun getViewBmp(view: View): Bitmap {
        //Bitmapの生成
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }



}
