/*
 * Immutable data class for one agenda item: its text, date and time strings, flags, event time,
 * and lists of request codes and trigger times, both empty by default.
 */
package com.example.agendavocale.data

data class AgendaItem(
    val id: Long,
    val testo: String,
    val data: String,
    val ora: String,
    val anticipo: Int,
    val ricorrenza: Boolean,
    val isManual: Boolean,
    val expiresAt: Long,
    val isAppointment: Boolean,
    val isAnnual: Boolean,
    val eventTimeMillis: Long,
    val acknowledged: Boolean,
    val enabled: Boolean,
    val requestCodes: List<Int> = ArrayList(),
    val triggerTimes: List<Long> = ArrayList()
)
