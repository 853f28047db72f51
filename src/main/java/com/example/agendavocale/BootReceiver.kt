/*
 * After a reboot, runs cleanup of expired reminders and past appointments first, then re-arms the
 * exact alarms the system dropped. It restores three kinds of alarm: the snoozed manual alarm kept
 * in shared preferences, four notice stages for each future appointment, and the stages of enabled
 * reminders. Every alarm is a broadcast PendingIntent to NotificationReceiver, keyed by a request
 * code derived from the item id, so rescheduling the same item replaces its earlier alarm thanks
 * to FLAG_UPDATE_CURRENT. scheduleAppointmentStages is public so the same staging is used outside
 * boot.
 */
package com.example.agendavocale

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.agendavocale.data.AgendaDatabase
import com.example.agendavocale.data.AgendaItem

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other broadcast, or a null intent, is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        PromemoriaCleanup.cleanupExpired(context)
        PromemoriaCleanup.cleanupPastAppointments(context)
        rescheduleManualAlarm(context)
        rescheduleAppointments(context)
        reschedulePromemoria(context)
    }

    private fun rescheduleManualAlarm(context: Context) {
        // AlarmActivity stores a snoozed alarm here, and Stop or the alarm itself removes it.
        val prefs = context.getSharedPreferences("promemoria_prefs", Context.MODE_PRIVATE)
        val triggerAt = prefs.getLong("pref_manual_alarm_time", -1L)
        val requestCode = prefs.getInt("pref_manual_alarm_request", -1)
        // The -1 defaults cover missing keys, and a time already passed means the snoozed alarm is
        // not restored.
        if (triggerAt <= System.currentTimeMillis() || requestCode == -1) return

        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("isAlarm", true)
            // The preferences hold no alarm text, so the restored alarm carries this fixed
            // message.
            putExtra("alarm_text", "Ricordati i tuoi impegni")
            putExtra("alarm_request_code", requestCode)
            putExtra("alarm_time", triggerAt)
        }
        // Same receiver, request code and extras as AlarmActivity's scheduleNextAlarm, so this
        // rebuilds that alarm's PendingIntent rather than adding a second one.
        val pi = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
    }

    private fun rescheduleAppointments(context: Context) {
        val now = System.currentTimeMillis()
        val items = AgendaDatabase.get(context).agendaDao().getAllItems()
        for (item in items) {
            // Reminders are handled in reschedulePromemoria, and appointments whose time has
            // passed get no stages.
            if (!item.isAppointment) continue
            if (item.eventTimeMillis <= now) continue
            scheduleAppointmentStages(context, item)
        }
    }

    /**
     * Also used by MainActivity when a new appointment asks for notices.
     */
    fun scheduleAppointmentStages(context: Context, item: AgendaItem) {
        val eventTime = item.eventTimeMillis
        // Each appointment takes base + 1..4 as request codes.
        val baseRequest = NotificationReceiver.appointmentRequestBase(item.id)
        // Stages fall 2 h, 1 h and 30 min before the event and at the event, so an 18:00 event
        // gets 16:00, 17:00, 17:30 and 18:00. Stages already past are moved to 5 s from now, so
        // all of them can fire just after boot.
        scheduleAppointmentStage(context, item.testo, item.id, baseRequest + 1, eventTime - 2 * 60 * 60_000L, NotificationReceiver.STAGE_T_MINUS_2H, eventTime)
        scheduleAppointmentStage(context, item.testo, item.id, baseRequest + 2, eventTime - 60 * 60_000L, NotificationReceiver.STAGE_T_MINUS_1H, eventTime)
        scheduleAppointmentStage(context, item.testo, item.id, baseRequest + 3, eventTime - 30 * 60_000L, NotificationReceiver.STAGE_T_MINUS_30M, eventTime)
        scheduleAppointmentStage(context, item.testo, item.id, baseRequest + 4, eventTime, NotificationReceiver.STAGE_AT_TIME, eventTime)
    }

    private fun reschedulePromemoria(context: Context) {
        val now = System.currentTimeMillis()
        val dao = AgendaDatabase.get(context).agendaDao()
        val items = dao.getEnabledPromemoria()
        for (item in items) {
            if (item.isAppointment) continue
            if (!item.enabled || item.acknowledged) continue
            // Long.MAX_VALUE marks a reminder with no expiry; an expired one has its stored state
            // updated and its short-term alarms cancelled instead of being scheduled.
            if (item.expiresAt != Long.MAX_VALUE && item.expiresAt <= now) {
                dao.setPromemoriaState(item.id, true, false)
                NotificationReceiver.cancelShortTermPromemoriaAlarms(context, item.id)
                continue
            }
            val eventTime = item.eventTimeMillis
            if (eventTime <= 0L) continue
            // Reminders with a finite expiry are scheduled by
            // NotificationReceiver.scheduleShortTermPromemoria, not by the stages below.
            if (item.expiresAt != Long.MAX_VALUE) {
                NotificationReceiver.scheduleShortTermPromemoria(context, item)
                continue
            }
            // Each reminder takes a block of 16 codes starting at id*16 + 10; for id 3 the base is
            // 58, giving 59, 60 and 61 for the three stages.
            val baseRequest = ((item.id % Int.MAX_VALUE).toInt() * 16) + 10
            val stageMinus = baseRequest + 1
            val stageAt = baseRequest + 2
            val stageRepeat = baseRequest + 3
            // The 10-minute notice is set only while that moment is still ahead; an event 6
            // minutes away gets only the at-time stage.
            if (eventTime - 10 * 60_000L > now && eventTime > now) {
                schedulePromemoriaStage(context, item.testo, item.id, stageMinus, eventTime - 10 * 60_000L, NotificationReceiver.STAGE_REMINDER_T_MINUS_10)
            }
            if (eventTime > now) {
                schedulePromemoriaStage(context, item.testo, item.id, stageAt, eventTime, NotificationReceiver.STAGE_REMINDER_AT)
            }
            // An event already past gets one repeat notice 30 minutes from now.
            if (eventTime <= now) {
                schedulePromemoriaStage(context, item.testo, item.id, stageRepeat, now + 30 * 60_000L, NotificationReceiver.STAGE_REMINDER_REPEAT)
            }
        }
    }

    private fun schedulePromemoriaStage(
        context: Context,
        text: String,
        reminderId: Long,
        requestCode: Int,
        triggerAt: Long,
        stage: String
    ) {
        // Unlike appointment stages, a reminder stage whose time has passed is dropped, not moved
        // forward.
        if (triggerAt <= System.currentTimeMillis()) return
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("text", text)
            putExtra("isPromemoria", true)
            putExtra("stage", stage)
            putExtra("reminderId", reminderId)
            // Clearing the low four bits returns id*16 for any stage: id 1 gives codes 27, 28 and
            // 29, and each of them yields 16.
            putExtra("requestBase", requestCode and 0xFFFFFFF0.toInt())
            // This extra holds the stage's trigger time, so for the 10-minute notice it is ten
            // minutes before the event.
            putExtra("eventTime", triggerAt)
        }
        val pi = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
    }

    private fun scheduleAppointmentStage(
        context: Context,
        text: String,
        appointmentId: Long,
        requestCode: Int,
        triggerAt: Long,
        stage: String,
        eventTime: Long
    ) {
        val now = System.currentTimeMillis()
        // Forces every stage at least 5 s into the future, so overdue stages still fire shortly
        // after boot.
        val safeTrigger = triggerAt.coerceAtLeast(now + 5_000)
        if (safeTrigger <= now) return
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("text", text)
            putExtra("isAppointment", true)
            putExtra("stage", stage)
            putExtra("appointmentId", appointmentId)
            // Carries the base shared by all four stage codes, base + 1 to base + 4.
            putExtra("requestBase", NotificationReceiver.appointmentRequestBase(appointmentId))
            // Unlike reminder stages, this extra is the appointment's own time and is the same for
            // all four stages.
            putExtra("eventTime", eventTime)
        }
        val pi = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the exact wall-clock time and also in
        // Doze.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pi)
    }
}
