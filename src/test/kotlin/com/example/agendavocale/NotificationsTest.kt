/*
 * Robolectric tests that start from the intents the app registers or builds. They deliver those
 * intents directly, by calling BootReceiver, firing stored alarm intents, firing notification
 * action intents and launching the popup, alarm and confirm screens with their extras. Speech
 * output, recognition, vibration and toasts are checked through Robolectric shadows. Preferences
 * in promemoria_prefs turn voice and vibration on before anything is armed.
 */
package com.example.agendavocale

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Vibrator
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.agendavocale.TestSupport.HOUR
import com.example.agendavocale.TestSupport.alarmIntents
import com.example.agendavocale.TestSupport.alarms
import com.example.agendavocale.TestSupport.app
import com.example.agendavocale.TestSupport.clickPositive
import com.example.agendavocale.TestSupport.dao
import com.example.agendavocale.TestSupport.fire
import com.example.agendavocale.TestSupport.item
import com.example.agendavocale.TestSupport.latestDialog
import com.example.agendavocale.TestSupport.notifications
import com.example.agendavocale.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Jobs 11 to 17: what alarms, boot and the small screens do, each from the intent the app builds. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * A getter, so each access fetches the preferences anew.
     */
    private val prefs get() = app.getSharedPreferences("promemoria_prefs", Context.MODE_PRIVATE)

    /**
     * Calls the receiver directly with a boot intent, so alarms are armed as after a restart
     * without a real broadcast.
     */
    private fun boot() = BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

    /**
     * Takes the first armed intent of that stage and fails if none was armed.
     */
    private fun stage(name: String) = alarmIntents().first { it.getStringExtra("stage") == name }

    /** The engine answers its init as a device would, then reports what it was asked to say. */
    private fun spoken(): String? {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return null
        // lastSpokenText is read after the SUCCESS callback, so speech started on init is
        // captured.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts).lastSpokenText
    }

    private fun buttons(activity: android.app.Activity): List<Button> {
        // These screens are built in code: content's first child is a LinearLayout, and its direct
        // Button children are taken in order.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>()
    }

    @Test
    fun appointmentStagesNotifySpeakVibrateAndStopOnAck() {
        prefs.edit().putBoolean("voice_confirm_enabled", true).putBoolean("pref_vibration_mode_on", true).apply()
        // Two hours and one minute ahead, so the T_MINUS_2H stage is still in the future at boot
        // and gets armed.
        item(5, System.currentTimeMillis() + 2 * HOUR + 60_000, isAppointment = true, testo = "Visita")
        boot()
        // Kept so it can be fired after the acknowledgement.
        val early = stage(NotificationReceiver.STAGE_T_MINUS_2H)
        fire(stage(NotificationReceiver.STAGE_T_MINUS_30M))

        val notice = notifications().single()
        // With voice confirmation on, the notice adds RISPONDI A VOCE next to CONFERMO.
        assertEquals(listOf("CONFERMO", "RISPONDI A VOCE"), notice.actions.map { it.title.toString() })
        assertEquals("Visita", spoken())
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

        // Firing the CONFERMO action's intent acknowledges, which clears every alarm and the
        // notice.
        fire(shadowOf(notice.actions[0].actionIntent).savedIntent)
        assertTrue(alarms().isEmpty())
        assertTrue(notifications().isEmpty())
        // A stage delivered after the acknowledgement shows nothing.
        fire(early)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun appointmentStagePastGraceCancelsEverything() {
        val now = System.currentTimeMillis()
        item(6, now + 3 * HOUR, isAppointment = true)
        boot()
        // The stored event is 3 hours ahead, yet the intent says 4 hours ago. The receiver goes by
        // the extra, finds the event past grace and cancels everything.
        fire(Intent(stage(NotificationReceiver.STAGE_T_MINUS_2H)).putExtra("eventTime", now - 4 * HOUR))
        assertTrue(alarms().isEmpty())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun shortTermPromemoriaOpensPopupWhoseOkAcks() {
        NotificationReceiver.scheduleShortTermPromemoria(app, item(8, System.currentTimeMillis() + 9 * 60_000))
        fire(stage(NotificationReceiver.STAGE_PROMEMORIA_T_MINUS_10))
        assertTrue(spoken()!!.startsWith("Ricordati il tuo impegno alle "))
        assertEquals("OK, ho capito", notifications().single().actions.single().title)

        val popupIntent = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(PromemoriaPopupActivity::class.java, popupIntent).setup()
        // Acknowledging writes the row off the main thread, hence the wait. The row ends up
        // acknowledged and disabled, with no alarms left.
        clickPositive()
        waitFor { dao.getPromemoriaById(8)!!.acknowledged }
        assertFalse(dao.getPromemoriaById(8)!!.enabled)
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun neverExpiringPromemoriaNoticeOpensTheList() {
        // The extra 5 seconds keep the 10-minute stage ahead of now when boot arms it.
        val event = System.currentTimeMillis() + 10 * 60_000 + 5_000
        // A never-expiring promemoria gets the list notice. Its text "pane; latte" becomes the
        // items pane and latte.
        item(9, event, expiresAt = Long.MAX_VALUE, testo = "pane; latte")
        boot()
        assertEquals(event - 10 * 60_000, alarms().single { shadowOf(it.operation).savedIntent.getStringExtra("stage") == "REM_T_MINUS_10" }.triggerAtMs)
        fire(stage(NotificationReceiver.STAGE_REMINDER_T_MINUS_10))
        val notice = notifications().single()
        assertEquals(listOf("OK, fatto", "Apri lista"), notice.actions.map { it.title.toString() })

        // The Apri lista action carries an intent that opens MainActivity with the list.
        val open = shadowOf(notice.actions[1].actionIntent).savedIntent
        Robolectric.buildActivity(MainActivity::class.java, open).setup()
        val list = latestDialog() as AlertDialog
        assertEquals("- pane\n- latte", list.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun manualAlarmNotifiesAndSnoozesFiveMinutes() {
        // The isAlarm extra takes the manual-alarm path, and its notice uses the alarm channel.
        fire(Intent(app, NotificationReceiver::class.java).putExtra("isAlarm", true)
            .putExtra("alarm_text", "Prendi le chiavi").putExtra("alarm_request_code", 42))
        assertEquals(App.NOTIFICATION_CHANNEL_ALARM, notifications().single().channelId)

        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Prendi le chiavi", alarm.findViewById<TextView>(R.id.tvAlarmMessage).text)
        assertEquals("Prendi le chiavi", spoken())
        val before = System.currentTimeMillis()
        alarm.findViewById<Button>(R.id.btnSnoozeAlarm).performClick()
        val snoozed = alarms().single()
        // Snooze re-arms five minutes later; one second either side absorbs the time the click
        // takes.
        assertTrue(snoozed.triggerAtMs - before in 299_000L..301_000L)
        // The snoozed time is stored so boot can arm it again.
        assertEquals(snoozed.triggerAtMs, prefs.getLong("pref_manual_alarm_time", -1))
        assertTrue(alarm.isFinishing)
    }

    @Test
    fun snoozedAlarmIsReArmedAtBootUntilStopped() {
        val alarmIntent = Intent(app, AlarmActivity::class.java).putExtra("alarm_text", "Sveglia").putExtra("alarm_request_code", 42)
        Robolectric.buildActivity(AlarmActivity::class.java, alarmIntent).setup().get()
            .findViewById<Button>(R.id.btnSnoozeAlarm).performClick()
        val stored = prefs.getLong("pref_manual_alarm_time", -1)
        // Cancelling every alarm first means only what boot arms remains afterwards.
        fun reboot() {
            val manager = app.getSystemService(android.app.AlarmManager::class.java)
            alarms().forEach { manager.cancel(it.operation) }
            boot()
        }
        reboot()
        assertEquals(listOf(stored), alarms().map { it.triggerAtMs })
        assertTrue(alarmIntents().single().getBooleanExtra("isAlarm", false))

        Robolectric.buildActivity(AlarmActivity::class.java, alarmIntent).setup().get()
            .findViewById<Button>(R.id.btnStopAlarm).performClick()
        reboot()
        // Stop clears the stored time, so boot arms nothing.
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun bootReArmsFutureAppointmentsAndEnabledPromemoria() {
        val now = System.currentTimeMillis()
        // Items 1 and 2 are future appointments, 5 is a past one, 3 is an open promemoria and 4 is
        // already acknowledged.
        item(1, now + 5 * HOUR, isAppointment = true)
        item(2, now + 6 * HOUR, isAppointment = true)
        item(5, now - 5 * HOUR, isAppointment = true)
        item(3, now + 2 * HOUR)
        item(4, now + 2 * HOUR, acknowledged = true)
        boot()
        val appointment = listOf("AT_TIME", "T_MINUS_1H", "T_MINUS_2H", "T_MINUS_30M")
        // Promemoria intents carry no appointmentId and group under 0. Only two stages appear
        // there, so just item 3 is armed; items 5 and 4 get nothing.
        assertEquals(mapOf(1L to appointment, 2L to appointment, 0L to listOf("PROM_T_MINUS_10", "PROM_T_MINUS_30")),
            alarmIntents().groupBy({ it.getLongExtra("appointmentId", 0) }, { it.getStringExtra("stage") }).mapValues { it.value.sorted() })
    }

    @Test
    fun voiceConfirmAcksOnConfermoOrManuallyAndClosesWithoutExtras() {
        // Registers a recognition service so that SpeechRecognizer finds one available.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Service" } })
        val intent = Intent(app, VoiceConfirmActivity::class.java).putExtra("appointmentId", 5L)
            .putExtra("requestBase", 5).putExtra("eventTime", System.currentTimeMillis() + HOUR).putExtra("text", "Visita")
        // Counts the broadcasts whose action extra is ack.
        val acks = { shadowOf(app).broadcastIntents.count { it.getStringExtra("action") == "ack" } }

        val heard = Robolectric.buildActivity(VoiceConfirmActivity::class.java, intent).setup().get()
        buttons(heard)[0].performClick()
        // " Confermo ", with spaces and in second place among the results, is still recognised as
        // a confirmation.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("grazie", " Confermo ")) })
        assertTrue(heard.isFinishing)
        assertEquals(1, acks())

        val manual = Robolectric.buildActivity(VoiceConfirmActivity::class.java, intent).setup().get()
        // The second button confirms without speech.
        buttons(manual)[1].performClick()
        assertTrue(manual.isFinishing)
        assertEquals(2, acks())

        val missing = Intent(intent).apply { removeExtra("requestBase") }
        // Without requestBase the screen finishes at once.
        assertTrue(Robolectric.buildActivity(VoiceConfirmActivity::class.java, missing).setup().get().isFinishing)
    }

    @Test
    fun appointmentConfirmScreenShowsTextAndCloses() {
        val intent = Intent(app, AppointmentConfirmActivity::class.java).putExtra("text", "Visita alle 10")
        val screen = Robolectric.buildActivity(AppointmentConfirmActivity::class.java, intent).setup().get()
        val root = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        assertEquals("Conferma appuntamento:\nVisita alle 10", (root.getChildAt(0) as TextView).text)
        buttons(screen).single().performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun promemoriaReceiverShowsItsText() {
        app.sendBroadcast(Intent(app, PromemoriaReceiver::class.java).putExtra("text", "Compra il pane"))
        // A real broadcast is delivered asynchronously, so the toast is awaited.
        waitFor { ShadowToast.getTextOfLatestToast() == "Compra il pane" }
    }
}
