/*
 * Lets the user edit the four slots of one row held by the application-wide GlyphDataManager. The
 * row comes from the "modrow" intent extra. Tapping a slot image stores its index in modpos and
 * opens one shared popup of choices; a long press clears the slot to 0. Picking a choice writes
 * its number into the manager at (row, modpos), reloads that slot's image from the manager and
 * closes the popup. LayoutDisplaySize sizes every view and spacer, and the end button goes back to
 * MainActivity and finishes this activity.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity

class ModActivity : AppCompatActivity() {
    /**
     * Slot index (1 to 4) that the popup choices write into. Each slot's click listener sets it
     * just before it shows the popup, so a choice always lands in the slot that was last tapped.
     * It starts at 1, but the popup only opens from a tap, so that start value is never the one a
     * choice uses.
     */
    var modpos: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mod)

        // If the extra is missing, row 1 is used. The value goes to the manager unchanged, with no
        // range check here.
        val modrow = intent.getIntExtra("modrow", 1)

        val layoutDisplaySize = LayoutDisplaySize(this)

        // Inflated once with no parent. The same popup and its choice views serve all four slots,
        // and modpos tells them which slot is being edited.
        val popupModLayout = layoutInflater.inflate(R.layout.popupwindows_mods, null)
        // The popup is sized to the window measurements from LayoutDisplaySize. A background is
        // set and outside touches are enabled, so tapping outside closes it without changing any
        // slot. Being focusable lets it take key events such as Back.
        val popupWindow = PopupWindow(this).apply {
            contentView = popupModLayout
            width = layoutDisplaySize.mGetWidthWindow()
            height = layoutDisplaySize.mGetHeightWindow()
            setBackgroundDrawable(this@ModActivity.getDrawable(R.drawable.popup_background))
            isOutsideTouchable = true
            isFocusable = true
        }

        // Used only as the anchor whose window the popup is shown in. Gravity.CENTER with offsets
        // 0,0 centres the popup on that window.
        val relativeMainLayout: RelativeLayout = findViewById(R.id.layout_mods)

        // This cast throws ClassCastException unless the app's Application class is a
        // GlyphDataManager. Because the manager is the application object, slot values written
        // here stay after this activity finishes.
        val manager = application as GlyphDataManager

        val imageView1: ImageView = findViewById(R.id.imgViewMod1)
        // The first image is read from the manager for (row, slot 1), so the screen opens with
        // whatever the slot already holds.
        imageView1.setImageBitmap(manager.getModNoImageRow(modrow,1))
        layoutDisplaySize.mSetLayoutProperty(imageView1, LayoutDisplaySize.ViewParts.ModView)
        // modpos must be set before the popup is shown, because the popup handlers read it when a
        // choice is picked.
        imageView1.setOnClickListener {
            modpos = 1
            popupWindow.showAtLocation(relativeMainLayout, Gravity.CENTER, 0, 0)
        }
        // Clearing writes 0 and shows manager.emptyImage directly, without reading the image back
        // from the manager. Returning true consumes the long press, so the click listener does not
        // also fire and open the popup.
        imageView1.setOnLongClickListener {
            manager.setModRow(modrow, 1, 0)
            imageView1.setImageBitmap(manager.emptyImage)
            true
        }

        // Slots 2, 3 and 4 repeat slot 1's steps exactly, with only the slot index changed. Any
        // change to one slot's behaviour has to be copied to all four.
        val imageView2: ImageView = findViewById(R.id.imgViewMod2)
        imageView2.setImageBitmap(manager.getModNoImageRow(modrow,2))
        layoutDisplaySize.mSetLayoutProperty(imageView2, LayoutDisplaySize.ViewParts.ModView)
        imageView2.setOnClickListener {
            modpos = 2
            popupWindow.showAtLocation(relativeMainLayout, Gravity.CENTER, 0, 0)
        }
        imageView2.setOnLongClickListener {
            manager.setModRow(modrow, 2, 0)
            imageView2.setImageBitmap(manager.emptyImage)
            true
        }

        val imageView3: ImageView = findViewById(R.id.imgViewMod3)
        imageView3.setImageBitmap(manager.getModNoImageRow(modrow,3))
        layoutDisplaySize.mSetLayoutProperty(imageView3, LayoutDisplaySize.ViewParts.ModView)
        imageView3.setOnClickListener {
            modpos = 3
            popupWindow.showAtLocation(relativeMainLayout, Gravity.CENTER, 0, 0)
        }
        imageView3.setOnLongClickListener {
            manager.setModRow(modrow, 3, 0)
            imageView3.setImageBitmap(manager.emptyImage)
            true
        }

        val imageView4: ImageView = findViewById(R.id.imgViewMod4)
        imageView4.setImageBitmap(manager.getModNoImageRow(modrow,4))
        layoutDisplaySize.mSetLayoutProperty(imageView4, LayoutDisplaySize.ViewParts.ModView)
        imageView4.setOnClickListener {
            modpos = 4
            popupWindow.showAtLocation(relativeMainLayout, Gravity.CENTER, 0, 0)
        }
        imageView4.setOnLongClickListener {
            manager.setModRow(modrow, 4, 0)
            imageView4.setImageBitmap(manager.emptyImage)
            true
        }

        // Spacers around the slot grid. view_space1 and view_space4 take the vertical spacer size,
        // and the others take the horizontal one.
        val viewSpace1 = findViewById<View>(R.id.view_space1)
        layoutDisplaySize.mSetLayoutProperty(viewSpace1, LayoutDisplaySize.ViewParts.ModViewSpaceVertical)
        val viewSpace2 = findViewById<View>(R.id.view_space2)
        layoutDisplaySize.mSetLayoutProperty(viewSpace2, LayoutDisplaySize.ViewParts.ModViewSpaceHorizontal)
        val viewSpace3 = findViewById<View>(R.id.view_space3)
        layoutDisplaySize.mSetLayoutProperty(viewSpace3, LayoutDisplaySize.ViewParts.ModViewSpaceHorizontal)
        val viewSpace4 = findViewById<View>(R.id.view_space4)
        layoutDisplaySize.mSetLayoutProperty(viewSpace4, LayoutDisplaySize.ViewParts.ModViewSpaceVertical)

        val viewSpacemod1 = findViewById<View>(R.id.view_spacemod1)
        layoutDisplaySize.mSetLayoutProperty(viewSpacemod1, LayoutDisplaySize.ViewParts.ModViewSpaceHorizontal)
        val viewSpacemod2 = findViewById<View>(R.id.view_spacemod2)
        layoutDisplaySize.mSetLayoutProperty(viewSpacemod2, LayoutDisplaySize.ViewParts.ModViewSpaceHorizontal)
        val viewSpacemod3 = findViewById<View>(R.id.view_spacemod3)
        layoutDisplaySize.mSetLayoutProperty(viewSpacemod3, LayoutDisplaySize.ViewParts.ModViewSpaceHorizontal)
        val viewSpacemod4 = findViewById<View>(R.id.view_spacemod4)
        layoutDisplaySize.mSetLayoutProperty(viewSpacemod4, LayoutDisplaySize.ViewParts.ModViewSpaceHorizontal)
        val viewSpacemod5 = findViewById<View>(R.id.view_spacemod5)
        layoutDisplaySize.mSetLayoutProperty(viewSpacemod5, LayoutDisplaySize.ViewParts.ModViewSpaceHorizontal)
        val viewSpacemod6 = findViewById<View>(R.id.view_spacemod6)
        layoutDisplaySize.mSetLayoutProperty(viewSpacemod6, LayoutDisplaySize.ViewParts.ModViewSpaceHorizontal)


        // Every choice follows the same three steps: store its number at (row, modpos), reload the
        // image for modpos from the manager, then dismiss. Example: tap slot 3, then pick this
        // one. setModRow(modrow, 3, ModItems.cHS.no) runs, imageView3 gets
        // getModNoImageRow(modrow, 3), and the popup closes.
        val imageViewCHS: ImageView = popupModLayout.findViewById(R.id.imgModcHS)
        layoutDisplaySize.mSetLayoutProperty(imageViewCHS, LayoutDisplaySize.ViewParts.ModSelect)
        imageViewCHS.setOnClickListener {
            manager.setModRow(modrow, modpos, GlyphDataManager.ModItems.cHS.no)
            // modpos is only ever set to 1 to 4, so exactly one slot image is refreshed. A new
            // slot would need its own branch here and in each of the other six choice handlers.
            when (modpos) {
                1 -> imageView1.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                2 -> imageView2.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                3 -> imageView3.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                4 -> imageView4.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
            }
            // Dismissing last means the refreshed image is already in place when the slot grid
            // shows again.
            popupWindow.dismiss()
        }
        val imageViewRHS: ImageView = popupModLayout.findViewById(R.id.imgModrHS)
        layoutDisplaySize.mSetLayoutProperty(imageViewRHS, LayoutDisplaySize.ViewParts.ModSelect)
        imageViewRHS.setOnClickListener {
            manager.setModRow(modrow, modpos, GlyphDataManager.ModItems.rHS.no)
            when (modpos) {
                1 -> imageView1.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                2 -> imageView2.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                3 -> imageView3.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                4 -> imageView4.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
            }
            popupWindow.dismiss()
        }
        // The remaining choices differ only in the ModItems number they write; the refresh and
        // dismiss steps are the same.
        val imageViewVRHS: ImageView = popupModLayout.findViewById(R.id.imgModvrHS)
        layoutDisplaySize.mSetLayoutProperty(imageViewVRHS, LayoutDisplaySize.ViewParts.ModSelect)
        imageViewVRHS.setOnClickListener {
            manager.setModRow(modrow, modpos, GlyphDataManager.ModItems.vrHS.no)
            when (modpos) {
                1 -> imageView1.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                2 -> imageView2.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                3 -> imageView3.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                4 -> imageView4.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
            }
            popupWindow.dismiss()
        }

        val imageViewCMH: ImageView = popupModLayout.findViewById(R.id.imgModcMH)
        layoutDisplaySize.mSetLayoutProperty(imageViewCMH, LayoutDisplaySize.ViewParts.ModSelect)
        imageViewCMH.setOnClickListener {
            manager.setModRow(modrow, modpos, GlyphDataManager.ModItems.cMH.no)
            when (modpos) {
                1 -> imageView1.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                2 -> imageView2.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                3 -> imageView3.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                4 -> imageView4.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
            }
            popupWindow.dismiss()
        }
        val imageViewRMH: ImageView = popupModLayout.findViewById(R.id.imgModrMH)
        layoutDisplaySize.mSetLayoutProperty(imageViewRMH, LayoutDisplaySize.ViewParts.ModSelect)
        imageViewRMH.setOnClickListener {
            manager.setModRow(modrow, modpos, GlyphDataManager.ModItems.rMH.no)
            when (modpos) {
                1 -> imageView1.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                2 -> imageView2.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                3 -> imageView3.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                4 -> imageView4.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
            }
            popupWindow.dismiss()
        }
        val imageViewVRMH: ImageView = popupModLayout.findViewById(R.id.imgModvrMH)
        layoutDisplaySize.mSetLayoutProperty(imageViewVRMH, LayoutDisplaySize.ViewParts.ModSelect)
        imageViewVRMH.setOnClickListener {
            manager.setModRow(modrow, modpos, GlyphDataManager.ModItems.vrMH.no)
            when (modpos) {
                1 -> imageView1.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                2 -> imageView2.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                3 -> imageView3.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                4 -> imageView4.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
            }
            popupWindow.dismiss()
        }

        // This choice stores 0, the same value a long press writes. Unlike the long press, it
        // reloads the image from the manager instead of using emptyImage.
        val imageViewAny: ImageView = popupModLayout.findViewById(R.id.imgModany)
        layoutDisplaySize.mSetLayoutProperty(imageViewAny, LayoutDisplaySize.ViewParts.ModSelect)
        imageViewAny.setOnClickListener {
            manager.setModRow(modrow, modpos, 0)
            when (modpos) {
                1 -> imageView1.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                2 -> imageView2.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                3 -> imageView3.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
                4 -> imageView4.setImageBitmap(manager.getModNoImageRow(modrow,modpos))
            }
            popupWindow.dismiss()
        }

        // All twelve popup spacers get the same ModSelectSpace size, so they can be resized
        // together through that one ViewParts value.
        val viewSpace11 = popupModLayout.findViewById<View>(R.id.view_space11)
        layoutDisplaySize.mSetLayoutProperty(viewSpace11, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace12 = popupModLayout.findViewById<View>(R.id.view_space12)
        layoutDisplaySize.mSetLayoutProperty(viewSpace12, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace13 = popupModLayout.findViewById<View>(R.id.view_space13)
        layoutDisplaySize.mSetLayoutProperty(viewSpace13, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace14 = popupModLayout.findViewById<View>(R.id.view_space14)
        layoutDisplaySize.mSetLayoutProperty(viewSpace14, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace21 = popupModLayout.findViewById<View>(R.id.view_space21)
        layoutDisplaySize.mSetLayoutProperty(viewSpace21, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace22 = popupModLayout.findViewById<View>(R.id.view_space22)
        layoutDisplaySize.mSetLayoutProperty(viewSpace22, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace23 = popupModLayout.findViewById<View>(R.id.view_space23)
        layoutDisplaySize.mSetLayoutProperty(viewSpace23, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace24 = popupModLayout.findViewById<View>(R.id.view_space24)
        layoutDisplaySize.mSetLayoutProperty(viewSpace24, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace31 = popupModLayout.findViewById<View>(R.id.view_space31)
        layoutDisplaySize.mSetLayoutProperty(viewSpace31, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace32 = popupModLayout.findViewById<View>(R.id.view_space32)
        layoutDisplaySize.mSetLayoutProperty(viewSpace32, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace33 = popupModLayout.findViewById<View>(R.id.view_space33)
        layoutDisplaySize.mSetLayoutProperty(viewSpace33, LayoutDisplaySize.ViewParts.ModSelectSpace)
        val viewSpace34 = popupModLayout.findViewById<View>(R.id.view_space34)
        layoutDisplaySize.mSetLayoutProperty(viewSpace34, LayoutDisplaySize.ViewParts.ModSelectSpace)

        val buttonEnd: Button = findViewById(R.id.btn_end)
        layoutDisplaySize.mSetLayoutProperty(buttonEnd, LayoutDisplaySize.ViewParts.MainButton)
        // MainActivity is started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required. Calling finish() afterwards removes this screen from
        // the back stack, so Back from MainActivity does not return here.
        buttonEnd.setOnClickListener {
            val intentNext = Intent(application, MainActivity::class.java)
            intentNext.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intentNext)
            finish()
        }
    }
}
