/*
 * Wraps AppuntamentoDao and exposes its live list of appointments along with its insert and delete
 * calls.
 */
package com.example.agendavocale.data

import kotlinx.coroutines.flow.Flow

class AppuntamentoRepository(private val dao: AppuntamentoDao) {
    /**
     * Created once at construction, so every collector shares this same DAO query.
     */
    val appuntamenti: Flow<List<Appuntamento>> = dao.leggiTutti()

    suspend fun inserisci(appuntamento:Appuntamento): Long = dao.inserisci (appuntamento)

    suspend fun elimina(appuntamento:Appuntamento) = dao.elimina(appuntamento)
}
