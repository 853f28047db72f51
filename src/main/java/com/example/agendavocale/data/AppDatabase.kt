/*
 * Room database declaring Promemoria as its only entity at schema version 1.
 */
package com.example.agendavocale.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Promemoria::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun promemoriaDao(): PromemoriaDao
}
