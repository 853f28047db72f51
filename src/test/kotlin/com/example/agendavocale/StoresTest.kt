/*
 * Exercises each store through its public calls. It covers a Room promemoria dao, the reminder
 * repository with its audio files, the appuntamento repository held by App, and the agenda
 * repository over the shared dao. Suspending calls run inside runBlocking. Flow-backed lists are
 * read with first(), which takes one snapshot, so each assertion sees the state after the
 * preceding call has finished. TestSupport.reset closes and clears the shared database singletons
 * before each test.
 */
package com.example.agendavocale

import androidx.room.Room
import com.example.agendavocale.TestSupport.app
import com.example.agendavocale.TestSupport.dao
import com.example.agendavocale.TestSupport.item
import com.example.agendavocale.data.AgendaRepository
import com.example.agendavocale.data.AppDatabase
import com.example.agendavocale.data.Appuntamento
import com.example.agendavocale.data.Promemoria
import com.example.agendavocale.data.Reminder
import com.example.agendavocale.data.ReminderDatabase
import com.example.agendavocale.data.ReminderRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 19: the stores, through their public calls. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun promemoriaDaoListsNewestFirst() {
        // A private Room database on promemoria.db, opened with main-thread queries allowed
        // because the test calls the dao directly; it is closed at the end.
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "promemoria.db").allowMainThreadQueries().build()
        db.promemoriaDao().insert(Promemoria(testo = "vecchio", dataOra = 1_000))
        db.promemoriaDao().insert(Promemoria(testo = "nuovo", dataOra = 2_000))
        // The rows get ids 1 and 2 in insertion order, and the newer row is listed first.
        assertEquals(listOf(Promemoria(2, "nuovo", 2_000), Promemoria(1, "vecchio", 1_000)), db.promemoriaDao().getAll())
        db.close()
    }

    @Test
    fun reminderRepositoryListsByTriggerDeletesWithAudioAndCleansUp() = runBlocking {
        // ReminderDatabase.get returns the singleton that reset cleared, so it opens fresh here.
        val repository = ReminderRepository(ReminderDatabase.get(app).reminderDao())
        val audio = File(app.filesDir, "nota.3gp").apply { writeText("audio") }
        repository.addReminder(Reminder(text = "tardi", triggerAtMillis = 200, audioPath = audio.path))
        val oldAudio = File(app.filesDir, "vecchia.3gp").apply { writeText("audio") }
        repository.addReminder(Reminder(text = "presto", triggerAtMillis = 100, audioPath = oldAudio.path, createdAtMillis = 0))
        // "presto" is listed first because its trigger time is 100 against 200, even though it was
        // added second.
        assertEquals(listOf("presto", "tardi"), repository.reminders.first().map { it.text })

        // The last reminder is "tardi", and deleting it also removes its audio file nota.3gp.
        repository.delete(repository.reminders.first().last())
        assertFalse(audio.exists())
        // "presto" was created at time 0, so it counts as older than the 10 ms threshold, and both
        // its row and its audio file go.
        repository.cleanupOldFiles(olderThanMillis = 10)
        assertTrue(repository.reminders.first().isEmpty())
        assertFalse(oldAudio.exists())
    }

    @Test
    fun appuntamentoRepositoryInsertsListsNewestFirstAndDeletes() = runBlocking {
        val repository = (app as App).repository
        // inserisci returns the new id as a Long, which is why the later match converts the entity
        // id with toLong.
        val first = repository.inserisci(Appuntamento(giorno = "sabato", ora = 14, minuti = null, anticipo = 20, descrizione = "Medico", testoOriginale = "medico sabato"))
        // The day, hour, minutes and lead-time fields all accept null.
        repository.inserisci(Appuntamento(giorno = null, ora = null, minuti = null, anticipo = null, descrizione = "Palestra", testoOriginale = "palestra"))
        val listed = repository.appuntamenti.first()
        // Palestra was inserted second and is listed first, so the order is newest first.
        assertEquals(listOf("Palestra", "Medico"), listed.map { it.descrizione })
        assertEquals("sabato", listed.last().giorno)

        repository.elimina(listed.first { it.id.toLong() == first })
        assertEquals(listOf("Palestra"), repository.appuntamenti.first().map { it.descrizione })
    }

    @Test
    fun agendaRepositoryKeepsItemsStateAndSettings() {
        val repository = AgendaRepository(dao)
        // Before anything is saved, the settings read back as three falses and two -1 values.
        assertEquals(AgendaRepository.Settings(false, false, false, -1, -1), repository.getSettings())
        repository.saveSettings(AgendaRepository.Settings(true, true, false, 5, 6))
        assertEquals(AgendaRepository.Settings(true, true, false, 5, 6), repository.getSettings())

        val stored = item(3, 1_000, testo = "prima")
        // Row 3 already exists from item(), so upsertItem replaces its text.
        repository.upsertItem(stored.copy(testo = "dopo"))
        assertEquals("dopo", dao.getPromemoriaById(3)!!.testo)
        repository.setAcknowledged(3, true)
        assertTrue(dao.getPromemoriaById(3)!!.acknowledged)
        repository.setPromemoriaState(3, acknowledged = false, enabled = false)
        // Disabling the item drops it from getEnabledPromemoria.
        assertTrue(dao.getEnabledPromemoria().isEmpty())
        repository.deleteItem(stored)
        assertNull(dao.getPromemoriaById(3))
    }
}
