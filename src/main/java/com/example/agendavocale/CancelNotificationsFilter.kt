package com.example.agendavocale

import com.example.agendavocale.data.AgendaItem

/**
 * With now 7200000 the cutoff is 3600000, so 3599999 matches.
 */
class CancelNotificationsFilter(private val item: AgendaItem, private val now: Long) : (Long) -> Boolean {
    // Matches the item's own trigger times and anything older than one hour
    override fun invoke(it: Long): Boolean = item.triggerTimes.contains(it) || it < now - 3600000L
}
