/*
 * Shows a reminder over the lock screen as a dialog that back presses and outside taps cannot
 * cancel. Pressing OK sends an acknowledgement broadcast to NotificationReceiver, and any
 * dismissal closes the activity.
 */
package com.example.agendavocale

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class PromemoriaPopupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setShowWhenLocked and setTurnScreenOn exist from API 27; the window flags below cover
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        val reminderId = intent.getLongExtra("reminderId", -1L)
        val message = intent.getStringExtra("message") ?: "Promemoria"

        AlertDialog.Builder(this)
            .setTitle("Promemoria")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.action_ok_ho_capito)) { _, _ ->
                sendAck(reminderId)
                finish()
            }
            .setOnDismissListener {
                // The positive button also dismisses the dialog, so this listener runs after an OK
                // click too.
                finish()
            }
            .show()
    }

    private fun sendAck(reminderId: Long) {
        // -1 is the default when the intent carries no reminderId, so no acknowledgement is sent.
        if (reminderId == -1L) return

        val ackIntent = Intent(this, NotificationReceiver::class.java).apply {
            putExtra("action", "reminder_ack")
            putExtra("isPromemoria", true)
            putExtra("reminderId", reminderId)
        }
        sendBroadcast(ackIntent)
    }
}
