package com.example.agendavocale

import android.text.format.DateUtils
import com.example.agendavocale.data.AgendaItem

/**
 * With now 7200000 the cutoff is 3600000, so 3599999 matches.
 */
class CancelNotificationsFilter(private val item: AgendaItem, private val now: Long) : (Long) -> Boolean {
    // Matches the item's own trigger times and anything older than one hour
    override fun invoke(time: Long): Boolean = item.triggerTimes.contains(time) || time < now - DateUtils.HOUR_IN_MILLIS
}
