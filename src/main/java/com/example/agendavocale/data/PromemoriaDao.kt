/*
 * Blocking Room access to promemoria rows: it inserts one row, and getAll returns every row with
 * the latest dataOra first.
 */
package com.example.agendavocale.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PromemoriaDao {
    @Insert
    fun insert(promemoria: Promemoria)

    @Query("SELECT * FROM promemoria ORDER BY dataOra DESC")
    fun getAll(): List<Promemoria>
}
