/*
 * Shows a monthly or annual deadline popup over the lock screen. When the intent asks for input,
 * the user must type FATTO or PAGATO before the deadline is confirmed through
 * NotificationReceiver; otherwise the button just closes the popup.
 */
package com.example.agendavocale

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ScadenzaPopupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scadenza_popup)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // A missing or blank message falls back to the fixed default title.
        val originalMessage = intent.getStringExtra("message").orEmpty()
        val message = if (originalMessage.isBlank()) "Scadenza mensile" else originalMessage
        // -1 marks each absent date or id extra, and the click handler checks these before
        // confirming.
        val requireInput = intent.getBooleanExtra("requireInput", false)
        val paymentYear = intent.getIntExtra("scadenza_year", -1)
        val paymentMonth = intent.getIntExtra("scadenza_month", -1)
        val annualId = intent.getLongExtra("annualReminderId", -1L)
        val annualYear = intent.getIntExtra("annualScadenzaYear", -1)

        val title = findViewById<TextView>(R.id.scadenzaMessage)
        val input = findViewById<EditText>(R.id.scadenzaInput)
        val confirm = findViewById<Button>(R.id.btnConfermaScadenza)
        title.text = message

        // Without required input, the text field is hidden and the button only closes the popup.
        if (!requireInput) {
            input.visibility = View.GONE
            confirm.text = getString(android.R.string.ok)
        }

        confirm.setOnClickListener {
            if (requireInput) {
                val value = input.text.toString().trim()
                // The check trims and ignores case, so " pagato " is accepted.
                if (value.equals("FATTO", ignoreCase = true) || value.equals("PAGATO", ignoreCase = true)) {
                    // Annual confirmation wins when both the annual id and year are present. When
                    // neither the annual pair nor both year and month are set, nothing is
                    // confirmed but the popup still closes.
                    if (annualId != -1L && annualYear != -1) {
                        NotificationReceiver.confirmAnnualScadenza(this, annualId, annualYear)
                    } else if (paymentYear != -1 && paymentMonth != -1) {
                        NotificationReceiver.confirmScadenza(this, paymentYear, paymentMonth)
                    }
                } else {
                    input.error = "Scrivi FATTO o PAGATO"
                    Toast.makeText(this, "Devi scrivere FATTO o PAGATO per confermare", Toast.LENGTH_SHORT).show()
                    // Returning here keeps the popup open so the user can retry.
                    return@setOnClickListener
                }
            }
            finish()
        }
    }
}
