/*
 * Schedules exact alarms for the monthly and annual scadenza, for short-term promemoria and for
 * appointment stages, and handles the broadcasts that those alarms and the notification buttons
 * send back. It turns them into notifications, speech, vibration and popup activities. onReceive
 * dispatches on extras in a fixed order: isAnnualScadenza, isScadenza, isAlarm, then appointment,
 * then promemoria. Anything else goes to the plain-text reminder path. Alarms differ only by
 * request codes derived from ids, years and months, plus one intent action used by annual alarms,
 * so scheduling and cancelling must compute identical codes. Confirmations, attempt counters and
 * acknowledgements live in two SharedPreferences files, handlers read them before acting,
 * scheduling functions reset and cancel before arming, promemoria state is read from
 * AgendaDatabase, and an in-process map debounces popups.
 */
package com.example.agendavocale

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.agendavocale.data.AgendaDatabase
import com.example.agendavocale.data.AgendaItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * Every alarm and every notification button built here targets this receiver, so one class both
 * arms the alarms and reacts when they fire. Handlers run synchronously inside onReceive,
 * including the database reads in the promemoria path.
 */
class NotificationReceiver : BroadcastReceiver() {

    /**
     * Scheduling helpers sit in the companion so other components can arm and cancel alarms
     * without a receiver instance. lastPopupAt also lives here, so it outlives each receiver
     * instance and lasts as long as the app process.
     */
    companion object {
        /**
         * Stage names travel in the "stage" extra and are compared by string equality in the
         * handlers. An unrecognised value falls into the when branches' default behaviour: no
         * action for the scadenza handlers, and a plain, non-final notice for appointments.
         */
        const val STAGE_REMINDER_T_MINUS_10 = "REM_T_MINUS_10"
        const val STAGE_REMINDER_AT = "REM_AT"
        const val STAGE_REMINDER_REPEAT = "REM_REPEAT"
        /**
         * Appointment stages from two hours before to the exact time. handleAppointment uses them
         * to choose which notices are final, which vibrate and which are spoken.
         */
        const val STAGE_T_MINUS_2H = "T_MINUS_2H"
        const val STAGE_T_MINUS_1H = "T_MINUS_1H"
        const val STAGE_T_MINUS_30M = "T_MINUS_30M"
        const val STAGE_AT_TIME = "AT_TIME"
        const val STAGE_REPEAT = "REPEAT"
        const val STAGE_PROMEMORIA_T_MINUS_30 = "PROM_T_MINUS_30"
        const val STAGE_PROMEMORIA_T_MINUS_10 = "PROM_T_MINUS_10"
        const val STAGE_PROMEMORIA_REPEAT = "PROM_REPEAT"
        /**
         * Annual scadenza stages map to request codes base+1, base+2 and base+3 from
         * annualScadenzaRequestBase, both in scheduleAnnualScadenzaAlarm and in the cancel loop.
         */
        const val STAGE_ANNUAL_SCADENZA_PRE7 = "ANNUAL_SCAD_PRE7"
        const val STAGE_ANNUAL_SCADENZA_PRE3 = "ANNUAL_SCAD_PRE3"
        const val STAGE_ANNUAL_SCADENZA_DAILY = "ANNUAL_SCAD_DAILY"
        /**
         * Set as the intent action only on annual alarms. Intent matching compares actions, so a
         * cancel must use this same action to find those alarms.
         */
        private const val ACTION_ANNUAL_SCADENZA = "com.example.agendavocale.ANNUAL_SCADENZA"
        /**
         * Shared preferences file holding the voice-confirm and vibration switches, the
         * per-appointment ack flags and the pending manual-alarm keys.
         */
        private const val PREFS_NAME = "promemoria_prefs"
        private const val REINFORCED_CONFIRM_ENABLED = false
        private const val KEY_VOICE_CONFIRM = "voice_confirm_enabled"
        private const val KEY_VIBRATION_MODE = "pref_vibration_mode_on"
        /**
         * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. A promemoria whose expiresAt lies further than
         * this in the past is dropped silently by handlePromemoria.
         */
        private const val PROMEMORIA_GRACE_MS = 2L * 24L * 60L * 60L * 1000L
        /**
         * 3 × 60 × 60 × 1000 = 10,800,000 ms. An appointment broadcast that arrives later than
         * eventTime plus this amount cancels every alarm and the notice for that appointment.
         */
        private const val APPOINTMENT_GRACE_MS = 3L * 60L * 60L * 1000L
        /**
         * A popup for the same reminder id is not reopened within 30,000 ms of the previous one.
         * See shouldOpenPopup.
         */
        private const val POPUP_DEBOUNCE_MS = 30_000L
        /**
         * Keys for a pending manual alarm, removed by handleManualAlarm once that alarm has fired.
         */
        private const val PREF_MANUAL_ALARM_TIME = "pref_manual_alarm_time"
        private const val PREF_MANUAL_ALARM_REQUEST = "pref_manual_alarm_request"

        /**
         * A separate file holds the monthly confirmation flags, the weekly attempt counters and
         * the annual confirmation flags, so these never mix with the keys in PREFS_NAME.
         */
        private const val SCADENZA_PREFS = "scadenza_mensile_prefs"
        const val STAGE_SCADENZA_PRE3 = "SCAD_PRE3"
        const val STAGE_SCADENZA_PRE1 = "SCAD_PRE1"
        const val STAGE_SCADENZA_DAILY = "SCAD_DAILY"

        /**
         * Maps a reminder id to the time of its last popup, in ms. The map lives only in memory,
         * so after the process restarts the next popup for any id opens at once.
         */
        private val lastPopupAt = ConcurrentHashMap<Long, Long>()

        /**
         * One boolean per appointment id in PREFS_NAME. It is set by the ack action and read on
         * every later stage, so stages that are already queued stop themselves.
         */
        private fun ackKey(appointmentId: Long): String = "appointment_ack_$appointmentId"

        /**
         * The shift by two leaves the low bits free, and 0x02 is then set in them. For example, id
         * 5 gives 5 → 20 → 22, so stage codes are 23, 24 and 25, the popup is 119 and the ack is
         * 121. The shift drops the top bits of the int, so ids from 2^29 upward wrap.
         */
        private fun promemoriaRequestBase(reminderId: Long): Int {
            val base = (reminderId % Int.MAX_VALUE).toInt()
            val shifted = base shl 2
            return (shifted or 0x02)
        }

        /**
         * The base is id * 128, so an appointment's stage codes (+1..+4) and action codes (+97,
         * +99) stay in its own block and neighbouring ids keep apart. For example, id 42 gives
         * 5376, with stage codes 5377 to 5380. It is also the id of the appointment's notice.
         */
        fun appointmentRequestBase(appointmentId: Long): Int = (appointmentId % Int.MAX_VALUE).toInt() * 128

        /**
         * Every scadenza helper reads and writes through this one private preferences file.
         */
        private fun scadenzaPrefs(context: Context) =
            context.getSharedPreferences(SCADENZA_PREFS, Context.MODE_PRIVATE)

        /**
         * The monthly confirmation key uses the zero-based Calendar month, the same value carried
         * in the scadenza_month extra.
         */
        private fun scadenzaConfirmKey(year: Int, month: Int) = "scad_confirm_${year}_$month"
        /**
         * Attempts are counted per year and WEEK_OF_YEAR of the target date, not per month. The
         * week is carried in every daily alarm, so the whole series updates one key.
         */
        private fun scadenzaAttemptsKey(year: Int, week: Int) = "scad_attempts_${year}_$week"
        /**
         * The annual confirmation is per reminder and per year, so confirming one year leaves the
         * other years' flags untouched.
         */
        private fun annualScadenzaConfirmKey(reminderId: Long, year: Int) = "annual_scad_confirm_${reminderId}_$year"

        /**
         * Takes the id modulo 1,000,000 and raises it to at least 1, then multiplies by 10. For
         * example, id 42 gives 420, with codes 421 to 423. Ids 0 and below share base 10 with id
         * 1, and id 1,000,042 shares its base with id 42. The largest base is 9,999,990, so the
         * upper clamp never applies.
         */
        private fun annualScadenzaRequestBase(reminderId: Long): Int {
            val base = (reminderId % 1_000_000).toInt().coerceAtLeast(1)
            return (base * 10).coerceAtMost(Int.MAX_VALUE - 10)
        }

        /**
         * Builds year*100 plus the one-based month, then multiplies by 1000. January of a year Y
         * gives (Y*100+1)*1000, which leaves 999 free codes above each month's base.
         */
        private fun scadenzaRequestBase(year: Int, month: Int): Int {
            val yyyymm = (year * 100) + (month + 1)
            return (yyyymm * 1000).coerceAtMost(Int.MAX_VALUE)
        }

        /**
         * PRE3 is base+1 and PRE1 is base+2. DAILY is base+200+attempt, so attempt 3 gives
         * base+203, and a negative attempt counts as 0. Any other stage is base+999, which no
         * cancel loop covers.
         */
        private fun scadenzaRequestCode(year: Int, month: Int, attempt: Int = 0, stage: String): Int {
            val base = scadenzaRequestBase(year, month)
            return when (stage) {
                STAGE_SCADENZA_PRE3 -> base + 1
                STAGE_SCADENZA_PRE1 -> base + 2
                STAGE_SCADENZA_DAILY -> base + 200 + attempt.coerceAtLeast(0)
                else -> base + 999
            }
        }

        /**
         * Reads false when the key was never written, so a month counts as unconfirmed until
         * confirmScadenza runs.
         */
        private fun isScadenzaConfirmed(context: Context, year: Int, month: Int): Boolean {
            return scadenzaPrefs(context).getBoolean(scadenzaConfirmKey(year, month), false)
        }

        /**
         * Public so other components can check an annual confirmation. The default is false for a
         * reminder/year pair that was never written.
         */
        fun isAnnualScadenzaConfirmed(context: Context, reminderId: Long, year: Int): Boolean {
            return scadenzaPrefs(context).getBoolean(annualScadenzaConfirmKey(reminderId, year), false)
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk later, so a read
         * that follows right after sees the new value.
         */
        private fun setScadenzaConfirmed(context: Context, year: Int, month: Int, confirmed: Boolean) {
            scadenzaPrefs(context).edit().putBoolean(scadenzaConfirmKey(year, month), confirmed).apply()
        }

        private fun setAnnualScadenzaConfirmed(context: Context, reminderId: Long, year: Int, confirmed: Boolean) {
            scadenzaPrefs(context).edit().putBoolean(annualScadenzaConfirmKey(reminderId, year), confirmed).apply()
        }

        /**
         * Clears the month's confirmation and zeroes the week's attempt counter in a single edit.
         * scheduleMonthlyScadenza calls it before arming alarms.
         */
        private fun resetScadenzaState(context: Context, year: Int, month: Int, weekOfYear: Int) {
            scadenzaPrefs(context).edit()
                .putBoolean(scadenzaConfirmKey(year, month), false)
                .putInt(scadenzaAttemptsKey(year, weekOfYear), 0)
                .apply()
        }

        /**
         * Returns 0 when the key is missing, which is the start of a new series.
         */
        private fun getScadenzaAttempts(context: Context, year: Int, week: Int): Int {
            return scadenzaPrefs(context).getInt(scadenzaAttemptsKey(year, week), 0)
        }

        /**
         * Written by handleScadenza after each daily delivery, before it decides whether to
         * re-arm.
         */
        private fun setScadenzaAttempts(context: Context, year: Int, week: Int, attempts: Int) {
            scadenzaPrefs(context).edit().putInt(scadenzaAttemptsKey(year, week), attempts).apply()
        }

        /**
         * Every alarm here targets this receiver with no data, and with no action but the annual
         * deadline's, and PendingIntent matching ignores extras. A bare intent with the same
         * request code therefore finds the scheduled alarm, and only the request code and that
         * action tell one alarm from another.
         */
        fun cancelScadenzaAlarms(context: Context, year: Int, month: Int) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Uses attempt 0 only for lookup, because the PRE stages' codes do not depend on the
            // attempt.
            val preStages = listOf(STAGE_SCADENZA_PRE3, STAGE_SCADENZA_PRE1)
            preStages.forEach { stage ->
                val code = scadenzaRequestCode(year, month, 0, stage)
                val intent = Intent(context, NotificationReceiver::class.java)
                val pi = PendingIntent.getBroadcast(
                    context,
                    code,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                am.cancel(pi)
            }
            // Covers attempts 0 to 6, the codes base+200 to base+206, which matches the limit of 7
            // daily deliveries in scheduleMonthlyScadenza and handleScadenza.
            for (i in 0 until 7) {
                val code = scadenzaRequestCode(year, month, i, STAGE_SCADENZA_DAILY)
                val intent = Intent(context, NotificationReceiver::class.java)
                val pi = PendingIntent.getBroadcast(
                    context,
                    code,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                am.cancel(pi)
            }
        }

        /**
         * Targets the 15th of the current month at 15:00 and moves to the next month only when now
         * is more than 7 days past that target. For example, on the 20th the current month is
         * kept, because the cutoff is the 22nd at 15:00, while on the 23rd the next month's 15th
         * is used. It then resets the state, cancels the month's alarms and arms PRE3, PRE1 and
         * the first daily alarm.
         */
        fun scheduleMonthlyScadenza(context: Context, message: String) {
            val calNow = Calendar.getInstance()
            val target = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_MONTH, 15)
                set(Calendar.HOUR_OF_DAY, 15)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
            val grace = 7L * 24L * 60L * 60L * 1000L
            if (calNow.timeInMillis > target.timeInMillis + grace) {
                target.add(Calendar.MONTH, 1)
            }
            // Year, month and week are read after any month shift, so every key and request code
            // refers to the target month.
            val year = target.get(Calendar.YEAR)
            val month = target.get(Calendar.MONTH)
            // WEEK_OF_YEAR follows the default locale's week rules. The value taken here is the
            // one every daily alarm in the series carries.
            val weekOfYear = target.get(Calendar.WEEK_OF_YEAR)

            // Resetting before arming reopens a month even if it was already confirmed, and
            // cancelling first removes daily alarms left over from an earlier call for the same
            // month.
            resetScadenzaState(context, year, month, weekOfYear)
            cancelScadenzaAlarms(context, year, month)

            val scadenzaMillis = target.timeInMillis
            // Three days before the 15th at 15:00, which is the 12th at 15:00. PRE1 is the 14th at
            // 15:00. Each is armed only while it is still in the future.
            val pre3 = scadenzaMillis - (3L * 24L * 60L * 60L * 1000L)
            val pre1 = scadenzaMillis - (1L * 24L * 60L * 60L * 1000L)

            if (calNow.timeInMillis < pre3) {
                scheduleScadenzaAlarm(context, pre3, STAGE_SCADENZA_PRE3, message, year, month, weekOfYear, 0)
            }
            if (calNow.timeInMillis < pre1) {
                scheduleScadenzaAlarm(context, pre1, STAGE_SCADENZA_PRE1, message, year, month, weekOfYear, 0)
            }

            // resetScadenzaState has just written 0 under this same year and week, so this reads 0
            // and the following check does not return.
            val attempts = getScadenzaAttempts(context, year, weekOfYear)
            if (attempts >= 7) return
            // Before the target, the first daily alarm is the 15th at 15:00. After it, within the
            // grace period, the alarm is set for now, and scheduleScadenzaAlarm pushes it to at
            // least 1 s ahead.
            val dailyBase = max(calNow.timeInMillis, scadenzaMillis)
            scheduleDailyScadenza(context, dailyBase, message, year, month, weekOfYear, attempts)
        }

        /**
         * Writes the flag before cancelling, so a daily alarm that is already being delivered also
         * stops at the confirmation check in handleScadenza.
         */
        fun confirmScadenza(context: Context, year: Int, month: Int) {
            setScadenzaConfirmed(context, year, month, true)
            cancelScadenzaAlarms(context, year, month)
        }

        /**
         * Uses eventTimeMillis both as the due time and as the source of the year for the
         * confirmation key. For example, with an event 5 days ahead, PRE7 is skipped, PRE3 fires
         * in 2 days and the daily stage fires at the event time. For an event in the past, only
         * the daily stage is armed, and it fires in 1 s.
         */
        fun scheduleAnnualScadenza(context: Context, item: AgendaItem) {
            // Only annual items with a positive event time are scheduled. Any other item returns
            // without touching preferences or alarms.
            if (!item.isAnnual || item.eventTimeMillis <= 0L) return
            
            val cal = Calendar.getInstance().apply { timeInMillis = item.eventTimeMillis }
            val year = cal.get(Calendar.YEAR)
            val reminderId = item.id
            
            // Reset confirmation for the event's year
            setAnnualScadenzaConfirmed(context, reminderId, year, false)
            // Cancels all three codes before arming, so stages from an earlier schedule of the
            // same id do not linger.
            cancelAnnualScadenzaAlarms(context, reminderId)

            val now = System.currentTimeMillis()
            val scadenzaMillis = item.eventTimeMillis
            
            val pre7 = scadenzaMillis - (7L * 24L * 60L * 60L * 1000L)
            val pre3 = scadenzaMillis - (3L * 24L * 60L * 60L * 1000L)
            
            if (pre7 > now) {
                scheduleAnnualScadenzaAlarm(context, reminderId, pre7, STAGE_ANNUAL_SCADENZA_PRE7, item.testo, year)
            }
            if (pre3 > now) {
                scheduleAnnualScadenzaAlarm(context, reminderId, pre3, STAGE_ANNUAL_SCADENZA_PRE3, item.testo, year)
            }
            
            // The daily stage is always armed, at the event time or 1 s from now, whichever is
            // later. Once it fires, handleAnnualScadenza keeps moving it forward.
            val dailyBase = max(now + 1000L, scadenzaMillis)
            scheduleAnnualScadenzaAlarm(context, reminderId, dailyBase, STAGE_ANNUAL_SCADENZA_DAILY, item.testo, year)
        }

        /**
         * As with the monthly variant, the flag is written first, so a daily alarm already in
         * flight returns at the confirmation check.
         */
        fun confirmAnnualScadenza(context: Context, reminderId: Long, year: Int) {
            setAnnualScadenzaConfirmed(context, reminderId, year, true)
            cancelAnnualScadenzaAlarms(context, reminderId)
        }

        /**
         * All three stage codes are cancelled whatever the year, since the codes depend only on
         * the id. Their own action keeps them apart from other alarms that share a code, such as
         * the short-term stages of a neighbouring id.
         */
        fun cancelAnnualScadenzaAlarms(context: Context, reminderId: Long) {
            val base = annualScadenzaRequestBase(reminderId)
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val codes = listOf(base + 1, base + 2, base + 3)
            codes.forEach { code ->
                val intent = Intent(context, NotificationReceiver::class.java).setAction(ACTION_ANNUAL_SCADENZA)
                val pi = PendingIntent.getBroadcast(
                    context,
                    code,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                am.cancel(pi)
            }
        }

        /**
         * Clamps the trigger to at least 1 s from now. With FLAG_UPDATE_CURRENT, the extras of an
         * existing matching PendingIntent are replaced, and AlarmManager replaces any alarm
         * already set with an equal PendingIntent, so re-arming a stage moves it rather than
         * adding another.
         */
        private fun scheduleAnnualScadenzaAlarm(context: Context, reminderId: Long, triggerAt: Long, stage: String, message: String, year: Int) {
            val now = System.currentTimeMillis()
            val safeTrigger = max(triggerAt, now + 1000L)
            val base = annualScadenzaRequestBase(reminderId)
            val code = when (stage) {
                STAGE_ANNUAL_SCADENZA_PRE7 -> base + 1
                STAGE_ANNUAL_SCADENZA_PRE3 -> base + 2
                else -> base + 3
            }
            val intent = Intent(context, NotificationReceiver::class.java).apply {
                // The action is part of intent matching, so cancelAnnualScadenzaAlarms has to
                // build its intents with this same action.
                action = ACTION_ANNUAL_SCADENZA
                putExtra("isAnnualScadenza", true)
                putExtra("stage_annual_scad", stage)
                putExtra("scadenza_message", message)
                putExtra("annual_scadenza_year", year)
                putExtra("reminderId", reminderId)
            }
            val pi = PendingIntent.getBroadcast(
                context,
                code,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setExactAndAllowWhileIdle fires even in Doze. On Android 12 and later, it needs
            // exact-alarm permission or it throws SecurityException.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pi)
        }

        /**
         * No action and no data are set, so a bare intent with the same request code matches this
         * alarm in cancelScadenzaAlarms. The daily stage's code includes the attempt, so each
         * day's alarm in a series has its own code.
         */
        private fun scheduleScadenzaAlarm(
            context: Context,
            triggerAt: Long,
            stage: String,
            message: String,
            year: Int,
            month: Int,
            week: Int,
            attempt: Int
        ) {
            // A trigger in the past is pushed to 1 s from now, so the alarm fires almost at once
            // instead of being dropped.
            val safeTrigger = max(triggerAt, System.currentTimeMillis() + 1000L)
            val requestCode = scadenzaRequestCode(year, month, attempt, stage)
            val intent = Intent(context, NotificationReceiver::class.java).apply {
                putExtra("isScadenza", true)
                putExtra("stage_scad", stage)
                putExtra("scadenza_message", message)
                putExtra("scadenza_year", year)
                putExtra("scadenza_month", month)
                putExtra("scadenza_week", week)
                putExtra("scadenza_attempt", attempt)
            }
            val pi = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pi)
        }

        /**
         * Fixes the stage to DAILY. handleScadenza calls it with now plus 24 h and the increased
         * attempt number.
         */
        private fun scheduleDailyScadenza(
            context: Context,
            startAt: Long,
            message: String,
            year: Int,
            month: Int,
            week: Int,
            attempt: Int
        ) {
            scheduleScadenzaAlarm(context, startAt, STAGE_SCADENZA_DAILY, message, year, month, week, attempt)
        }

        /**
         * Skips appointments, long-lived promemoria (expiresAt equal to Long.MAX_VALUE, handled by
         * handleLegacyPromemoria), and items that are disabled, acknowledged or lack an event
         * time. For example, with the event 20 minutes ahead, T−30 is already past and skipped,
         * and T−10 fires in 10 minutes. With the event 5 minutes ahead, T−10 is past and is moved
         * to 5 s from now. With the event passed, a repeat fires in 10 minutes.
         */
        fun scheduleShortTermPromemoria(context: Context, item: AgendaItem) {
            if (item.isAppointment) return
            if (item.expiresAt == Long.MAX_VALUE) return
            if (!item.enabled || item.acknowledged) return
            val eventTime = item.eventTimeMillis
            if (eventTime <= 0L) return
            val now = System.currentTimeMillis()
            val requestBase = promemoriaRequestBase(item.id)
            // 30 × 60 × 1000 = 1,800,000 ms before the event. The T−10 offset is 600,000 ms.
            val tMinus30 = eventTime - 30 * 60 * 1000L
            val tMinus10 = eventTime - 10 * 60 * 1000L

            if (eventTime > now) {
                if (tMinus30 > now) {
                    schedulePromemoriaStage(context, item.id, requestBase + 1, tMinus30, STAGE_PROMEMORIA_T_MINUS_30)
                }
                // T−10 is armed even when it is already past, because schedulePromemoriaStage
                // moves it to 5 s from now.
                schedulePromemoriaStage(context, item.id, requestBase + 2, tMinus10, STAGE_PROMEMORIA_T_MINUS_10)
            } else {
                schedulePromemoriaStage(context, item.id, requestBase + 3, now + 10 * 60 * 1000L, STAGE_PROMEMORIA_REPEAT)
            }
        }

        /**
         * Cancels the stage alarms base+1 to base+3 only. Notices already posted, and their +97
         * and +99 PendingIntents, stay as they are.
         */
        fun cancelShortTermPromemoriaAlarms(context: Context, reminderId: Long) {
            val requestBase = promemoriaRequestBase(reminderId)
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            listOf(requestBase + 1, requestBase + 2, requestBase + 3).forEach { code ->
                val intent = Intent(context, NotificationReceiver::class.java)
                val pi = PendingIntent.getBroadcast(
                    context,
                    code,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                am.cancel(pi)
            }
        }

        // Programma uno stage del promemoria breve, non prima di 5 secondi da ora
        private fun schedulePromemoriaStage(
            context: Context,
            reminderId: Long,
            requestCode: Int,
            triggerAt: Long,
            stage: String
        ) {
            val safeTrigger = triggerAt.coerceAtLeast(System.currentTimeMillis() + 5000L)
            // Only the id and stage are carried. handleShortTermPromemoria reloads the item and
            // rebuilds the codes from the id, so no requestBase extra is needed.
            val intent = Intent(context, NotificationReceiver::class.java).apply {
                putExtra("isPromemoria", true)
                putExtra("stage", stage)
                putExtra("reminderId", reminderId)
            }
            val pi = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pi)
        }

        /**
         * Read each time a final appointment notice is built. It defaults to false, so the voice
         * button appears only after the preference is set.
         */
        private fun isVoiceConfirmEnabled(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_VOICE_CONFIRM, false)
        }
    }

    /**
     * The order decides which handler runs. Scadenza and manual alarms come first. An appointment
     * ack is recognised by action "ack" even without the isAppointment flag, and a promemoria ack
     * by "reminder_ack". An intent with none of these extras falls through to handleLegacy.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        
        if (intent.getBooleanExtra("isAnnualScadenza", false)) {
            handleAnnualScadenza(context, intent)
            return
        }

        if (intent.getBooleanExtra("isScadenza", false)) {
            handleScadenza(context, intent)
            return
        }

        // Gestisci sveglia manuale prima di controllare impegni/promemoria
        if (intent.getBooleanExtra("isAlarm", false)) {
            handleManualAlarm(context, intent)
            return
        }

        val isAppointment = intent.getBooleanExtra("isAppointment", false)
        val isPromemoria = intent.getBooleanExtra("isPromemoria", false)
        val action = intent.getStringExtra("action")

        if (isAppointment || action == "ack") {
            handleAppointment(context, intent)
            return
        }

        if (isPromemoria || action == "reminder_ack") {
            handlePromemoria(context, intent)
            return
        }

        handleLegacy(context, intent)
    }

    /**
     * The daily counter is read from preferences rather than from the scadenza_attempt extra,
     * which serves only to pick the request code. For example, counter 2 becomes 3 and the next
     * daily alarm is armed 24 h later with code base+203. Counter 6 becomes 7, the notice still
     * shows, and nothing is re-armed.
     */
    private fun handleScadenza(context: Context, intent: Intent) {
        val stage = intent.getStringExtra("stage_scad").orEmpty()
        // A missing or blank message falls back to a fixed Italian label.
        val message = intent.getStringExtra("scadenza_message")?.takeIf { it.isNotBlank() } ?: "Scadenza mensile"
        val year = intent.getIntExtra("scadenza_year", -1)
        val month = intent.getIntExtra("scadenza_month", -1)
        val week = intent.getIntExtra("scadenza_week", -1)
        val attempt = intent.getIntExtra("scadenza_attempt", 0)
        // −1 is the default when an extra is missing. Without year, month and week, the keys
        // cannot be formed, so the broadcast is ignored.
        if (year == -1 || month == -1 || week == -1) return
        // Every stage stops here once the month is confirmed, even alarms that were armed before
        // the confirmation.
        if (isScadenzaConfirmed(context, year, month)) return

        when (stage) {
            // PRE3 opens the popup without requiring input, PRE1 only notifies and speaks, and any
            // other stage value does nothing.
            STAGE_SCADENZA_PRE3 -> {
                showScadenzaNotification(context, "Scadenza mensile", "$message - promemoria tra 3 giorni")
                openScadenzaPopup(context, message, year, month, week, false)
            }
            STAGE_SCADENZA_PRE1 -> {
                showScadenzaNotification(context, "Scadenza mensile", "$message - promemoria domani")
                speakOut(context, "Scadenza mensile: $message")
            }
            STAGE_SCADENZA_DAILY -> {
                val currentAttempts = getScadenzaAttempts(context, year, week)
                // A seventh delivery has already happened for this week, so nothing more is shown.
                if (currentAttempts >= 7) return
                val newAttempts = currentAttempts + 1
                // The increment is stored before the notice is shown, so a repeat delivery of the
                // same alarm still counts as an attempt.
                setScadenzaAttempts(context, year, week, newAttempts)
                showScadenzaNotification(context, "Scadenza mensile", "$message - conferma richiesta")
                speakOut(context, "Scadenza mensile: $message. Scrivi FATTO per confermare.")
                openScadenzaPopup(context, message, year, month, week, true)
                if (newAttempts < 7 && !isScadenzaConfirmed(context, year, month)) {
                    // The next attempt is measured from now, not from 15:00, so any delay in
                    // delivery carries over into the following days.
                    val nextBase = System.currentTimeMillis() + 24L * 60L * 60L * 1000L
                    scheduleDailyScadenza(context, nextBase, message, year, month, week, newAttempts)
                }
            }
        }
    }

    /**
     * Same shape as handleScadenza, but the daily stage has no attempt limit. It repeats every 24
     * h until the reminder/year pair is confirmed.
     */
    private fun handleAnnualScadenza(context: Context, intent: Intent) {
        val stage = intent.getStringExtra("stage_annual_scad").orEmpty()
        val message = intent.getStringExtra("scadenza_message")?.takeIf { it.isNotBlank() } ?: "Scadenza annuale"
        val reminderId = intent.getLongExtra("reminderId", -1L)
        val year = intent.getIntExtra("annual_scadenza_year", -1)
        
        // A reminder id or year that is missing, read as −1, cannot form the confirmation key, so
        // the broadcast is ignored.
        if (reminderId == -1L || year == -1) return
        if (isAnnualScadenzaConfirmed(context, reminderId, year)) return

        // PRE7 and PRE3 notify and speak without a popup. Any other stage value does nothing.
        when (stage) {
            STAGE_ANNUAL_SCADENZA_PRE7 -> {
                showScadenzaNotification(context, "Scadenza annuale", "$message - promemoria tra 7 giorni")
                speakOut(context, "Scadenza annuale: $message tra 7 giorni.")
            }
            STAGE_ANNUAL_SCADENZA_PRE3 -> {
                showScadenzaNotification(context, "Scadenza annuale", "$message - promemoria tra 3 giorni")
                speakOut(context, "Scadenza annuale: $message tra 3 giorni.")
            }
            STAGE_ANNUAL_SCADENZA_DAILY -> {
                showScadenzaNotification(context, "Scadenza annuale", "$message - lo hai pagato?")
                speakOut(context, "Scadenza annuale: $message. Lo hai pagato? Scrivi FATTO o PAGATO per confermare.")
                
                // Open the confirmation popup
                openAnnualScadenzaPopup(context, message, reminderId, year)
                
                // Reschedule for tomorrow if not confirmed
                if (!isAnnualScadenzaConfirmed(context, reminderId, year)) {
                    // Measured from the time of delivery, and scheduleAnnualScadenzaAlarm replaces
                    // the current daily alarm because it uses the same code and action.
                    val nextDay = System.currentTimeMillis() + 24L * 60L * 60L * 1000L
                    scheduleAnnualScadenzaAlarm(context, reminderId, nextDay, STAGE_ANNUAL_SCADENZA_DAILY, message, year)
                }
            }
        }
    }

    /**
     * From Android 13 on, it returns without posting if notification permission is missing. The id
     * is the current time masked to a non-negative int, so each call adds a new notice instead of
     * replacing one.
     */
    private fun showScadenzaNotification(context: Context, title: String, text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
        val builder = NotificationCompat.Builder(context, App.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        val id = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }

    /**
     * requireInput is false for PRE3 and true for the daily stage. Year, month and week go to the
     * popup so it can address the same preference keys.
     */
    private fun openScadenzaPopup(context: Context, message: String, year: Int, month: Int, week: Int, requireInput: Boolean) {
        val intent = Intent(context, ScadenzaPopupActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("message", message)
            putExtra("requireInput", requireInput)
            putExtra("scadenza_year", year)
            putExtra("scadenza_month", month)
            putExtra("scadenza_week", week)
        }
        context.startActivity(intent)
    }

    /**
     * Uses annualReminderId and annualScadenzaYear instead of the monthly extras, which lets
     * ScadenzaPopupActivity tell the two kinds apart.
     */
    private fun openAnnualScadenzaPopup(context: Context, message: String, reminderId: Long, year: Int) {
        val intent = Intent(context, ScadenzaPopupActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("message", "Scadenza annuale:\n$message\n\nLo hai pagato?")
            putExtra("requireInput", true)
            putExtra("annualReminderId", reminderId)
            putExtra("annualScadenzaYear", year)
        }
        context.startActivity(intent)
    }

    /**
     * If no request code is sent, one is made from the current time. That code serves as the
     * activity PendingIntent's code and the notice id, and is passed on to AlarmActivity.
     */
    private fun handleManualAlarm(context: Context, intent: Intent) {
        val text = intent.getStringExtra("alarm_text") ?: "Ricordati i tuoi impegni"
        val requestCode = intent.getIntExtra("alarm_request_code", (System.currentTimeMillis() and 0x7FFFFFFF).toInt())
        // Pulisci le preferenze della sveglia pendente
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The manual alarm has fired, so the stored pending time and request code are removed.
        prefs.edit()
            .remove(PREF_MANUAL_ALARM_TIME)
            .remove(PREF_MANUAL_ALARM_REQUEST)
            .apply()

        val activityIntent = Intent(context, AlarmActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("alarm_text", text)
            putExtra("alarm_request_code", requestCode)
        }

        // The full-screen PendingIntent wraps the same activity intent that is started directly
        // further down.
        val fullScreenPi = PendingIntent.getActivity(
            context,
            requestCode,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, App.NOTIFICATION_CHANNEL_ALARM)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Sveglia")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(fullScreenPi, true)
            .setAutoCancel(true)

        // From Android 13 on, the notice is posted only when permission is granted. The activity
        // is started in either case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (hasPermission) {
                NotificationManagerCompat.from(context).notify(requestCode, builder.build())
            }
        } else {
            NotificationManagerCompat.from(context).notify(requestCode, builder.build())
        }

        context.startActivity(activityIntent)
    }

