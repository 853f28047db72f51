/*
 * Turns the repository's appointment flow into UI state and forwards inserts and deletes to the
 * repository.
 */
package com.example.agendavocale

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.agendavocale.data.Appuntamento
import com.example.agendavocale.data.AppuntamentoRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(private val repository: AppuntamentoRepository) : ViewModel() {

    /**
     * Collection starts on the first subscriber and stays active until viewModelScope ends.
     * Readers see an empty list until the first emission.
     */
    val reminders: StateFlow<List<Appuntamento>> =
        repository.appuntamenti
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    suspend fun addReminder(reminder: Appuntamento): Long = repository.inserisci(reminder)

    fun deleteReminder(reminder: Appuntamento) {
        viewModelScope.launch {
            repository.elimina(reminder)
        }
    }
}
