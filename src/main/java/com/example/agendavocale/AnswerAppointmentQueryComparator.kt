/*
 * Orders agenda items by event time in ascending order, earliest first.
 */
package com.example.agendavocale

import com.example.agendavocale.data.AgendaItem

class AnswerAppointmentQueryComparator : Comparator<AgendaItem> {
    override fun compare(a: AgendaItem, b: AgendaItem): Int = compareValues(a.eventTimeMillis, b.eventTimeMillis)
}