    /**
     * Checks run in a fixed order: missing ids, then expiry past the 3 h grace, then the ack
     * action, then a stored ack, then an event already passed. Only after all of these does it
     * show, vibrate and speak.
     */
    private fun handleAppointment(context: Context, intent: Intent) {
        val text = intent.getStringExtra("text") ?: "Appuntamento"
        val stage = intent.getStringExtra("stage") ?: ""
        val appointmentId = intent.getLongExtra("appointmentId", -1L)
        val requestBase = intent.getIntExtra("requestBase", -1)
        // When the extra is missing, now is used. Such a broadcast then counts as having an event
        // already passed, and every stage except AT_TIME cancels itself.
        val eventTime = intent.getLongExtra("eventTime", System.currentTimeMillis())
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val isAckAction = intent.getStringExtra("action") == "ack"

        // Se non abbiamo ID o codice base, non possiamo gestire ack/cancellazioni: usciamo.
        if (appointmentId == -1L || requestBase == -1) return

        // Oltre la tolleranza per consegne ritardate: cancella tutto
        val expiration = eventTime + APPOINTMENT_GRACE_MS
        // For example, with eventTime at 10:00 and delivery at 13:01, expiration is 13:00, so the
        // broadcast cancels everything and returns.
        if (expiration < now) {
            cancelAppointmentAlarms(context, requestBase)
            NotificationManagerCompat.from(context).cancel(requestBase)
            return
        }

        // ACK: cancella tutto e chiudi notifica
        if (isAckAction) {
            // The flag is persisted before cancelling, so stages already queued see it at the
            // isAcked check.
            prefs.edit().putBoolean(ackKey(appointmentId), true).apply()
            cancelAppointmentAlarms(context, requestBase)
            NotificationManagerCompat.from(context).cancel(requestBase)
            handleReinforcedConfirm(context, text)
            return
        }

        // Se l'utente ha confermato, chiudi e cancella
        val isAcked = prefs.getBoolean(ackKey(appointmentId), false)
        if (isAcked) {
            cancelAppointmentAlarms(context, requestBase)
            NotificationManagerCompat.from(context).cancel(requestBase)
            return
        }

        // Se l'evento è già passato, smetti di ricordare
        val isExact = stage == STAGE_AT_TIME
        if (eventTime <= now && !isExact) {
            cancelAppointmentAlarms(context, requestBase)
            NotificationManagerCompat.from(context).cancel(requestBase)
            return
        }

        val flagVibrationMode = prefs.getBoolean(KEY_VIBRATION_MODE, false)
        // T_MINUS_30M and AT_TIME are final. They get the action buttons, a notice that cannot be
        // swiped away, and no auto-cancel.
        val isFinal = stage == STAGE_T_MINUS_30M || stage == STAGE_AT_TIME

        // Arguments in order: withAction is isFinal, forceVibration is the vibration preference
        // except on T_MINUS_1H, isExact picks the title, and isFullScreen is isFinal again.
        showAppointmentNotification(context, text, appointmentId, requestBase, eventTime, isFinal, flagVibrationMode && stage != STAGE_T_MINUS_1H, isExact, isFinal)

        if (flagVibrationMode && stage != STAGE_T_MINUS_1H) {
            vibrate(context)
        }

        // T_MINUS_1H is the only stage that stays silent and never vibrates. Unknown stages also
        // stay silent but may vibrate.
        val speakNow = when (stage) {
            STAGE_AT_TIME, STAGE_T_MINUS_2H, STAGE_T_MINUS_30M -> true
            else -> false
        }
        if (speakNow) {
            speakOut(context, text)
        }
    }

