/*
 * Shared helpers for the Robolectric tests. reset must run first in each test: it closes and nulls
 * the database singletons, because the process outlives each test's own files. dao and app are
 * getters, so they resolve against the current singleton after a reset. item stores seeded rows,
 * and alarms, alarmIntents and fire read or deliver the alarms the app scheduled. The dialog
 * helpers press buttons and then idle the main looper.
 */
package com.example.agendavocale

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.room.RoomDatabase
import com.example.agendavocale.data.AgendaDatabase
import com.example.agendavocale.data.AgendaItem
import com.example.agendavocale.data.AppuntamentoDatabase
import com.example.agendavocale.data.ReminderDatabase
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowDialog

/** Helpers shared by the tests: fresh stores for each test, seeded items, alarms and dialogs. */
object TestSupport {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    const val HOUR = 60L * 60L * 1000L

    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so after reset it opens a new AgendaDatabase instead of
     * reusing a closed one.
     */
    val dao get() = AgendaDatabase.get(app).agendaDao()

    /** The stores are process-wide singletons, while each Robolectric test has its own files. */
    fun reset() {
        // The singleton field names differ in case: AgendaDatabase uses "instance" and the Room
        // databases use "INSTANCE".
        listOf(AgendaDatabase::class.java to "instance", AppuntamentoDatabase::class.java to "INSTANCE",
            ReminderDatabase::class.java to "INSTANCE").forEach { (cls, name) ->
            val field = cls.getDeclaredField(name).apply { isAccessible = true }
            // Room databases close directly, while AgendaDatabase closes through its private
            // helper; a null field matches neither branch.
            when (val open = field.get(null)) {
                is RoomDatabase -> open.close()
                is AgendaDatabase -> (AgendaDatabase::class.java.getDeclaredField("helper")
                    .apply { isAccessible = true }.get(open) as SQLiteOpenHelper).close()
            }
            // Nulling the field makes the next get() open a new database on this test's files.
            field.set(null, null)
        }
        // Granting these permissions lets code that checks notification or recording permission go
        // ahead.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
    }

    /** Runs the main looper until [done] holds, for work that Room or Dispatchers.IO do elsewhere. */
    fun waitFor(done: () -> Boolean) {
        // At most 500 rounds of 10 ms, about five seconds, before the final assertion fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", done())
    }

    /**
     * Returns the item after storing it with upsertItem, so a later call with the same id replaces
     * the row. The date and time strings are fixed, annual fills two of the arguments, and the
     * last argument is the negation of acknowledged.
     */
    fun item(
        id: Long,
        eventTime: Long,
        expiresAt: Long = eventTime,
        testo: String = "Voce $id",
        isAppointment: Boolean = false,
        annual: Boolean = false,
        acknowledged: Boolean = false,
    ) = AgendaItem(id, testo, "01/01/2030", "10:00", 0, annual, true, expiresAt, isAppointment, annual,
        eventTime, acknowledged, !acknowledged).also { dao.upsertItem(it) }

    fun alarms(): List<ScheduledAlarm> =
        shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /**
     * savedIntent is the intent wrapped in each PendingIntent, extras included.
     */
    fun alarmIntents(): List<Intent> = alarms().map { shadowOf(it.operation).savedIntent }

    fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Delivers an intent the app built to NotificationReceiver, as the alarm would. */
    fun fire(intent: Intent) = NotificationReceiver().onReceive(app, intent)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Dialog buttons answer through a handler message, hence the idle. */
    fun clickPositive(dialog: Dialog = latestDialog()) {
        // Handles both the AppCompat and the platform AlertDialog; any other dialog type fails the
        // cast.
        when (dialog) {
            is AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
