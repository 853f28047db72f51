package com.example.agendavocale

/**
 * Drops removed ids from the reminders and the hidden set, persists hidden ids, then refreshes the
 * UI.
 */
suspend fun MainActivity.runDeletePromemoriaCompletely(removedIds: Set<Long>) {
    promemoriaItems.removeAll(DeletePromemoriaFilter(removedIds))
    hiddenIds.removeAll(removedIds)
    persistHiddenIds()
    aggiornaUI()
}