    /**
     * The ack path updates the database, cancels the short-term codes and then the long-lived
     * codes. The second cancel does nothing when requestBase is missing, as it is on short-term
     * ack buttons. Otherwise the item is loaded, ignored once past its grace period, and routed by
     * whether expiresAt is Long.MAX_VALUE.
     */
    private fun handlePromemoria(context: Context, intent: Intent) {
        val reminderId = intent.getLongExtra("reminderId", -1L)
        val action = intent.getStringExtra("action")

        if (action == "reminder_ack") {
            if (reminderId != -1L) {
                AgendaDatabase.get(context).agendaDao().setPromemoriaState(reminderId, true, false)
                cancelShortTermPromemoriaAlarms(context, reminderId)
            }
            cancelPromemoriaAlarms(context, intent.getIntExtra("requestBase", -1))
            return
        }

        if (reminderId == -1L) return
        val reminder = AgendaDatabase.get(context).agendaDao().getPromemoriaById(reminderId) ?: return
        val now = System.currentTimeMillis()

        // For example, an expiresAt 3 days ago exceeds the 2-day grace, so the broadcast returns
        // without cancelling anything.
        if (reminder.expiresAt != Long.MAX_VALUE && reminder.expiresAt + PROMEMORIA_GRACE_MS < now) return
        if (reminder.expiresAt == Long.MAX_VALUE) {
            handleLegacyPromemoria(context, intent, reminder)
            return
        }

        handleShortTermPromemoria(context, intent, reminder)
    }

