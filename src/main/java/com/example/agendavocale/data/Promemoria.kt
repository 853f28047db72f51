/*
 * Room row of the promemoria table; an id of 0 lets Room assign the key on insert.
 */
package com.example.agendavocale.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "promemoria")
data class Promemoria(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val testo: String,
    val dataOra: Long // timestamp in millisecondi
)
