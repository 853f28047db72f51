/*
 * Coroutine Room access to reminders: suspend writes, plus a list sorted by trigger time that
 * emits again after each change to the table.
 */
package com.example.agendavocale.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReminderDao {
    /**
     * REPLACE lets a reminder with an existing id overwrite that row; the result is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reminder: Reminder): Long

    @Delete
    suspend fun delete(reminder: Reminder)

    @Query("SELECT * FROM reminders ORDER BY triggerAtMillis ASC")
    fun getReminders(): Flow<List<Reminder>>

    /**
     * Only rows are removed and any audio files stay on disk, which is why
     * ReminderRepository.cleanupOldFiles deletes them separately.
     */
    @Query("DELETE FROM reminders WHERE createdAtMillis < :olderThanMillis")
    suspend fun deleteOlderThan(olderThanMillis: Long)

    @Query("DELETE FROM reminders")
    suspend fun clearAll()
}