    /**
     * T−30 shows a plain notice. T−10 adds the popup, the full-screen intent and the ack button.
     * REPEAT shows the ack button without the popup. T−10 and REPEAT both arm the next repeat, so
     * reminders continue every 10 minutes until the item is acknowledged or disabled.
     */
    private fun handleShortTermPromemoria(context: Context, intent: Intent, reminder: AgendaItem) {
        if (!reminder.enabled || reminder.acknowledged) {
            cancelShortTermPromemoriaAlarms(context, reminder.id)
            return
        }

        val stage = intent.getStringExtra("stage") ?: ""
        // The message is built from the event time only, not from the item's text.
        val message = buildPromemoriaMessage(reminder.eventTimeMillis)
        val showAction = stage == STAGE_PROMEMORIA_T_MINUS_10 || stage == STAGE_PROMEMORIA_REPEAT
        val openPopup = stage == STAGE_PROMEMORIA_T_MINUS_10

        // The popup is also debounced per id, so a second T−10 delivery within 30 s does not open
        // it again. The full-screen intent still goes on the notice.
        if (openPopup && shouldOpenPopup(reminder.id)) {
            val popup = Intent(context, PromemoriaPopupActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("reminderId", reminder.id)
                putExtra("message", message)
            }
            context.startActivity(popup)
        }

        showShortTermPromemoriaNotification(context, message, reminder.id, showAction, openPopup)
        speakOut(context, message)

        if (stage == STAGE_PROMEMORIA_T_MINUS_10 || stage == STAGE_PROMEMORIA_REPEAT) {
            scheduleNextPromemoriaRepeat(context, reminder.id)
        }
    }

