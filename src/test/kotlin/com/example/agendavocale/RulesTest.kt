/*
 * Checks the rules the jobs rest on by driving the app's public calls under Robolectric and
 * reading back what they left behind. Each test starts from TestSupport.reset, so the database
 * singletons reopen on this test's files. It seeds rows through TestSupport.item, which stores
 * each item with the dao before returning it. It then inspects stored rows, preferences, files or
 * the shadow alarm manager. Alarm checks compare whole lists of scheduled alarms, so every cancel
 * must hit exactly the request codes its scheduler used, or alarms stay behind.
 */
package com.example.agendavocale

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.example.agendavocale.TestSupport.HOUR
import com.example.agendavocale.TestSupport.alarmIntents
import com.example.agendavocale.TestSupport.alarms
import com.example.agendavocale.TestSupport.app
import com.example.agendavocale.TestSupport.dao
import com.example.agendavocale.TestSupport.fire
import com.example.agendavocale.TestSupport.item
import com.example.agendavocale.vault.VaultCrypto
import com.example.agendavocale.vault.VaultStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: grace periods, request codes, the deadline cap, vault parsing, stored lists. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Runs before every test so no database, alarm or preference state leaks in from an earlier
     * test.
     */
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun cleanupWaitsForEachGrace() {
        val now = System.currentTimeMillis()
        // Item 1 ended 47 hours ago and item 2 ended 49 hours ago, and only item 2 is removed, so
        // the grace for an expired item lies between 47 and 49 hours.
        item(1, now - 47 * HOUR)
        item(2, now - 49 * HOUR)
        // Item 3 has an old event time, but expiresAt is Long.MAX_VALUE, so it survives
        // cleanupExpired.
        item(3, now - 49 * HOUR, expiresAt = Long.MAX_VALUE)
        val recent = item(4, now - 2 * HOUR, isAppointment = true)
        val past = item(5, now - 4 * HOUR, isAppointment = true)
        // cleanupExpired returns the set of ids it deleted, which lets the test check the exact
        // choice rather than only a count.
        assertEquals(setOf(2L), PromemoriaCleanup.cleanupExpired(app))
        assertEquals(listOf(1L, 3L, 4L, 5L), dao.getAllItems().map { it.id }.sorted())

        val shown = mutableListOf(recent, past)
        // The list is edited in place: the appointment 4 hours past is dropped and the one 2 hours
        // past stays, so the appointment grace lies between 2 and 4 hours.
        PromemoriaCleanup.cleanupPastAppointments(app, shown)
        assertEquals(listOf(recent), shown)

        // A caller's hidden ids replace the stored ones, less the deleted item's.
        val hidden = app.getSharedPreferences("hidden_items_prefs", android.content.Context.MODE_PRIVATE)
        hidden.edit().putStringSet("hidden_ids", setOf("1", "3")).apply()
        PromemoriaCleanup.deleteNow(app, dao.getPromemoriaById(1)!!, inMemoryHiddenIds = mutableSetOf(1L, 3L))
        assertEquals(setOf("3"), hidden.getStringSet("hidden_ids", null))
    }

    @Test
    fun everyCancelMatchesTheCodesItsSchedulerUsed() {
        val now = System.currentTimeMillis()
        val shortTerm = item(11, now + 2 * HOUR)
        NotificationReceiver.scheduleShortTermPromemoria(app, shortTerm)
        NotificationReceiver.scheduleMonthlyScadenza(app, "Affitto")
        // The monthly alarm is picked out by its isScadenza extra, because its year and month
        // extras are what cancelScadenzaAlarms needs.
        val monthly = alarmIntents().first { it.getBooleanExtra("isScadenza", false) }
        PromemoriaCleanup.deleteNow(app, shortTerm)
        NotificationReceiver.cancelScadenzaAlarms(app, monthly.getIntExtra("scadenza_year", 0), monthly.getIntExtra("scadenza_month", 0))
        // An empty alarm list shows that each cancel rebuilt the same request codes its schedule
        // call used.
        assertTrue(alarms().isEmpty())

        // Deleting a promemoria cancels whatever set its alarms: the short-term stages, the
        // stages boot gives a never-expiring item, and the annual deadline.
        val annual = item(12, now + 30 * 24 * HOUR, expiresAt = Long.MAX_VALUE, annual = true)
        NotificationReceiver.scheduleAnnualScadenza(app, annual)
        BootReceiver().onReceive(app, android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED))
        // The annual deadline plus the stages that boot adds come to five alarms here.
        assertEquals(5, alarms().size)
        PromemoriaCleanup.deleteNow(app, annual)
        assertTrue(alarms().isEmpty())

        // Short-term item 2 and annual item 1 share codes 11 and 12, yet each keeps its own alarms.
        val neighbour = item(2, now + 2 * HOUR)
        NotificationReceiver.scheduleShortTermPromemoria(app, neighbour)
        NotificationReceiver.scheduleAnnualScadenza(app, item(1, now + 30 * 24 * HOUR, expiresAt = Long.MAX_VALUE, annual = true))
        assertEquals(5, alarms().size)
        PromemoriaCleanup.deleteNow(app, neighbour)
        // Three alarms remain and all of them are annual, so the five split as two short-term and
        // three annual, and deleting item 2 left item 1's annual alarms in place.
        assertTrue(alarmIntents().all { it.getBooleanExtra("isAnnualScadenza", false) } && alarms().size == 3)
    }

    @Test
    fun monthlyDailyPromptStopsAfterSevenAttempts() {
        NotificationReceiver.scheduleMonthlyScadenza(app, "Affitto")
        val daily = { alarmIntents().filter { it.getStringExtra("stage_scad") == NotificationReceiver.STAGE_SCADENZA_DAILY } }
        repeat(7) { attempt ->
            val next = daily().maxBy { it.getIntExtra("scadenza_attempt", -1) }
            assertEquals(attempt, next.getIntExtra("scadenza_attempt", -1))
            // Firing delivers the intent as the alarm would, which schedules the next attempt.
            fire(next)
        }
        // After the seventh firing the highest attempt is still 6, so no attempt 7 is set.
        assertEquals(6, daily().maxOf { it.getIntExtra("scadenza_attempt", -1) })
    }

    @Test
    fun vaultReadsLegacyEntriesAndRejectsBrokenFiles() {
        val salt = VaultCrypto.randomBytes(16)
        // Entry 4 uses the title, password and notes fields, and entry 5 uses the text and letter
        // fields.
        val legacy = JSONArray().put(JSONObject().put("id", 4).put("title", "Bank").put("password", "x").put("notes", "n"))
            .put(JSONObject().put("id", 5).put("text", "Casa").put("letter", "C"))
        // The key comes from PIN 123456, the salt and 300_000 iterations.
        val (iv, ct) = VaultCrypto.encrypt(legacy.toString(), VaultCrypto.deriveKey("123456", salt, 300_000))
        val file = File(app.filesDir, "vault.dat")
        // An envelope without "iter" is read with the current count.
        file.writeText(JSONObject().put("salt", VaultCrypto.encode(salt)).put("iv", VaultCrypto.encode(iv))
            .put("ct", VaultCrypto.encode(ct)).toString())

        val entries = VaultStore(app).unlock("123456")!!
        // Title and password are joined as "Bank | x". The letter-less entry gets B, the title's
        // initial, and the text entry keeps its letter C.
        assertEquals(listOf("B" to "Bank | x", "C" to "Casa"), entries.map { it.letter to it.text })
        assertEquals("n", entries[0].notes)
        // A wrong PIN yields null rather than an exception.
        assertNull(VaultStore(app).unlock("654321"))

        // A file with no iv or ct and a numeric salt also makes unlock return null.
        file.writeText("{\"salt\": 1}")
        assertNull(VaultStore(app).unlock("123456"))
    }

    @Test
    fun agendaDatabaseEncodesListsAndUpgradesOldFiles() {
        val path = app.getDatabasePath("agenda.db").apply { parentFile!!.mkdirs() }
        // Builds an agenda.db by hand with an older table that has no enabled or annual column.
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL(
                "CREATE TABLE agenda_items (id INTEGER PRIMARY KEY, testo TEXT NOT NULL, data TEXT NOT NULL, " +
                    "ora TEXT NOT NULL, anticipo INTEGER NOT NULL, ricorrenza INTEGER NOT NULL, is_manual INTEGER NOT NULL, " +
                    "expires_at INTEGER NOT NULL, is_appointment INTEGER NOT NULL, event_time_millis INTEGER NOT NULL, " +
                    "acknowledged INTEGER NOT NULL, request_codes TEXT NOT NULL, trigger_times TEXT NOT NULL)"
            )
            db.insert("agenda_items", null, ContentValues().apply {
                put("id", 1); put("testo", "vecchio"); put("data", ""); put("ora", ""); put("anticipo", 0)
                put("ricorrenza", 0); put("is_manual", 0); put("expires_at", 0); put("is_appointment", 0)
                put("event_time_millis", 0); put("acknowledged", 0); put("request_codes", "5,,x,7"); put("trigger_times", "")
            })
            // Version 2 makes opening through the dao run the upgrade on this file.
            db.version = 2
        }
        val old = dao.getPromemoriaById(1)!!
        // Rows from the upgrade come out enabled and not annual.
        assertTrue(old.enabled && !old.isAnnual)
        // "5,,x,7" reads as [5, 7]: blank and non-numeric parts are dropped, and an empty
        // trigger_times gives an empty list.
        assertEquals(listOf(5, 7), old.requestCodes)
        assertEquals(emptyList<Long>(), old.triggerTimes)

        // item(2, ...) has already stored row 2, so the upsert replaces it with the version
        // carrying the lists.
        val stored = item(2, 1_000).copy(requestCodes = listOf(101, 102), triggerTimes = listOf(3L, 4L))
        dao.upsertItem(stored)
        // Whole-object equality shows that both lists survive a write and a read unchanged.
        assertEquals(stored, dao.getPromemoriaById(2))
    }
}
