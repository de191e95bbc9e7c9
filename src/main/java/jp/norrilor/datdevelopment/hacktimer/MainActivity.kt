/*
 * Entry activity that starts LayerService when overlay permission is granted, and otherwise opens
 * the system screen to grant it for this package. Its receiver is registered in onCreate and
 * unregistered in onDestroy, so it can hear the end broadcast only while this activity exists.
 */
package jp.norrilor.datdevelopment.hacktimer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: starts the floating timer overlay (or asks for the overlay permission first), and
 * stops it again when the overlay's end button broadcasts HACKTIMER_SERVICE_END.
 */
class MainActivity : AppCompatActivity() {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            stopService(Intent(this@MainActivity, LayerService::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // On the permission branch no service is started, and onCreate holds no later check for
        // the grant.
        if (Settings.canDrawOverlays(this)) {
            startService(Intent(this, LayerService::class.java))
        } else {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        registerReceiver(receiver, IntentFilter("HACKTIMER_SERVICE_END"))
        // moveTaskToBack hides the activity without finishing it, so the receiver registered just
        // above stays registered.
        moveTaskToBack(true)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }
}