    /**
     * Fires only on the same calendar day as eventTime. It shows a notice keyed by requestBase and
     * speaks, and re-arms nothing itself.
     */
    private fun handleLegacyPromemoria(context: Context, intent: Intent, reminder: AgendaItem) {
        if (!reminder.enabled || reminder.acknowledged) {
            // Uses the requestBase extra, so alarms for a disabled or acknowledged item are
            // cancelled only when the broadcast carries that code.
            cancelPromemoriaAlarms(context, intent.getIntExtra("requestBase", -1))
            return
        }

        val text = intent.getStringExtra("text") ?: reminder.testo
        val stage = intent.getStringExtra("stage") ?: ""
        val requestBase = intent.getIntExtra("requestBase", -1)
        val eventTime = intent.getLongExtra("eventTime", reminder.eventTimeMillis)
        val recurring = intent.getBooleanExtra("recurring", false)

        if (!isSameDay(eventTime)) return

        showPromemoriaNotification(context, text, reminder.id, requestBase, eventTime, false)
        speakOut(context, text)
    }

    /**
     * Handles broadcasts that have none of the flags checked in onReceive. Notification permission
     * affects only the notice: the toast and the speech still happen. intervalMinutes defaults to
     * 1440, which is one day.
     */
    private fun handleLegacy(context: Context, intent: Intent) {
        val text = intent.getStringExtra("text") ?: "Promemoria"
        val repeatDaily = intent.getBooleanExtra("repeatDaily", false)
        val intervalMinutes = intent.getLongExtra("intervalMinutes", 1440L)
        val speak = intent.getBooleanExtra("speak", true)

        val hasNotif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

        if (hasNotif) {
            val openIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            val pendingOpen = PendingIntent.getActivity(
                context,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notif = NotificationCompat.Builder(context, App.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Promemoria")
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingOpen)
                .setAutoCancel(true)
                .build()
            val id = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
            NotificationManagerCompat.from(context).notify(id, notif)
        }

        Toast.makeText(context.applicationContext, "Promemoria: $text", Toast.LENGTH_LONG).show()
        if (speak) speakOut(context, text)

        if (repeatDaily) {
            // For example, intervalMinutes 60 gives 3,600,000 ms from now.
            val next = System.currentTimeMillis() + intervalMinutes * 60_000L
            // The repeat intent carries no speak extra, so later repeats read the default and
            // speak.
            val nextIntent = Intent(context, NotificationReceiver::class.java).apply {
                putExtra("text", text)
                putExtra("repeatDaily", true)
                putExtra("intervalMinutes", intervalMinutes)
            }
            // The request code comes from the clock, so each repeat is a separate PendingIntent
            // rather than a replacement of the previous one.
            val nextPi = PendingIntent.getBroadcast(
                context,
                (System.currentTimeMillis() and 0x7FFFFFFF).toInt(),
                nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, nextPi)
        }
    }

    /**
     * The notice id is requestBase, so a later call for the same promemoria replaces the earlier
     * notice. The ack and list buttons are added only when both the reminder id and requestBase
     * are known.
     */
    private fun showPromemoriaNotification(
        context: Context,
        text: String,
        reminderId: Long,
        requestBase: Int,
        eventTime: Long,
        vibrate: Boolean
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }
        // Se il testo è una lista, mostra max 3 voci nella notifica
        val items = extractListItems(text)
        // For example, "a; b\nc; d" gives 4 items, shown as "a | b | c … + altri 1". Text with
        // fewer than 2 items is shown as it is.
        val bodyText = if (items.size >= 2) {
            val preview = items.take(3).joinToString(" | ")
            if (items.size > 3) "$preview … + altri ${items.size - 3}" else preview
        } else text
        val openListIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("open_list", true)
            putStringArrayListExtra("list_items", arrayListOf(text))
            putExtra("list_title", text)
        }
        val pendingList = PendingIntent.getActivity(
            context,
            0,
            openListIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, App.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Promemoria")
            .setContentText(bodyText)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingList)
            .setAutoCancel(true)

