/*
 * Runs the tap, long-press and drag handlers for the overlay window owned by a LayerService.
 * invoke is called with the inflated root view; it looks up the row controls, applies the MainView
 * layout property from service.mLayout to nine of them, and attaches every listener. The handlers
 * share state held on the service (dispcount, dispmode, showcount, displayY, params, the three
 * timers and their click flags). They read the visible row count (1 to 3) from
 * service.mGlyphDataManager to decide which controls to show and how far to shift the window. Each
 * position change ends by passing service.params to updateViewLayout for service.view.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import jp.norrilor.datdevelopment.hacktimer.LayoutDisplaySize.ViewParts

/**
 * Implements (View) -> Unit so the service can call it like a function with the root view. The
 * lateinit fields are assigned only inside invoke, so reading one before invoke has run throws
 * UninitializedPropertyAccessException.
 */
class LayerServiceClickListener(private val service:LayerService): (View) -> Unit{

    /**
     * One mod image per row 1 to 3. Tapping an image opens ModActivity for that row; a long press
     * clears the row.
     */
    private lateinit var imgViewMods1 :ImageView
    private lateinit var imgViewMods2 :ImageView
    private lateinit var imgViewMods3 :ImageView
    private lateinit var imgBlank :ImageView
    private lateinit var imgBtnDirect :ImageButton
    /**
     * imgBtnMove, imgBtnEnd and imgBtnAdd are plain Buttons whose text and background are set in
     * code, while imgBtnDirect is an ImageButton whose arrow image is swapped.
     */
    private lateinit var imgBtnMove :Button
    private lateinit var imgBtnEnd :Button
    private lateinit var imgBtnAdd :Button

    /**
     * The menu row is visible whenever the panel is expanded, and in the collapsed state only
     * while dispmode is 1.
     */
    private lateinit var layoutMenu: LinearLayout

    private lateinit var imgBtnDelete :Button



