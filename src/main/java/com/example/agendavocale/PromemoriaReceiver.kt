/*
 * Shows a short toast with the intent's text extra, or a fixed default when the extra or the
 * intent itself is null.
 */
package com.example.agendavocale

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class PromemoriaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val text = intent?.getStringExtra("text") ?: "Promemoria"
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