        // On Android 8 and later, vibration follows the notification channel's settings. These
        // builder calls take effect only on earlier versions.
        if (vibrate) builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        else builder.setVibrate(longArrayOf(0L))

        if (reminderId != -1L && requestBase != -1) {
            val ackIntent = Intent(context, NotificationReceiver::class.java).apply {
                putExtra("action", "reminder_ack")
                putExtra("isPromemoria", true)
                putExtra("reminderId", reminderId)
                putExtra("requestBase", requestBase)
                putExtra("eventTime", eventTime)
                putExtra("text", text)
            }
            // requestBase+99 matches one of the codes that cancelAppointmentAlarms handles, but
            // not one of the codes in cancelPromemoriaAlarms.
            val pi = PendingIntent.getBroadcast(
                context,
                requestBase + 99,
                ackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(0, context.getString(R.string.action_ok_fatto), pi)

            // Secondo pulsante: apri direttamente la lista
            if (items.size >= 2) {
                val openListIntent = Intent(context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("open_list", true)
                    putStringArrayListExtra("list_items", ArrayList(items))
                    putExtra("list_title", text)
                }
                val pendingList = PendingIntent.getActivity(
                    context,
                    requestBase + 98,
                    openListIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(0, context.getString(R.string.action_apri_lista), pendingList)
            }
        }

        NotificationManagerCompat.from(context).notify(requestBase, builder.build())
    }

    /**
     * fullScreen is set only for the T−10 stage. It raises priority to MAX, uses the alarm
     * category, and attaches the popup as a full-screen intent with code base+97. The ack button
     * uses code base+99 and carries no requestBase.
     */
    private fun showShortTermPromemoriaNotification(
        context: Context,
        message: String,
        reminderId: Long,
        withAction: Boolean,
        fullScreen: Boolean
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }
        val openIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pendingOpen = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, App.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Promemoria")
            .setContentText(message)
            .setPriority(if (fullScreen) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (fullScreen) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(pendingOpen)
            .setAutoCancel(true)

        if (fullScreen) {
            val popup = Intent(context, PromemoriaPopupActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("reminderId", reminderId)
                putExtra("message", message)
            }
            val fullPi = PendingIntent.getActivity(
                context,
                promemoriaRequestBase(reminderId) + 97,
                popup,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setFullScreenIntent(fullPi, true)
        }

        if (withAction) {
            val ackIntent = Intent(context, NotificationReceiver::class.java).apply {
                putExtra("action", "reminder_ack")
                putExtra("isPromemoria", true)
                putExtra("reminderId", reminderId)
            }
            val ackPi = PendingIntent.getBroadcast(
                context,
                promemoriaRequestBase(reminderId) + 99,
                ackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(0, context.getString(R.string.action_ok_ho_capito), ackPi)
        }

        // A fresh time-based id is used each time, so successive repeats stack as separate
        // notices.
        val id = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }

    /**
     * Formats as HH:mm in the default locale. For example, an event at 14:05 gives the text ending
     * "alle 14:05".
     */
    private fun buildPromemoriaMessage(eventTimeMillis: Long): String {
        val timeText = SimpleDateFormat("HH:mm", Locale.getDefault()).format(eventTimeMillis)
        return "Ricordati il tuo impegno alle $timeText"
    }

    /**
     * Reuses code base+3, so re-arming moves the pending repeat instead of adding a second one.
     */
    private fun scheduleNextPromemoriaRepeat(context: Context, reminderId: Long) {
        val requestBase = promemoriaRequestBase(reminderId)
        // Repeat ogni 10 minuti fino a ACK
        schedulePromemoriaStage(context, reminderId, requestBase + 3, System.currentTimeMillis() + 10 * 60 * 1000L, STAGE_PROMEMORIA_REPEAT)
    }

    /**
     * For example, with a popup at time t, a call at t+20 s returns false and leaves the stored
     * time unchanged, while a call at t+31 s returns true and records the new time.
     */
    private fun shouldOpenPopup(reminderId: Long): Boolean {
        val now = System.currentTimeMillis()
        val last = lastPopupAt[reminderId]
        if (last != null && now - last < POPUP_DEBOUNCE_MS) return false
        lastPopupAt[reminderId] = now
        return true
    }

    /**
     * Vibrates once for 800 ms, using VibrationEffect from Android 8 and the older call before it.
     * Without a vibrator service, it does nothing.
     */
    private fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(800, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(800)
        }
    }

    /**
     * Re-reads the item and does nothing if it is missing, disabled or acknowledged. Otherwise it
     * arms a REMINDER_REPEAT broadcast 30 minutes from now, with the requestBase extra, on code
     * requestBase+3, which cancelPromemoriaAlarms covers.
     */
    private fun schedulePromemoriaRepeat(
        context: Context,
        text: String,
        reminderId: Long,
        requestBase: Int,
        eventTime: Long,
        recurring: Boolean
    ) {
        if (reminderId == -1L || requestBase == -1) return
        val reminder = AgendaDatabase.get(context).agendaDao().getPromemoriaById(reminderId) ?: return
        if (!reminder.enabled || reminder.acknowledged) return

        val next = System.currentTimeMillis() + 30 * 60 * 1000L
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("text", text)
            putExtra("isPromemoria", true)
            putExtra("stage", STAGE_REMINDER_REPEAT)
            putExtra("reminderId", reminderId)
            putExtra("requestBase", requestBase)
            putExtra("eventTime", eventTime)
            putExtra("recurring", recurring)
        }
        val pi = PendingIntent.getBroadcast(
            context,
            requestBase + 3,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
    }

    /**
     * Only for recurring items. The next time is eventTime plus 24 h, so the time of day comes
     * from the event rather than from now. It uses code requestBase+5, which
     * cancelPromemoriaAlarms also covers.
     */
    private fun schedulePromemoriaNextDay(
        context: Context,
        text: String,
        reminderId: Long,
        requestBase: Int,
        eventTime: Long,
        recurring: Boolean
    ) {
        if (!recurring) return
        if (reminderId == -1L || requestBase == -1) return
        val next = eventTime + 24L * 60L * 60L * 1000L
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("text", text)
            putExtra("isPromemoria", true)
            putExtra("stage", STAGE_REMINDER_AT)
            putExtra("reminderId", reminderId)
            putExtra("requestBase", requestBase)
            putExtra("eventTime", next)
            putExtra("recurring", true)
        }
        val pi = PendingIntent.getBroadcast(
            context,
            requestBase + 5,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
    }

    /**
     * Splits on newlines and then on semicolons, trims each part, strips one leading "-" and then
     * one leading "•", and drops empty parts. For example, "- a\n• b; c" gives [a, b, c].
     */
    private fun extractListItems(raw: String): List<String> {
        var parts = listOf(raw)
        listOf("\n", ";").forEach { delim ->
            parts = parts.flatMap { it.split(delim) }
        }
        return parts
            .map { it.trim().removePrefix("-").removePrefix("•").trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Cancels the stage codes +1, +2, +3 and +5 with bare intents. It does nothing when
     * requestBase is −1, which is the default when the extra is missing.
     */
    private fun cancelPromemoriaAlarms(context: Context, requestBase: Int) {
        if (requestBase == -1) return
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        listOf(requestBase + 1, requestBase + 2, requestBase + 3, requestBase + 5).forEach { code ->
            val intent = Intent(context, NotificationReceiver::class.java)
            val pi = PendingIntent.getBroadcast(
                context,
                code,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.cancel(pi)
        }
    }

    /**
     * Posts under id requestBase, so each stage replaces the previous notice for the same
     * appointment, and handleAppointment cancels it under the same id. A full-screen notice is
     * ongoing and not auto-cancelled, so it stays until cancelled in code.
     */
    private fun showAppointmentNotification(
        context: Context,
        text: String,
        appointmentId: Long,
        requestBase: Int,
        eventTime: Long,
        withAction: Boolean,
        forceVibration: Boolean,
        isExact: Boolean,
        isFullScreen: Boolean = false
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }
        val openListIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("open_list", true)
            putStringArrayListExtra("list_items", arrayListOf(text))
            putExtra("list_title", text)
        }
        val pendingOpen = PendingIntent.getActivity(
            context,
            0,
            openListIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // isExact, meaning the AT_TIME stage, picks the last-notice title from resources. The
        // other stages show a fixed label.
        val builder = NotificationCompat.Builder(context, App.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(if (isExact) context.getString(R.string.ultimo_avviso_title) else "Appuntamento")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingOpen)
            .setAutoCancel(!isFullScreen)
            .setOngoing(isFullScreen)

        // Vibra solo se richiesto, altrimenti notifica senza vibrazione
        if (forceVibration) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        } else {
            builder.setVibrate(longArrayOf(0L))
        }

        if (withAction && appointmentId != -1L && requestBase != -1) {
            val ackIntent = Intent(context, NotificationReceiver::class.java).apply {
                putExtra("action", "ack")
                putExtra("isAppointment", true)
                putExtra("appointmentId", appointmentId)
                putExtra("requestBase", requestBase)
                putExtra("eventTime", eventTime)
                putExtra("text", text)
            }
            // Code requestBase+99. The broadcast comes back with action "ack", which onReceive
            // routes to handleAppointment.
            val pendingAck = PendingIntent.getBroadcast(
                context,
                requestBase + 99,
                ackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(0, "CONFERMO", pendingAck)

            // The voice button appears only when the preference is on. It opens
            // VoiceConfirmActivity with code requestBase+97.
            if (isVoiceConfirmEnabled(context)) {
                val voiceIntent = Intent(context, VoiceConfirmActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("appointmentId", appointmentId)
                    putExtra("requestBase", requestBase)
                    putExtra("eventTime", eventTime)
                    putExtra("text", text)
                }
                val pendingVoice = PendingIntent.getActivity(
                    context,
                    requestBase + 97,
                    voiceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(0, "RISPONDI A VOCE", pendingVoice)
            }
        }
        NotificationManagerCompat.from(context).notify(requestBase, builder.build())
    }

    /**
     * Declared outside the companion, so callers need a receiver instance. It cancels the four
     * stage codes and the +97 and +99 action codes with bare broadcast intents, and does nothing
     * for requestBase −1.
     */
    fun cancelAppointmentAlarms(context: Context, requestBase: Int) {
        if (requestBase == -1) return
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val codes = listOf(
            requestBase + 1,
            requestBase + 2,
            requestBase + 3,
            requestBase + 4,
            requestBase + 97,
            requestBase + 99
        )
        codes.forEach { code ->
            val intent = Intent(context, NotificationReceiver::class.java)
            val pi = PendingIntent.getBroadcast(
                context,
                code,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.cancel(pi)
        }
        // Annulla anche l'eventuale PendingIntent verso VoiceConfirmActivity (stesso code +97)
        val voiceIntent = Intent(context, VoiceConfirmActivity::class.java)
        val piVoice = PendingIntent.getActivity(
            context,
            requestBase + 97,
            voiceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        am.cancel(piVoice)
    }

    /**
     * Compares year and day-of-year in the default time zone, so an event at 23:59 and a check at
     * 00:01 count as different days.
     */
    private fun isSameDay(targetMillis: Long): Boolean {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { timeInMillis = targetMillis }
        return now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Creates a new engine for each call. tts is a var captured by the init callback because the
     * callback can run only after the constructor returns. The engine shuts down when the
     * utterance finishes or fails, or at once if initialisation fails. Blank text returns before
     * any engine is created.
     */
    private fun speakOut(context: Context, text: String) {
        if (text.isBlank()) return
        var tts: TextToSpeech? = null
        tts = TextToSpeech(context.applicationContext) { status ->
            val engine = tts ?: return@TextToSpeech
            if (status == TextToSpeech.SUCCESS) {
                engine.language = Locale.getDefault()
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    override fun onDone(utteranceId: String?) { engine.shutdown() }
                    override fun onError(utteranceId: String?) { engine.shutdown() }
                })
                // QUEUE_FLUSH, with a fixed utterance id. A newly created engine normally is not
                // speaking, so the isSpeaking check rarely blocks.
                if (!engine.isSpeaking) engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "appointmentTts")
            } else engine.shutdown()
        }
    }

    // Hook chiamato su ACK dell'appuntamento; per ora non fa nulla
    private fun handleReinforcedConfirm(context: Context, text: String) {
    }

    // Non usata
    private fun scheduleRepeat(context: Context, text: String, appointmentId: Long, requestBase: Int, eventTime: Long) {}
}
