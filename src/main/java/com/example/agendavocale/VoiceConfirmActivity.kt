/*
 * Shows a screen that asks the user to confirm an appointment, either by saying a confirmation
 * phrase or by pressing a manual button; either way it broadcasts an acknowledgement to
 * NotificationReceiver and closes. onCreate checks the incoming extras and builds the layout in
 * code. The start button calls startListening, which creates a recognizer, starts it and schedules
 * an 8-second timeout. Results, errors and the timeout all end in stopListening, which uses the
 * shared listening flag, handler and recognizer fields to stop exactly once.
 */
package com.example.agendavocale

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

class VoiceConfirmActivity : AppCompatActivity() {

  private var speechRecognizer: SpeechRecognizer? = null
  /**
   * Becomes true only after startListening passes every check, and is cleared by stopListening; it
   * blocks a second start and makes later stop calls do nothing.
   */
  private var listening = false
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Kept so the parameterless timeoutRunnable can still write the fallback message to the status
   * label.
   */
  private var listeningStatusView: TextView? = null
  private val timeoutRunnable = Runnable {
    stopListening(showFallback = true, statusView = listeningStatusView)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val text = intent.getStringExtra("text") ?: "Appuntamento"
    val appId = intent.getLongExtra("appointmentId", -1L)
    val requestBase = intent.getIntExtra("requestBase", -1)
    val eventTime = intent.getLongExtra("eventTime", -1L)

    // All three extras default to -1 when absent, so a missing one closes the screen before any UI
    // is built; text is not checked because it falls back to a default.
    if (appId == -1L || requestBase == -1 || eventTime == -1L) {
      finish()
      return
    }

    // Converts 16 dp to pixels; at density 2.0 this gives 32 px, and the half paddings give 16 px.
    val padding = (16 * resources.displayMetrics.density).toInt()
    val infoView = TextView(this).apply {
      setPadding(padding, padding, padding, padding / 2)
      textSize = 16f
      this.text = "Di' \"CONFERMO\" per confermare l'appuntamento:\n$text"
    }

    val statusView = TextView(this).apply {
      setPadding(padding, padding / 2, padding, padding)
      textSize = 14f
      this.text = "Premi AVVIA per iniziare l'ascolto"
    }

    val startBtn = Button(this).apply {
      this.text = "AVVIA ASCOLTO"
      setOnClickListener {
        startListening(statusView, appId, requestBase, eventTime, text)
      }
    }

    val manualBtn = Button(this).apply {
      this.text = "CONFERMO MANUALE"
      setOnClickListener {
        // Skips recognition entirely; finish() leads to onDestroy, which releases any recognizer
        // and pending timeout.
        sendAck(appId, requestBase, eventTime, text)
        finish()
      }
    }

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(padding, padding, padding, padding)
      addView(infoView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      addView(statusView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      addView(startBtn, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      addView(manualBtn, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    setContentView(root)
  }

  private fun startListening(
    statusView: TextView,
    appId: Long,
    requestBase: Int,
    eventTime: Long,
    text: String
  ) {
    if (listening) return
    // When the permission is missing this asks for it but still returns false, so the user has to
    // press the button again after granting it.
    if (!checkAudioPermission()) {
      statusView.text = "Permesso microfono negato. Usa CONFERMO MANUALE."
      return
    }
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      statusView.text = "Riconoscimento vocale non disponibile. Usa CONFERMO MANUALE."
      return
    }

    // Releases any earlier recognizer before a new one replaces it.
    speechRecognizer?.destroy()
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
      setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
          statusView.text = "Parla ora: \"CONFERMO\""
        }

        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        // Every error code is handled the same way: stop and show the fallback text.
        override fun onError(error: Int) {
          stopListening(showFallback = true, statusView = statusView)
        }

        override fun onResults(results: Bundle?) {
          val matches = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            .orEmpty()
          // Checks every alternative, so ["conferma", " OK Confermo"] is accepted through the
          // second entry.
          val accepted = matches.any { acceptedPhrase(it) }
          if (accepted) {
            statusView.text = "Riconosciuto: ${matches.firstOrNull { acceptedPhrase(it) }}"
            sendAck(appId, requestBase, eventTime, text)
            finish()
          } else {
            statusView.text = "Nessun \"CONFERMO\" rilevato. Usa CONFERMO MANUALE."
          }
          // Runs even after finish() so the flag and the timeout are cleared; showFallback is
          // false so the message set above stays visible.
          stopListening(showFallback = false)
        }

        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
      })
    }

    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
      putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
      putExtra(RecognizerIntent.EXTRA_PROMPT, "Di' CONFERMO per confermare l'appuntamento")
    }

    listening = true
    listeningStatusView = statusView
    statusView.text = "In ascolto..."
    speechRecognizer?.startListening(intent)

    // If neither results nor an error arrive within 8000 ms, timeoutRunnable stops listening and
    // shows the fallback message.
    handler.postDelayed(timeoutRunnable, 8_000)
  }

  fun stopListening(showFallback: Boolean, statusView: TextView? = null) {
    if (!listening) return
    listening = false
    handler.removeCallbacks(timeoutRunnable)
    // Stops capture and then cancels, so no further results reach the listener.
    speechRecognizer?.stopListening()
    speechRecognizer?.cancel()
    if (showFallback && statusView != null) {
      statusView.text = "Nessun riconoscimento. Usa CONFERMO MANUALE."
    }
  }

  fun acceptedPhrase(text: String): Boolean {
    // Requires a whole-string match after lowercasing and trimming, so "Confermo " is accepted but
    // "confermo grazie" is not.
    val normalized = text.lowercase(Locale.getDefault()).trim()
    return normalized == "confermo" || normalized == "ok confermo"
  }

  private fun checkAudioPermission(): Boolean {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
      == PackageManager.PERMISSION_GRANTED
    ) return true

    // Returns right away without waiting for the user's answer; 2003 is the request code passed
    // with the request.
    ActivityCompat.requestPermissions(
      this,
      arrayOf(Manifest.permission.RECORD_AUDIO),
      2003
    )
    return false
  }

  /**
   * Sends an explicit broadcast to NotificationReceiver with action "ack" and the same appointment
   * extras this screen received, then shows a toast.
   */
  fun sendAck(appId: Long, requestBase: Int, eventTime: Long, text: String) {
    val ackIntent = Intent(this, NotificationReceiver::class.java).apply {
      putExtra("action", "ack")
      putExtra("isAppointment", true)
      putExtra("appointmentId", appId)
      putExtra("requestBase", requestBase)
      putExtra("eventTime", eventTime)
      putExtra("text", text)
    }
    sendBroadcast(ackIntent)
    Toast.makeText(this, "Appuntamento confermato", Toast.LENGTH_SHORT).show()
  }

  override fun onDestroy() {
    // Cancels any pending timeout so it cannot touch a destroyed screen, then releases the
    // recognizer.
    handler.removeCallbacks(timeoutRunnable)
    speechRecognizer?.destroy()
    speechRecognizer = null
    super.onDestroy()
  }
}