    /**
     * Each call reassigns the fields and replaces every listener on the given view tree, so it
     * should run once per inflated layout.
     */
    override fun invoke(view: View){


        // Each view gets the same ViewParts.MainView property right after lookup; layoutMenu and
        // the timer buttons receive none.
        imgViewMods1 =view.findViewById(R.id.imgViewMods1)
        service.mLayout.mSetLayoutProperty(imgViewMods1,ViewParts.MainView)

        imgViewMods2 =view.findViewById(R.id.imgViewMods2)
        service.mLayout.mSetLayoutProperty(imgViewMods2,ViewParts.MainView)

        imgViewMods3 =view.findViewById(R.id.imgViewMods3)
        service.mLayout.mSetLayoutProperty(imgViewMods3,ViewParts.MainView)

        imgBtnDirect = view.findViewById(R.id.imgBtnDirect)
        service.mLayout.mSetLayoutProperty(imgBtnDirect,ViewParts.MainView)

        imgBtnAdd = view.findViewById(R.id.imgBtnAdd)
        service.mLayout.mSetLayoutProperty(imgBtnAdd,ViewParts.MainView)

        imgBtnDelete = view.findViewById(R.id.imgBtnDelete)
        service.mLayout.mSetLayoutProperty(imgBtnDelete,ViewParts.MainView)

        imgBlank = view.findViewById(R.id.imgBlank)
        service.mLayout.mSetLayoutProperty(imgBlank,ViewParts.MainView)

        imgBtnMove =view.findViewById(R.id.imgBtnMove)
        service.mLayout.mSetLayoutProperty(imgBtnMove,ViewParts.MainView)

        imgBtnEnd =view.findViewById(R.id.imgBtnEnd)
        service.mLayout.mSetLayoutProperty(imgBtnEnd,ViewParts.MainView)

        layoutMenu = view.findViewById(R.id.layout_Menu)


        // Toggles between expanded (showcount 1, double width) and collapsed (showcount 0, single
        // width), and counts taps toward a display-mode switch.
        imgBtnDirect.setOnClickListener {
            // layout_mainのLayoutParamsを取得
            val mainLayout =  view.findViewById<LinearLayout>(R.id.layout_main)
            // param is the live LayoutParams object; writing it back through the layoutParams
            // setter is what makes the new width take effect.
            val param = mainLayout.layoutParams
            var halfWidths = 2

            // 5回押すと表示モードを切り替えて保存
            service.dispcount++
            if(service.dispcount >= 5){
                service.dispcount = 0
                if(service.dispmode == 0){
                    service.dispmode = 1
                }else{
                    service.dispmode = 0
                }
                var itemSp: SharedPreferences =service.getSharedPreferences("HACKTIMER_POLE", Context.MODE_PRIVATE)
                var edit: SharedPreferences.Editor =itemSp.edit()
                edit.putInt("disp_mode",service.dispmode)
                // apply() writes asynchronously; the in-memory dispmode has already changed, so
                // the rest of this tap uses the new mode.
                edit.apply()
            }

            if(service.showcount == 0){
                // Trace starting from expanded with count 0: tap 1 gives 1 and collapses; tap 2
                // gives 2 and expands, so the count is pulled back to 1 here. The mode switch then
                // arrives on tap 6 instead of tap 5.
                if(service.dispcount == 2 ){
                    service.dispcount = 1
                }
                service.showcount = 1
                // Expanded width is twice mGetWidthMainView; the collapse branch restores it to
                // one width.
                param.width = service.mLayout.mGetWidthMainView() * 2

                mainLayout.layoutParams = param
                imgBtnDirect.setImageResource(R.drawable.dir_right)

                layoutMenu.visibility = View.VISIBLE

                // Move must be relabelled on every expand, because the collapsed dispmode-1 state
                // turns the same button into the btn_hack button.
                imgBtnMove.visibility =View.VISIBLE
                imgBtnMove.setText(R.string.btn_move)
                imgBtnMove.background = service.getDrawable(R.drawable.dir_move)
                imgBtnEnd.visibility =View.VISIBLE
                imgBtnEnd.setText(R.string.btn_end)
                imgBtnEnd.background = service.getDrawable(R.drawable.dir_stop)

                // Add is shown while there are fewer than 3 rows, Delete while there are more than
                // 1, and one mod image per visible row. halfWidths is -1, 1 or 2. Any other count
                // sets halfWidths 1 and leaves visibility as it was.
                when(service.mGlyphDataManager.getDispCount()){
                    1->{
                        imgBtnAdd.visibility =View.VISIBLE
                        imgBtnAdd.setText(R.string.btn_add)
                        imgBtnAdd.background = service.getDrawable(R.drawable.dir_down)

                        imgBtnDelete.visibility =View.GONE

                        imgViewMods1.visibility =View.VISIBLE
                        imgViewMods1.setImageBitmap(service.mGlyphDataManager.getModImageRow(1))
                        imgViewMods2.visibility =View.GONE
                        imgViewMods3.visibility =View.GONE
                        halfWidths = -1
                    }
                    2->{
                        imgBtnAdd.visibility =View.VISIBLE
                        imgBtnAdd.setText(R.string.btn_add)
                        imgBtnAdd.background = service.getDrawable(R.drawable.dir_down)

                        imgBtnDelete.visibility =View.VISIBLE
                        imgBtnDelete.setText(R.string.btn_delete)
                        imgBtnDelete.background = service.getDrawable(R.drawable.dir_up)

                        imgViewMods1.visibility =View.VISIBLE
                        imgViewMods1.setImageBitmap(service.mGlyphDataManager.getModImageRow(1))
                        imgViewMods2.visibility =View.VISIBLE
                        imgViewMods2.setImageBitmap(service.mGlyphDataManager.getModImageRow(2))
                        imgViewMods3.visibility =View.GONE
                        // layout_timer4 is shown for 2 and 3 rows; for 1 row it is left unchanged
                        // here, and Delete hides it when dropping from 2 rows to 1.
                        view.findViewById<LinearLayout>(R.id.layout_timer4).visibility =View.VISIBLE
                        halfWidths = 1
                    }
                    3->{
                        imgBtnAdd.visibility =View.GONE

                        imgBtnDelete.visibility =View.VISIBLE
                        imgBtnDelete.setText(R.string.btn_delete)
                        imgBtnDelete.background = service.getDrawable(R.drawable.dir_up)

                        imgViewMods1.visibility =View.VISIBLE
                        imgViewMods1.setImageBitmap(service.mGlyphDataManager.getModImageRow(1))
                        imgViewMods2.visibility =View.VISIBLE
                        imgViewMods2.setImageBitmap(service.mGlyphDataManager.getModImageRow(2))
                        imgViewMods3.visibility =View.VISIBLE
                        imgViewMods3.setImageBitmap(service.mGlyphDataManager.getModImageRow(3))
                        halfWidths = 2

                        view.findViewById<LinearLayout>(R.id.layout_timer4).visibility =View.VISIBLE
                    }
                    else ->{
                        halfWidths = 1
                    }
                }

                // Vertical offset is in half main-view widths, added to the saved displayY; with a
                // width of 200 and halfWidths 2 the window moves down 200 pixels, and halfWidths -1
                // moves it up 100.
                service.params.y = (service.displayY  + (service.mLayout.mGetWidthMainView() / 2 * halfWidths))
            }else{
                // Collapsing hides Add, Delete and all mod images whatever the row count. What
                // stays visible then depends on dispmode.
                service.showcount = 0
                param.width = service.mLayout.mGetWidthMainView()

                mainLayout.layoutParams = param
                imgBtnDirect.setImageResource(R.drawable.dir_left)

                imgBtnAdd.visibility =View.GONE
                imgViewMods1.visibility =View.GONE
                imgViewMods2.visibility =View.GONE
                imgViewMods3.visibility =View.GONE
                imgBtnDelete.visibility =View.GONE


                // In mode 1 the menu stays up with Move turned into the round btn_hack button and
                // End hidden. Tapping it opens GlyphActivity, because Move's click handler acts
                // only when dispmode is not 0.
                if(service.dispmode == 1){
                    layoutMenu.visibility = View.VISIBLE
                    imgBtnMove.setText(R.string.btn_hack)
                    imgBtnMove.background = (service.getDrawable(R.drawable.buttonround))
                    imgBtnMove.visibility =View.VISIBLE
                    imgBtnEnd.visibility =View.GONE
                    // Mode 1 reuses the expanded offsets (-1, 1, 2 for 1 to 3 rows). Mode 0 below
                    // uses 0, 2 and 3 instead.
                    when(service.mGlyphDataManager.getDispCount()){
                        1->{
                            halfWidths = -1
                        }
                        2->{
                            halfWidths = 1
                        }
                        3->{
                            halfWidths = 2
                        }
                        else ->{
                            halfWidths = 1
                        }
                    }
                }else{
                    // Mode 0 hides the whole menu, leaving only the timers and the direction
                    // button.
                    layoutMenu.visibility = View.GONE
                    imgBtnMove.visibility =View.GONE
                    imgBtnEnd.visibility =View.GONE


                    when(service.mGlyphDataManager.getDispCount()){
                        1->{
                            halfWidths = 0
                        }
                        2->{
                            halfWidths = 2
                        }
                        3->{
                            halfWidths = 3
                        }
                        else ->{
                            halfWidths = 1
                        }
                    }
                }

                // width / 2 truncates before the multiply: with width 201, mode 0 and 3 rows,
                // params.y = displayY + 100 * 3 = displayY + 300.
                service.params.y = (service.displayY  + (service.mLayout.mGetWidthMainView() / 2) * halfWidths)
            }
            // レイアウト変更を適用
            service.mWindowManager.updateViewLayout(service.view,service.params)
        }

        // Clears rows 1 to 3 in the data manager, then broadcasts HACKTIMER_SERVICE_END.
        // setPackage limits delivery to receivers inside this app's package.
        imgBtnEnd.setOnClickListener {

            service.dispcount = 0
            service.mGlyphDataManager.clearRow(1)
            service.mGlyphDataManager.clearRow(2)
            service.mGlyphDataManager.clearRow(3)

            var intent = Intent()
            intent.action="HACKTIMER_SERVICE_END"

            intent.setPackage("jp.norrilor.datdevelopment.hacktimer")

            service.baseContext.sendBroadcast(intent)
        }

        // Only acts when dispmode is not 0. It stops the service and starts GlyphActivity;
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context. In mode
        // 0 a tap only resets dispcount.
        imgBtnMove.setOnClickListener {
            service.dispcount = 0
            if(service.dispmode != 0){
                service.stopSelf()

                var intent = Intent(service.application, GlyphActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                service.startActivity(intent)
            }
        }

        // A long press installs a drag listener on Move, replacing any earlier one. It stays
        // attached afterwards, so later drags on Move keep moving the window and saving displayY.
        // Returning false leaves the long click unconsumed.
        imgBtnMove.setOnLongClickListener {


            imgBtnMove.setOnTouchListener(fun (v: View, e: MotionEvent): Boolean {
                var halfWidths = 1
                // Y is the finger's raw screen y measured from mid-screen: with a display height
                // of 2000 and the finger at 1300, Y = 300.
                val Y = e.rawY.toInt() - (service.displaySize.y / 2)

                when(e.action){
                    MotionEvent.ACTION_MOVE->{
                        // レイアウトを更新
                        when(service.mGlyphDataManager.getDispCount()){
                            1->{
                                halfWidths = 2
                            }
                            2->{
                                halfWidths = 4
                            }
                            3->{
                                halfWidths = 5
                            }
                            else ->{
                                halfWidths = 1
                            }
                        }
                        service.params.y = Y + (service.mLayout.mGetWidthMainView() / 2 * halfWidths)
                        service.mWindowManager.updateViewLayout(service.view,service.params)
                    }
                    MotionEvent.ACTION_UP->{
                        // On release, every count from 1 to 3 uses 3 half widths. With width 200
                        // and Y 300, displayY becomes 600, the base that the Direct, Add and
                        // Delete handlers add their offsets to.
                        when(service.mGlyphDataManager.getDispCount()){
                            1->{
                                halfWidths = 3
                            }
                            2->{
                                halfWidths = 3
                            }
                            3->{
                                halfWidths = 3
                            }
                            else ->{
                                halfWidths = 1
                            }
                        }
                        service.displayY = (Y  + (service.mLayout.mGetWidthMainView() / 2 * halfWidths))


                        // Persisting disp_y keeps the dragged position in the same preferences
                        // file as disp_mode.
                        val itemSp: SharedPreferences = service.getSharedPreferences("HACKTIMER_POLE", Context.MODE_PRIVATE)
                        val edit = itemSp.edit()
                        edit.putInt("disp_y", (service.displayY))
                        edit.apply()

                    }
                }
                // Returning false lets the button keep handling the touch itself, so pressed
                // states and click detection still run.
                return false
            })
            return@setOnLongClickListener false
        }

        // btnTimer2 and btnTimer3 repeat this logic with their own row number, timer field and
        // click flag. Only row 3's long press also resets dispcount.
        var btnTimer1 = view.findViewById<Button>(R.id.btn_timer1)

        btnTimer1.setOnClickListener(fun (v:View) {
            service.dispcount = 0
            // mTimer1Click is the running flag. Cancelling keeps the tenths last saved by onTick,
            // so the next tap resumes from that value rather than restarting.
            if (service.mTimer1Click != 0) {
                service.mTimer1Click = 0
                service.timer1.cancel()
            } else {
                service.mTimer1Click = 1
                // タイマーをスタート
                val tim:Long = service.mGlyphDataManager.getGlyphTimeRow(1).toLong() * 100
                service.timer1 = object : CountDownTimer(tim, 100) {
                    // インターバルで呼ばれる
                    override fun onTick(millisUntilFinished: Long) {
                        // Saves the remaining tenths each tick and shows seconds with three digits
                        // plus one tenth digit. 123450 ms remaining gives 1234 tenths and the text
                        // "123.4"; a partial tenth is truncated.
                        service.mGlyphDataManager.setGlyphTimeRow(1,(millisUntilFinished / 100).toInt())
                        btnTimer1.text = "%1\$03d.%2\$01d".format(
                            (millisUntilFinished / 100) / 10,
                            (millisUntilFinished / 100) % 10
                        )
                    }

                    // カウントダウン終了後に呼ばれる
                    override fun onFinish() {
                        // On completion the stored time is cleared, setHackCountRow updates the
                        // row, and the button shows the txt_bo1 text over the value from
                        // getHackCountAfterRow.
                        service.mGlyphDataManager.clearGlyphTimeRow(1)
                        service.mGlyphDataManager.setHackCountRow(1)

                        btnTimer1.text = service.getString(R.string.txt_bo1) + '\n' + service.mGlyphDataManager.getHackCountAfterRow(1)
                        service.mTimer1Click = 0

                        // VibrationEffect exists only from API 26 (O), so older devices fall back
                        // to the one-second vibrate(long) call.
                        val vibrator = service.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            // 非推奨のAPI
                            vibrator.vibrate(1000)
                        }
                    }
                }
                service.timer1.start()
            }

        })
        // Cancels a running countdown, clears the row's time, and then resets the hack count when
        // getHackCountAfterRow is 0 or calls setHackCountRow otherwise. Returning true consumes
        // the long press so no click follows it.
        btnTimer1.setOnLongClickListener(fun (v:View): Boolean {
            if (service.mTimer1Click != 0) {
                service.timer1.cancel()
            }
            service.mTimer1Click = 0
            service.mGlyphDataManager.clearGlyphTimeRow(1)

            if(service.mGlyphDataManager.getHackCountAfterRow(1) == 0){
                service.mGlyphDataManager.clearHackCountRow(1)
            }else{
                service.mGlyphDataManager.setHackCountRow(1)
            }
            btnTimer1.text = service.getString(R.string.txt_bo1) + '\n' +service.mGlyphDataManager.getHackCountAfterRow(1)

            return true
        })


        // Stops the overlay service and opens ModActivity with the modrow extra set to 1; rows 2
        // and 3 pass 2 and 3.
        imgViewMods1.setOnClickListener {
            service.dispcount = 0
            service.stopSelf()
            var intent = Intent(service.application, ModActivity::class.java)
            intent.putExtra("modrow",1)

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            service.startActivity(intent)
        }

        // Clears the whole row and redraws the image from getModImageRow so the view matches the
        // cleared data.
        imgViewMods1.setOnLongClickListener(fun (v:View): Boolean {
            service.mGlyphDataManager.clearRow(1)
            imgViewMods1 .setImageBitmap(service.mGlyphDataManager.getModImageRow(1))
            return true
        })

        // Same pattern as row 1 with row 2, timer2 and mTimer2Click.
        var btnTimer2 = view.findViewById<Button>(R.id.btn_timer2)
        btnTimer2.setOnClickListener(fun (v:View) {
            service.dispcount = 0
            if (service.mTimer2Click != 0) {
                service.mTimer2Click = 0
                service.timer2.cancel()
            } else {
                service.mTimer2Click = 1
                // タイマーをスタート
                val tim:Long = service.mGlyphDataManager.getGlyphTimeRow(2).toLong() * 100
                // Same tenths-to-milliseconds conversion as row 1: stored tenths times 100,
                // ticking every 100 ms.
                service.timer2 = object : CountDownTimer(tim , 100) {
                    // インターバルで呼ばれる
                    override fun onTick(millisUntilFinished: Long) {
                        service.mGlyphDataManager.setGlyphTimeRow(2,(millisUntilFinished / 100).toInt())
                        btnTimer2.text ="%1\$03d.%2\$01d".format((millisUntilFinished / 100)/10,(millisUntilFinished / 100)%10)
                    }

                    // カウントダウン終了後に呼ばれる
                    override fun onFinish() {
                        service.mGlyphDataManager.clearGlyphTimeRow(2)
                        service.mGlyphDataManager.setHackCountRow(2)

                        btnTimer2.text = service.getString(R.string.txt_bo1) + '\n' + service.mGlyphDataManager.getHackCountAfterRow(2)
                        service.mTimer2Click= 0

                        val vibrator = service.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            // 非推奨のAPI
                            vibrator.vibrate(1000)
                        }
                    }
                }
                service.timer2.start()
            }
        })

