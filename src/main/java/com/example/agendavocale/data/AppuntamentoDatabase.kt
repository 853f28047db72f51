/*
 * Builds one shared Room database file, "appuntamenti.db", for the whole process and hands out its
 * DAO.
 */
package com.example.agendavocale.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Appuntamento::class], version = 1)
abstract class AppuntamentoDatabase : RoomDatabase() {
    abstract fun appuntamentoDao(): AppuntamentoDao

    companion object {
        @Volatile private var INSTANCE: AppuntamentoDatabase? = null

        fun get(context: Context): AppuntamentoDatabase {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a database.
            return INSTANCE ?: synchronized(this){
                // applicationContext keeps an Activity from being held. On a version change with
                // no migration, the tables are dropped and rebuilt, so stored rows are lost.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppuntamentoDatabase::class.java,
                    "appuntamenti.db"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
