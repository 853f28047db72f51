package com.example.agendavocale

import com.example.agendavocale.data.AgendaItem

/**
 * Orders agenda items earliest first by eventTimeMillis; equal times compare as 0.
 */
class AnswerAppointmentQueryComparator<T> : Comparator<AgendaItem> {
    override fun compare(o: AgendaItem, o1: AgendaItem): Int = compareValues(o.eventTimeMillis, o1.eventTimeMillis)
}
