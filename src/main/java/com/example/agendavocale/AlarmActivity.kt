/*
 * Full-screen alarm that wakes the device and shows over the lock screen, displays the alarm text
 * and reads it aloud every 4.5 s until the user stops or snoozes it. The loop runs on a
 * main-thread Handler and ends through the isStopping flag plus removal of queued callbacks. Stop
 * cancels the notification and clears the stored manual alarm. Snooze arms a new exact alarm aimed
 * at NotificationReceiver and saves its time and request code in shared preferences, where
 * BootReceiver reads them after a reboot.
 */
package com.example.agendavocale

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import java.util.Locale

class AlarmActivity : AppCompatActivity() {
    private var tts: TextToSpeech? = null
    private val handler = Handler(Looper.getMainLooper())
    private var message: String = "Ricordati i tuoi impegni"
    private var requestCode: Int = -1
    private var isStopping = false
    /**
     * Reposts itself after each utterance, so speaking continues until isStopping is set or the
     * handler's callbacks are removed.
     */
    private val repeatRunnable = object : Runnable {
        override fun run() {
            if (isStopping) return
            speakOnce()
            handler.postDelayed(this, 4500)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)

        // setShowWhenLocked and setTurnScreenOn exist only from API 27; the window flags below are
        // added on every release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        window.addFlags(
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        message = intent.getStringExtra("alarm_text") ?: message
        // -1 means no extra was sent, and stopAlarm then skips cancelling a notification.
        requestCode = intent.getIntExtra("alarm_request_code", -1)

        findViewById<TextView>(R.id.tvAlarmTitle).text = "Sveglia"
        findViewById<TextView>(R.id.tvAlarmMessage).text = message

        findViewById<Button>(R.id.btnStopAlarm).setOnClickListener { stopAlarm(clearState = true) }
        findViewById<Button>(R.id.btnSnoozeAlarm).setOnClickListener { snoozeAlarm(5) }

        startSpeakingLoop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopAlarm returns early once isStopping is set, so this call does nothing after a Stop
        // or Snooze tap; otherwise it passes false and keeps the stored alarm.
        stopAlarm(clearState = false)
    }

    private fun startSpeakingLoop() {
        speakOnce()
        handler.postDelayed(repeatRunnable, 4500)
    }

    private fun speakOnce() {
        if (message.isBlank()) return
        if (tts == null) {
            // The engine is created on the first call and speaks from its init callback once
            // ready; later calls reuse it, and QUEUE_FLUSH drops any utterance still playing so
            // repeats never pile up.
            tts = TextToSpeech(this) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    tts?.language = Locale.getDefault()
                    tts?.speak(message, TextToSpeech.QUEUE_FLUSH, null, "alarmTts")
                }
            }
        } else {
            tts?.speak(message, TextToSpeech.QUEUE_FLUSH, null, "alarmTts")
        }
    }

    private fun stopAlarm(clearState: Boolean) {
        if (isStopping) return
        isStopping = true
        handler.removeCallbacksAndMessages(null)
        tts?.stop()
        tts?.shutdown()

        if (requestCode != -1) {
            NotificationManagerCompat.from(this).cancel(requestCode)
        }

        if (clearState) {
            clearStoredAlarm()
        }
        finish()
    }

    private fun snoozeAlarm(minutes: Int) {
        isStopping = true
        handler.removeCallbacksAndMessages(null)
        tts?.stop()
        tts?.shutdown()
        // The Long factor keeps the product Long: 5 minutes gives 300,000 ms from now.
        val triggerAt = System.currentTimeMillis() + minutes * 60_000L
        scheduleNextAlarm(triggerAt)
        finish()
    }

    private fun scheduleNextAlarm(triggerAt: Long) {
        // Keeping only the clock's low 31 bits gives a non-negative Int, used as the PendingIntent
        // request code, the receiver's extra and the stored key.
        val nextRequestCode = (System.currentTimeMillis() and 0x7fffffffL).toInt()
        val intent = Intent(this, NotificationReceiver::class.java).apply {
            putExtra("isAlarm", true)
            putExtra("alarm_text", message)
            putExtra("alarm_request_code", nextRequestCode)
            putExtra("alarm_time", triggerAt)
        }
        val pi = PendingIntent.getBroadcast(
            this,
            nextRequestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)

        // BootReceiver's rescheduleManualAlarm reads these two keys to re-arm the snoozed alarm
        // after a reboot.
        getSharedPreferences("promemoria_prefs", Context.MODE_PRIVATE)
            .edit()
            .putLong("pref_manual_alarm_time", triggerAt)
            .putInt("pref_manual_alarm_request", nextRequestCode)
            .apply()
    }

    private fun clearStoredAlarm() {
        // With both keys gone, BootReceiver reads its -1 defaults and restores nothing.
        getSharedPreferences("promemoria_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("pref_manual_alarm_time")
            .remove("pref_manual_alarm_request")
            .apply()
    }
}