        // Same reset as row 1's long press, for row 2.
        btnTimer2.setOnLongClickListener(fun (v:View): Boolean {
            if (service.mTimer2Click != 0) {
                service.timer2.cancel()
            }
            service.mTimer2Click = 0
            service.mGlyphDataManager.clearGlyphTimeRow(2)

            if(service.mGlyphDataManager.getHackCountAfterRow(2) == 0){
                service.mGlyphDataManager.clearHackCountRow(2)
            }else{
                service.mGlyphDataManager.setHackCountRow(2)
            }
            btnTimer2.text = service.getString(R.string.txt_bo1) + '\n' + service.mGlyphDataManager.getHackCountAfterRow(2)

            return true
        })


        // Opens ModActivity for row 2 after stopping the service.
        imgViewMods2.setOnClickListener {
            service.dispcount = 0
            service.stopSelf()
            var intent = Intent(service.application, ModActivity::class.java)
            intent.putExtra("modrow",2)

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            service.startActivity(intent)
        }

        // Clears row 2 and refreshes its image.
        imgViewMods2.setOnLongClickListener(fun (v:View): Boolean {
            service.mGlyphDataManager.clearRow(2)
            imgViewMods2.setImageBitmap(service.mGlyphDataManager.getModImageRow(2))
            return true
        })

