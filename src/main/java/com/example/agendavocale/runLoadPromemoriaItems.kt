/*
 * Replaces the in-memory reminders with the valid items, after pruning any removed ids from the
 * hidden set and persisting it.
 */
package com.example.agendavocale

import com.example.agendavocale.data.AgendaItem

suspend fun MainActivity.runLoadPromemoriaItems(removedIds: Set<Long>, valid: List<AgendaItem>) {
    if (removedIds.isNotEmpty()) {
        promemoriaItems.removeAll(LoadPromemoriaFilter(removedIds))
        hiddenIds.removeAll(removedIds)
        persistHiddenIds()
    }
    promemoriaItems.clear()
    promemoriaItems.addAll(valid)
    // Every item gets expiry scheduled; annual items are also rescheduled and persisted again.
    valid.forEach {
        if (it.isAnnual) {
            schedulePromemoriaTimeline(it)
            persistItem(it)
        }
        scheduleExpiry(it)
    }
    aggiornaUI()
}
