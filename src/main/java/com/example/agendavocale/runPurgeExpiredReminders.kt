package com.example.agendavocale

suspend fun MainActivity.runPurgeExpiredReminders(removedIds: Set<Long>) {
    promemoriaItems.removeAll(PurgeExpiredFilter(removedIds))
    hiddenIds.removeAll(removedIds)
    // Saved after both removals, so stored hidden ids match memory before redraw.
    persistHiddenIds()
    aggiornaUI()
}