        // Same pattern as row 1 with row 3, timer3 and mTimer3Click.
        var btnTimer3 = view.findViewById<Button>(R.id.btn_timer3)
        btnTimer3.setOnClickListener(fun (v:View) {
            service.dispcount = 0

            if (service.mTimer3Click != 0) {
                service.mTimer3Click= 0
                service.timer3.cancel()
            } else {
                service.mTimer3Click = 1
                // タイマーをスタート
                val tim:Long = service.mGlyphDataManager.getGlyphTimeRow(3).toLong() * 100
                service.timer3 = object : CountDownTimer(tim, 100) {
                    // インターバルで呼ばれる
                    override fun onTick(millisUntilFinished: Long) {
                        service.mGlyphDataManager.setGlyphTimeRow(3,(millisUntilFinished / 100).toInt())
                        btnTimer3.text =  "%1\$03d.%2\$01d".format((millisUntilFinished / 100)/10,(millisUntilFinished / 100)%10)
                    }

                    // カウントダウン終了後に呼ばれる
                    override fun onFinish() {
                        service.mGlyphDataManager.clearGlyphTimeRow(3)
                        service.mGlyphDataManager.setHackCountRow(3)

                        btnTimer3.text = service.getString(R.string.txt_bo1) + '\n' + service.mGlyphDataManager.getHackCountAfterRow(3)
                        service.mTimer3Click = 0

                        val vibrator = service.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            // 非推奨のAPI
                            vibrator.vibrate(1000)
                        }
                    }
                }
                service.timer3.start()
            }
        })
        // Unlike rows 1 and 2, this long press also resets dispcount, breaking a tap sequence on
        // the direction button.
        btnTimer3.setOnLongClickListener(fun (v:View): Boolean {
            service.dispcount = 0
            if (service.mTimer3Click != 0) {
                service.timer3.cancel()
            }
            service.mTimer3Click= 0
            service.mGlyphDataManager.clearGlyphTimeRow(3)

            if(service.mGlyphDataManager.getHackCountAfterRow(3) == 0){
                service.mGlyphDataManager.clearHackCountRow(3)
            }else{
                service.mGlyphDataManager.setHackCountRow(3)
            }
            btnTimer3.text = service.getString(R.string.txt_bo1) + '\n' + service.mGlyphDataManager.getHackCountAfterRow(3)


            return true
        })



        // Opens ModActivity for row 3 after stopping the service.
        imgViewMods3.setOnClickListener {
            service.dispcount = 0
            service.stopSelf()
            var intent = Intent(service.application, ModActivity::class.java)
            intent.putExtra("modrow",3)

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            service.startActivity(intent)
        }

        // Clears row 3 and refreshes its image.
        imgViewMods3.setOnLongClickListener(fun (v:View): Boolean {
            service.mGlyphDataManager.clearRow(3)
            imgViewMods3.setImageBitmap(service.mGlyphDataManager.getModImageRow(3))
            return true
        })

        // Grows the panel by one row. From 1 row it reveals row 2, layout_timer4 and Delete; from
        // 2 rows it reveals row 3 and blanks Add (blank drawable, empty text) instead of hiding
        // it. At 3 rows nothing changes, but the position is still recomputed.
        imgBtnAdd.setOnClickListener {
            service.dispcount = 0

            when (service.mGlyphDataManager.getDispCount()) {
                1 -> {
                    view.findViewById<LinearLayout>(R.id.layout_timer2).visibility =View.VISIBLE
                    btnTimer2.visibility =View.VISIBLE
                    imgViewMods2.visibility =View.VISIBLE

                    view.findViewById<LinearLayout>(R.id.layout_timer4).visibility =View.VISIBLE

                    imgBtnDelete.background = service.getDrawable(R.drawable.dir_up)
                    imgBtnDelete.setText(R.string.btn_delete)
                    imgBtnDelete.visibility =View.VISIBLE

                    service.mGlyphDataManager.addDispCount()
                }
                2 -> {
                    view.findViewById<LinearLayout>(R.id.layout_timer3).visibility =View.VISIBLE
                    btnTimer3.visibility =View.VISIBLE
                    imgViewMods3.visibility =View.VISIBLE

                    imgBtnAdd.background = service.getDrawable(R.drawable.blank)
                    imgBtnAdd.text = ""
                    service.mGlyphDataManager.addDispCount()
                }
            }
            // Uses the count after addDispCount: with width 200, going from 1 to 2 rows gives
            // displayY + 100, and from 2 to 3 gives displayY + 200. These match the expanded
            // offsets for 2 and 3 rows.
            val offset = service.mLayout.mGetWidthMainView() / 2 *(service.mGlyphDataManager.getDispCount() - 1)
            service.params.y = (service.displayY + offset)

            // レイアウト変更を適用
            service.mWindowManager.updateViewLayout(service.view, service.params)
        }

        // Shrinks the panel by one row. From 2 rows it hides row 2, layout_timer4 and Delete; from
        // 3 rows it hides row 3 and restores Add. At 1 row nothing is removed and the offset is 0.
        imgBtnDelete.setOnClickListener {
            var halfWidths : Int
            service.dispcount = 0

            when (service.mGlyphDataManager.getDispCount()) {
                1 -> {
                    halfWidths = 0
                }
                2 -> {
                    service.mGlyphDataManager.deleteDispCount()

                    imgViewMods2.visibility =View.GONE
                    view.findViewById<LinearLayout>(R.id.layout_timer2).visibility =View.GONE
                    imgBtnDelete.visibility =View.GONE

                    view.findViewById<LinearLayout>(R.id.layout_timer4).visibility =View.GONE
                    halfWidths = -1
                }
                3 -> {
                    service.mGlyphDataManager.deleteDispCount()

                    imgViewMods3.visibility =View.GONE
                    view.findViewById<LinearLayout>(R.id.layout_timer3).visibility =View.GONE
                    imgBtnAdd.visibility =View.VISIBLE
                    imgBtnAdd.background = service.getDrawable(R.drawable.dir_down)
                    imgBtnAdd.setText(R.string.btn_add)
                    halfWidths = 1
                }
                else -> {
                    halfWidths = 1
                }
            }
            // With width 200, dropping from 2 rows to 1 gives displayY - 100 and from 3 to 2 gives
            // displayY + 100, the expanded values for the new count.
            service.params.y = (service.displayY + (service.mLayout.mGetWidthMainView() / 2 * halfWidths))

            // レイアウト変更を適用
            service.mWindowManager.updateViewLayout(service.view, service.params)
        }
    }
}
