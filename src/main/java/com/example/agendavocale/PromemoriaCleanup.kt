/*
 * Removes expired agenda items and silences past appointments. Items are read from the database,
 * their pending alarms are cancelled, and they are dropped from any in-memory list and hidden-id
 * set the caller passes. The stored hidden ids are then rewritten before the rows are deleted.
 * Both public delete paths go through deleteItems, which returns the removed ids; neither path
 * deletes an appointment. cleanupPastAppointments only cancels alarms and the notification for
 * appointments and drops them from the in-memory list.
 */
package com.example.agendavocale

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.example.agendavocale.data.AgendaDatabase
import com.example.agendavocale.data.AgendaItem

object PromemoriaCleanup {

    private const val HIDDEN_PREFS = "hidden_items_prefs"
    private const val HIDDEN_KEY = "hidden_ids"
    /**
     * Forty-eight hours: an item is removed only once it is this far past its expiresAt.
     */
    const val GRACE_MS = 48L * 60L * 60L * 1000L
    /**
     * Three hours after eventTimeMillis before an appointment counts as past.
     */
    private const val APPOINTMENT_GRACE_MS = 3L * 60L * 60L * 1000L

    fun cleanupExpired(
        context: Context,
        inMemoryItems: MutableList<AgendaItem>? = null,
        inMemoryHiddenIds: MutableSet<Long>? = null
    ): Set<Long> {
        val now = System.currentTimeMillis()
        val dao = AgendaDatabase.get(context).agendaDao()

        // Long.MAX_VALUE and non-positive expiresAt mean no expiry here. For example, expiresAt =
        // 1,000 is removed only once now exceeds 1,000 + 172,800,000 ms.
        val removable = dao.getAllItems().filter { item ->
            !item.isAppointment &&
                item.expiresAt != Long.MAX_VALUE &&
                item.expiresAt > 0L &&
                (item.expiresAt + GRACE_MS) < now
        }

        if (removable.isEmpty()) return emptySet()
        return deleteItems(context, removable, inMemoryItems, inMemoryHiddenIds)
    }

    fun deleteNow(
        context: Context,
        item: AgendaItem,
        inMemoryItems: MutableList<AgendaItem>? = null,
        inMemoryHiddenIds: MutableSet<Long>? = null
    ): Set<Long> {
        // Appointments are left alone, and the empty set tells the caller nothing was removed.
        if (item.isAppointment) return emptySet()
        return deleteItems(context, listOf(item), inMemoryItems, inMemoryHiddenIds)
    }

    private fun deleteItems(
        context: Context,
        items: List<AgendaItem>,
        inMemoryItems: MutableList<AgendaItem>?,
        inMemoryHiddenIds: MutableSet<Long>?
    ): Set<Long> {
        if (items.isEmpty()) return emptySet()

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val dao = AgendaDatabase.get(context).agendaDao()
        val removableIds = items.map { it.id }.toSet()

        // Alarms are cancelled and memory is updated for each item before the shared preferences
        // and the database change.
        items.forEach { item ->
            cancelAllPromemoriaAlarms(context, alarmManager, item)
            inMemoryItems?.removeAll { it.id == item.id }
            inMemoryHiddenIds?.remove(item.id)
        }

        removeHiddenIdsFromPrefs(context, removableIds, inMemoryHiddenIds)
        items.forEach { dao.deleteItem(it) }
        return removableIds
    }

    fun cancelAllPromemoriaAlarms(context: Context, alarmManager: AlarmManager, item: AgendaItem) {
        NotificationReceiver.cancelShortTermPromemoriaAlarms(context, item.id)
        NotificationReceiver.cancelAnnualScadenzaAlarms(context, item.id)

        // The base is built from the id: id 3 gives (3 shl 4) or 10 = 58, so the codes below are
        // 59 to 63, 156 and 157. The remainder step wraps ids above Int.MAX_VALUE first.
        val reminderBase = ((item.id % Int.MAX_VALUE).toInt() shl 4) or 0xA
        val legacyCodes = listOf(
            reminderBase + 1,
            reminderBase + 2,
            reminderBase + 3,
            reminderBase + 4,
            reminderBase + 5,
            reminderBase + 98,
            reminderBase + 99
        )
        legacyCodes.forEach { cancelPendingIntent(context, alarmManager, it) }
        // Every request code recorded on the item is cancelled as well.
        item.requestCodes.forEach { cancelPendingIntent(context, alarmManager, it) }
    }

    fun cleanupPastAppointments(
        context: Context,
        inMemoryItems: MutableList<AgendaItem>? = null,
    ) {
        val now = System.currentTimeMillis()
        val dao = AgendaDatabase.get(context).agendaDao()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Only appointments qualify; an event at time T is past once now exceeds T plus three
        // hours.
        val pastAppointments = dao.getAllItems().filter { item ->
            item.isAppointment && (item.eventTimeMillis + APPOINTMENT_GRACE_MS) < now
        }

        for (appt in pastAppointments) {
            // Appointments use NotificationReceiver.appointmentRequestBase, so id 5 cancels codes
            // 641, 642, 643, 737 and 739 plus notification 640.
            val notifId = NotificationReceiver.appointmentRequestBase(appt.id)
            val voiceCode = notifId + 97
            val requestCodes = listOf(notifId + 1, notifId + 2, notifId + 3, voiceCode, notifId + 99)
            requestCodes.forEach { code ->
                cancelPendingIntent(context, alarmManager, code)
            }
            // The voice code is also cancelled as an activity PendingIntent for
            // VoiceConfirmActivity, because alarm matching compares the intent's target as well as
            // the request code.
            alarmManager.cancel(
                PendingIntent.getActivity(context, voiceCode, Intent(context, VoiceConfirmActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
            appt.requestCodes.forEach { code -> cancelPendingIntent(context, alarmManager, code) }
            NotificationManagerCompat.from(context).cancel(notifId)
            inMemoryItems?.removeAll { it.id == appt.id }
        }
    }

    /**
     * Rebuilds an equal PendingIntent, with the same request code and receiver class, so
     * AlarmManager.cancel matches the scheduled alarm; extras play no part in the match.
     */
    private fun cancelPendingIntent(context: Context, alarmManager: AlarmManager, requestCode: Int) {
        alarmManager.cancel(
            PendingIntent.getBroadcast(context, requestCode, Intent(context, NotificationReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
    }

    private fun removeHiddenIdsFromPrefs(
        context: Context,
        removedIds: Set<Long>,
        inMemoryHiddenIds: MutableSet<Long>?
    ) {
        val prefs = context.getSharedPreferences(HIDDEN_PREFS, Context.MODE_PRIVATE)
        // A copy is taken because the set returned by getStringSet must not be modified in place.
        val persisted = prefs.getStringSet(HIDDEN_KEY, emptySet())?.toMutableSet() ?: mutableSetOf()
        inMemoryHiddenIds?.let { memory ->
            persisted.clear()
            persisted.addAll(memory.map { it.toString() })
        }
        val removedStrings = removedIds.map { it.toString() }.toSet()
        // Written back when at least one id was removed, or when the in-memory set replaced the
        // stored one, whose removed ids are already gone from memory.
        if (persisted.removeAll(removedStrings) || inMemoryHiddenIds != null) {
            prefs.edit().putStringSet(HIDDEN_KEY, persisted).apply()
        }
    }
}
