/*
 * Starts LayerServicePaint, then sends this activity's task to the background.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class GlyphActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_glyph)
        startService(Intent(this, LayerServicePaint::class.java))
        // Passing true moves the task back even if this is not its root activity.
        moveTaskToBack(true)

    }
}
