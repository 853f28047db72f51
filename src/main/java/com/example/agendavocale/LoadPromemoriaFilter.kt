package com.example.agendavocale

import com.example.agendavocale.data.AgendaItem

/**
 * True when the item's id is in removedIds; an empty set matches nothing.
 */
class LoadPromemoriaFilter(private val removedIds: Set<Long>) : (AgendaItem) -> Boolean {
    override fun invoke(it: AgendaItem): Boolean = it.id in removedIds
}
