/*
 * Starts LayerServiceResult, then moves this activity's task to the background.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class GlyphResultActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_glyphresult)
        startService(Intent(this, LayerServiceResult::class.java))
        moveTaskToBack(true)

    }
    override fun onDestroy() {
        // Stops the service started in onCreate, so it runs no longer than this activity.
        stopService(Intent(this, LayerServiceResult::class.java))
        super.onDestroy()
    }

}
