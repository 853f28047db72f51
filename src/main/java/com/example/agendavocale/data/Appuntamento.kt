/*
 * Room entity stored in table "appuntamenti"; every field except descrizione and testoOriginale
 * may be null.
 */
package com.example.agendavocale.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because id defaults to 0 and autoGenerate is true, Room assigns a new key on insert.
 */
@Entity(tableName = "appuntamenti")
data class Appuntamento(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val giorno: String?,      //* "sabato" oppure "2026-04-12" */
    val ora: Int?,           //* 14 */
    val minuti: Int?,
    val anticipo: Int?,      //* "20 minuti prima" */
    val descrizione: String,
    val testoOriginale: String
)
