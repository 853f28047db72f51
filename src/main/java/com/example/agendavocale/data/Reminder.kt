/*
 * Room row of the reminders table; remindBeforeMillis defaults to one hour (3,600,000 ms), and
 * createdAtMillis defaults to the moment the object is built.
 */
package com.example.agendavocale.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reminders")
data class Reminder(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val text: String,
    val triggerAtMillis: Long,
    val remindBeforeMillis: Long = 60L * 60L * 1000L,
    val audioPath: String? = null,
    val volume: Int = 70,
    val createdAtMillis: Long = System.currentTimeMillis()
)
