/*
 * True when the item's id is among the removed ids passed in.
 */
package com.example.agendavocale

import com.example.agendavocale.data.AgendaItem

class DeletePromemoriaFilter(private val removedIds: Set<Long>) : (AgendaItem) -> Boolean {
    override fun invoke(item: AgendaItem): Boolean = item.id in removedIds
}
