/*
 * Shows a simple appointment confirmation screen built in code, not from a layout: the "text"
 * extra, or the app name when that extra is absent, above a button that closes the activity.
 */
package com.example.agendavocale

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AppointmentConfirmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = intent.getStringExtra("text") ?: getString(R.string.app_name)
        // 16 dp converted to pixels; at density 2.0 this is 32 px, and the message gets half of
        // it, 16 px, at its bottom edge.
        val padding = (16 * resources.displayMetrics.density).toInt()

        val message = TextView(this).apply {
            setPadding(padding, padding, padding, padding / 2)
            textSize = 16f
            this.text = "Conferma appuntamento:\n$text"
        }

        val okButton = Button(this).apply {
            this.text = "Ho preso visione"
            setOnClickListener { finish() }
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(message, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(okButton, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        setContentView(root)
    }
}
