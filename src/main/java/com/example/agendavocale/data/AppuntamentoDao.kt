/*
 * Room DAO for the appuntamenti table: suspend insert and delete, plus an observable read of all
 * rows.
 */
package com.example.agendavocale.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppuntamentoDao {
    /**
     * Returns the row id that Room assigned to the new row.
     */
    @Insert
    suspend fun inserisci(appuntamento: Appuntamento): Long

    /**
     * The Flow emits again whenever the table changes, with the highest id first.
     */
    @Query("SELECT * FROM appuntamenti ORDER BY id DESC")
    fun leggiTutti(): Flow<List<Appuntamento>>

    @Delete
    suspend fun elimina(appuntamento: Appuntamento)
}
