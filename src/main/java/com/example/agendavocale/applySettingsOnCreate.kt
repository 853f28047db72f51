package com.example.agendavocale

import com.example.agendavocale.data.AgendaRepository

suspend fun MainActivity.applySettingsOnCreate(settings: AgendaRepository.Settings) {
    // Only the third setting is overridden; the rest keep their current values
    currentSettings = settings.copy(
        repeatOn = false,
    )
    // The switch matches the forced-false ricorrenza; settingsLoaded is set only after both.
    switchRicorrenza.isChecked = false
    settingsLoaded = true
}
