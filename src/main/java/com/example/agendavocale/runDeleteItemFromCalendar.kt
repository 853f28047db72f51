package com.example.agendavocale

import com.example.agendavocale.data.AgendaItem

/**
 * Deletes the item through the repository; the UI is not refreshed here.
 */
suspend fun MainActivity.runDeleteItemFromCalendar(item: AgendaItem) {
    agendaRepository.deleteItem(item)
}
