/*
 * Runs a started service that floats a window over other apps with up to three countdown buttons,
 * a direction image and, in one mode, a menu. On the first start it inflates the layout, reads the
 * display mode and saved vertical offset from the HACKTIMER_POLE preferences, and resumes a
 * CountDownTimer for each shown row whose getGlyphTimePastRow value is nonzero. Each tick writes
 * the remaining tenths of a second back to GlyphDataManager and shows them on the row's button.
 * When a timer ends it clears the row, records and shows a hack count and vibrates. The
 * mTimerNClick flags record which timers are live, and onDestroy cancels only those before
 * removing the window.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

/**
 * オーバーレイするViewを生成するサービスクラス
 */
class LayerService : Service() {
    /**
     * Marks a missing disp_y preference, because a real saved offset may be zero or negative.
     */
    private val POLE_DEFAULT_VALUE: Int = 99999
    lateinit var mWindowManager: WindowManager
    lateinit var view: ViewGroup
    lateinit var params: WindowManager.LayoutParams
    var dispmode: Int = 0
    var dispcount: Int = 0
    var displayY: Int = 0
    lateinit var displaySize: Point
    /**
     * Set to 1 just before the matching timer is built and started, and reset to 0 in its
     * onFinish. onDestroy reads it so it never cancels a timer that has ended or whose lateinit
     * field was never assigned.
     */
    var mTimer1Click: Int = 0
    var mTimer2Click: Int = 0
    var mTimer3Click: Int = 0
    lateinit var mGlyphDataManager: GlyphDataManager
    lateinit var mLayout: LayoutDisplaySize
    lateinit var timer1: CountDownTimer
    lateinit var timer2: CountDownTimer
    lateinit var timer3: CountDownTimer
    var showcount: Int = 0

