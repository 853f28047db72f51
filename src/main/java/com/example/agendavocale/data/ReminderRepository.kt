/*
 * Wraps ReminderDao so that removing reminders also removes their audio files from disk, and
 * exposes the DAO's sorted Flow unchanged.
 */
package com.example.agendavocale.data

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class ReminderRepository(private val dao: ReminderDao) {
    val reminders: Flow<List<Reminder>> = dao.getReminders()

    suspend fun addReminder(reminder: Reminder): Long {
        return dao.insert(reminder)
    }

    suspend fun delete(reminder: Reminder) {
        dao.delete(reminder)
        // Any exception from file removal is swallowed, and a false result from File.delete is
        // ignored, so the row deletion above always stands.
        reminder.audioPath?.let { path ->
            runCatching {
                File(path).delete()
            }
        }
    }

    suspend fun cleanupOldFiles(olderThanMillis: Long) {
        // The rows that deleteOlderThan removes take their audio files with them, as in delete.
        val old = reminders.first().filter { it.createdAtMillis < olderThanMillis }
        dao.deleteOlderThan(olderThanMillis)
        old.forEach { reminder -> reminder.audioPath?.let { path -> runCatching { File(path).delete() } } }
    }
}
