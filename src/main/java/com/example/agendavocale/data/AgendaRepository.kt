/*
 * Thin repository that forwards every call unchanged to the AgendaDatabase.AgendaDao given at
 * construction. It adds no caching, threading or validation of its own.
 */
package com.example.agendavocale.data

class AgendaRepository(private val agendaDao: AgendaDatabase.AgendaDao) {
    fun upsertItem(item: AgendaItem) = agendaDao.upsertItem(item)

    fun deleteItem(item: AgendaItem) = agendaDao.deleteItem(item)

    fun setAcknowledged(id: Long, acknowledged: Boolean) = agendaDao.setAcknowledged(id, acknowledged)

    /**
     * Sets both the acknowledged and enabled flags of one item in a single DAO call.
     */
    fun setPromemoriaState(id: Long, acknowledged: Boolean, enabled: Boolean) =
        agendaDao.setPromemoriaState(id, acknowledged, enabled)

    fun getSettings(): Settings = agendaDao.getSettings()

    fun saveSettings(settings: Settings) = agendaDao.saveSettings(settings)

    /**
     * Settings groups the vibration, sound and repeat switches with the manual alarm time and
     * request code.
     */
    data class Settings(
        val vibrationOn: Boolean,
        val soundOn: Boolean,
        val repeatOn: Boolean,
        val manualAlarmTime: Long,
        val manualAlarmRequest: Int
    )
}