    /**
     * Returning null means clients cannot bind; the service only works through start requests.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while the overlay and its timers run keeps them as they are, rather than adding
        // a second overlay.
        if (this::view.isInitialized) {
            return super.onStartCommand(intent, flags, startId)
        }
        // The cast throws ClassCastException unless the manifest's application class is
        // GlyphDataManager, which holds the timer rows shared with the rest of the app.
        mGlyphDataManager = application as GlyphDataManager
        mLayout = LayoutDisplaySize(this)

        // インフレーター取得
        val inflater = LayoutInflater.from(this)

        // タイプ設定
        val type: Int
        // TYPE_SYSTEM_ALERT is deprecated for apps from Android 8.0, so newer systems get the
        // overlay type instead; both need the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0以降
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }

        // LayoutParamsの設定
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // WindowManagerを取得
        mWindowManager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // 表示枠のサイズを取得
        val display = mWindowManager.defaultDisplay
        // The full display size is kept for the horizontal position of the window set further
        // down.
        displaySize = Point()
        display.getSize(displaySize)

        // インフレートする
        view = inflater.inflate(R.layout.main, null) as ViewGroup

        // Hands the inflated root to the listener object built from this service, before the
        // buttons are configured below.
        clickListener().invoke(view)

        // disp_mode
        val spdataopen = getSharedPreferences("HACKTIMER_POLE", Context.MODE_PRIVATE)
        // A disp_mode of 1 shows the menu and move button; any other value, or no saved value,
        // hides them.
        dispmode = spdataopen.getInt("disp_mode", 0)

        // dispcount
        dispcount = 0

        // Set Direction Image
        var btnDirect: ImageButton = view.findViewById<ImageButton>(R.id.imgBtnDirect)
        mLayout.mSetLayoutProperty(btnDirect, LayoutDisplaySize.ViewParts.MainView)
        btnDirect.setImageResource(R.drawable.dir_left)

        // Timer1
        var btnTimer1: Button = view.findViewById<Button>(R.id.btn_timer1)
        mLayout.mSetLayoutProperty(btnTimer1, LayoutDisplaySize.ViewParts.MainView)
        // Only a nonzero value resumes the countdown; otherwise the button keeps whatever text the
        // layout gives it.
        if (mGlyphDataManager.getGlyphTimePastRow(1) != 0) {
            mTimer1Click = 1
            var startTenths = mGlyphDataManager.getGlyphTimeRow(1)
            // The stored value is in tenths of a second, so 1234 becomes 123400 ms with a tick
            // every 100 ms; toLong keeps the product from overflowing Int.
            timer1 = object : CountDownTimer(startTenths.toLong() * 100, 100) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division truncates, so 123350 ms left gives 1233 tenths. Writing it
                    // back lets a later start resume from here.
                    var tenths = (millisUntilFinished / 100).toInt()
                    mGlyphDataManager.setGlyphTimeRow(1, tenths)
                    // Shows whole seconds padded to three digits and one tenth digit, for example
                    // 57 tenths as "005.7" and 1233 as "123.3".
                    btnTimer1.setText(String.format("%1\$03d.%2\$01d", tenths / 10, tenths % 10))
                }

                // The row is cleared before the hack count is set and read back, and the result is
                // shown under the txt_bo1 label on two lines.
                override fun onFinish() {
                    mGlyphDataManager.clearGlyphTimeRow(1)
                    mGlyphDataManager.setHackCountRow(1)
                    btnTimer1.setText(this@LayerService.getString(R.string.txt_bo1) + '\n' +
                            mGlyphDataManager.getHackCountAfterRow(1))
                    mTimer1Click = 0
                    // Vibrates once for one second, using VibrationEffect where it exists and the
                    // older duration call before Android 8.0.
                    val vib = getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vib.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        vib.vibrate(1000)
                    }
                }
            }
            timer1.start()
        }

        // Timer2
        var btnTimer2: Button = view.findViewById<Button>(R.id.btn_timer2)
        mLayout.mSetLayoutProperty(btnTimer2, LayoutDisplaySize.ViewParts.MainView)
        // With a display count of 1 only the first row is used, so timer2 is never created and
        // mTimer2Click stays 0.
        if (mGlyphDataManager.getDispCount() == 1) {
            btnTimer2.setVisibility(View.GONE)
        } else {
            view.findViewById<LinearLayout>(R.id.layout_timer2).setVisibility(View.VISIBLE)
            btnTimer2.setVisibility(View.VISIBLE)

            if (mGlyphDataManager.getGlyphTimePastRow(2) != 0) {
                mTimer2Click = 1
                var startTenths = mGlyphDataManager.getGlyphTimeRow(2)
                timer2 = object : CountDownTimer(startTenths.toLong() * 100, 100) {
                    override fun onTick(millisUntilFinished: Long) {
                        var tenths = (millisUntilFinished / 100).toInt()
                        mGlyphDataManager.setGlyphTimeRow(2, tenths)
                        btnTimer2.setText(
                            String.format(
                                "%1\$03d.%2\$01d",
                                tenths / 10,
                                tenths % 10
                            )
                        )
                    }

                    override fun onFinish() {
                        mGlyphDataManager.clearGlyphTimeRow(2)
                        mGlyphDataManager.setHackCountRow(2)
                        btnTimer2.setText(this@LayerService.getString(R.string.txt_bo1) + '\n' +
                                mGlyphDataManager.getHackCountAfterRow(2))
                        mTimer2Click = 0
                        val vib = getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vib.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            vib.vibrate(1000)
                        }
                    }
                }
                timer2.start()
            }
        }

        // Timer3
        var btnTimer3: Button = view.findViewById<Button>(R.id.btn_timer3)
        mLayout.mSetLayoutProperty(btnTimer3, LayoutDisplaySize.ViewParts.MainView)

        // The third row is hidden for counts 1 and 2 and shown for any other value, including 0.
        when(mGlyphDataManager.getDispCount()) {
            1, 2 -> {
                btnTimer3.setVisibility(View.GONE)
            }
            else -> {
                view.findViewById<LinearLayout>(R.id.layout_timer3).setVisibility(View.VISIBLE)
                btnTimer3.setVisibility(View.VISIBLE)

                if (mGlyphDataManager.getGlyphTimePastRow(3) != 0) {
                    mTimer3Click = 1
                    var startTenths = mGlyphDataManager.getGlyphTimeRow(3)
                    timer3 = object : CountDownTimer(startTenths.toLong() * 100, 100) {
                        override fun onTick(millisUntilFinished: Long) {
                            var tenths = (millisUntilFinished / 100).toInt()
                            mGlyphDataManager.setGlyphTimeRow(3, tenths)
                            btnTimer3.setText(
                                String.format(
                                    "%1\$03d.%2\$01d",
                                    tenths / 10,
                                    tenths % 10
                                )
                            )
                        }

                        override fun onFinish() {
                            mGlyphDataManager.clearGlyphTimeRow(3)
                            mGlyphDataManager.setHackCountRow(3)
                            btnTimer3.setText(this@LayerService.getString(R.string.txt_bo1) + '\n' +
                                    mGlyphDataManager.getHackCountAfterRow(3))
                            mTimer3Click = 0
                            val vib = getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vib.vibrate(
                                    VibrationEffect.createOneShot(
                                        1000,
                                        VibrationEffect.DEFAULT_AMPLITUDE
                                    )
                                )
                            } else {
                                vib.vibrate(1000)
                            }
                        }
                    }
                    timer3.start()
                }
            }
        }

        var btnMove: Button = view.findViewById<Button>(R.id.imgBtnMove)
        mLayout.mSetLayoutProperty(btnMove, LayoutDisplaySize.ViewParts.MainView)
        var btnEnd: Button = view.findViewById<Button>(R.id.imgBtnEnd)
        mLayout.mSetLayoutProperty(btnEnd, LayoutDisplaySize.ViewParts.MainView)
        var layMenu: LinearLayout = view.findViewById<LinearLayout>(R.id.layout_Menu)
        // In mode 1 the end button keeps the visibility set in the layout; only in other modes is
        // it forced to GONE.
        if (dispmode == 1) {
            layMenu.setVisibility(View.VISIBLE)
            btnMove.setText(R.string.btn_hack)
            btnMove.setBackground(getDrawable(R.drawable.buttonround))
            btnMove.setVisibility(View.VISIBLE)
        } else {
            layMenu.setVisibility(View.GONE)
            btnMove.setVisibility(View.GONE)
            btnEnd.setVisibility(View.GONE)
        }

        // get saved Y Position
        params.x = displaySize.x / 2 + mLayout.mGetWidthMainView() * 2
        // The saved value is adjusted by half the main view width per row relative to the layout.
        // With a width of 100 and a count of 3, mode 1 adds 50 and other modes add 100.
        displayY = spdataopen.getInt("disp_y", POLE_DEFAULT_VALUE)
        if (displayY != POLE_DEFAULT_VALUE) {
            if (dispmode == 1) {
                // The half width is divided first with integer division, so a width of 101 gives
                // steps of 50.
                params.y = displayY + mLayout.mGetWidthMainView() / 2 * (mGlyphDataManager.getDispCount() - 2)
            } else {
                params.y = displayY + mLayout.mGetWidthMainView() / 2 * (mGlyphDataManager.getDispCount() - 1)
            }
        } else {
            // Without a saved value, counts 1 to 3 start six half widths above the centre (width
            // 100 gives -300); any other count starts at 0, and the same per-row offset is then
            // added.
            when (mGlyphDataManager.getDispCount()) {
                1, 2, 3 -> {
                    displayY = mLayout.mGetWidthMainView() / 2 * -6
                }
                else -> {
                    displayY = 0
                }
            }
            if (dispmode == 1) {
                params.y = displayY + mLayout.mGetWidthMainView() / 2 * (mGlyphDataManager.getDispCount() - 2)
            } else {
                params.y = displayY + mLayout.mGetWidthMainView() / 2 * (mGlyphDataManager.getDispCount() - 1)
            }
        }

        // ViewをWindowManagerに追加する
        mWindowManager.addView(view, params)

        // The base implementation returns the default start mode, so the system may restart the
        // service with a null intent; the intent is never read here.
        return super.onStartCommand(intent, flags, startId)

    }

    /**
     * Cancelling live timers first stops further ticks from writing to GlyphDataManager and to
     * buttons that are about to leave the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(mTimer1Click != 0) {
            timer1.cancel()
        }
        if(mTimer2Click != 0) {
            timer2.cancel()
        }
        if(mTimer3Click != 0) {
            timer3.cancel()
        }
        // Removes the window added in onStartCommand; this call expects the view and window
        // manager to have been set there.
        mWindowManager.removeView(view)
    }

    /**
     * Wraps the service in a LayerServiceClickListener, which onStartCommand then calls as a
     * function on the inflated view.
     */
    private fun clickListener(): (View) -> Unit {
        return LayerServiceClickListener(this)
    }
}
