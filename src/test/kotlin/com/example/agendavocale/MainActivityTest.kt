/*
 * Robolectric tests that drive MainActivity through its own views and pickers. Each test fills the
 * form, presses the buttons, then checks the DAO rows, the registered alarms, notifications,
 * toasts and shared preferences. TestSupport.reset runs before each test. Several tests seed rows,
 * alarms or preferences before start, so startup loading, purging and arming are seen from the
 * first read. waitFor covers work that finishes off the main thread.
 */
package com.example.agendavocale

import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.agendavocale.TestSupport.HOUR
import com.example.agendavocale.TestSupport.alarmIntents
import com.example.agendavocale.TestSupport.alarms
import com.example.agendavocale.TestSupport.app
import com.example.agendavocale.TestSupport.clickPositive
import com.example.agendavocale.TestSupport.dao
import com.example.agendavocale.TestSupport.fire
import com.example.agendavocale.TestSupport.item
import com.example.agendavocale.TestSupport.latestDialog
import com.example.agendavocale.TestSupport.notifications
import com.example.agendavocale.TestSupport.waitFor
import com.example.agendavocale.data.AgendaRepository
import com.example.agendavocale.vault.VaultActivity
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1 to 10 and the list of job 12, each from the main screen as a user reaches it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * setup runs create, start and resume, so the activity's startup work has run before the tests
     * read its views.
     */
    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** Writes the text and picks date and time through the screen's own pickers. */
    private fun MainActivity.compila(testo: String, quando: Calendar) {
        findViewById<EditText>(R.id.etTesto).setText(testo)
        click(R.id.btnData)
        (latestDialog() as DatePickerDialog).apply {
            updateDate(quando.get(Calendar.YEAR), quando.get(Calendar.MONTH), quando.get(Calendar.DAY_OF_MONTH))
            clickPositive(this)
        }
        click(R.id.btnOra)
        (latestDialog() as TimePickerDialog).apply {
            // The time picker sets only hour and minute; the date stays as picked above.
            updateTime(quando.get(Calendar.HOUR_OF_DAY), quando.get(Calendar.MINUTE))
            clickPositive(this)
        }
    }

    /** Fills the form, asks for an appointment and sets one switch of its alert dialog. */
    private fun MainActivity.appuntamento(testo: String, switch: Int, on: Boolean) {
        compila(testo, domani())
        click(R.id.btnAppuntamento)
        // Sets the switch on the dialog that btnAppuntamento just opened, before confirming it.
        latestDialog().findViewById<Switch>(switch).isChecked = on
        clickPositive()
    }

    /**
     * Tomorrow at 10:30, so every stage up to two hours before the event still lies in the future.
     */
    private fun domani() = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 10)
        set(Calendar.MINUTE, 30)
    }

    private fun row(a: MainActivity, list: Int, position: Int): View {
        // RecyclerView binds rows only after layout, so the row is awaited rather than read at
        // once.
        waitFor { a.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position) != null }
        return a.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Collects non-blank texts depth-first in child order. Buttons and edit fields count as
     * TextView; other leaves add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    @Test
    fun startOpensMainScreenAndCreatesChannels() {
        val a = start()
        // The appointment count is filled in asynchronously, so waiting on it ensures both counts
        // are set.
        waitFor { a.text(R.id.tvAppuntamentiCount).isNotEmpty() }
        assertEquals("Promemoria: 0", a.text(R.id.tvPromemoriaCount))
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel(App.NOTIFICATION_CHANNEL_ID))
        assertNotNull(manager.getNotificationChannel(App.NOTIFICATION_CHANNEL_ALARM))
        // What the README's start command shows: the main screen's texts.
        println("Schermata principale:\n" + texts(a.window.decorView).joinToString("\n") { "  $it" })
    }

    @Test
    fun newPromemoriaIsSavedScheduledAndListed() {
        val a = start()
        a.compila("Dentista", domani())
        a.click(R.id.btnPromemoria)

        // single() fails unless exactly one row was saved.
        val saved = dao.getAllItems().single()
        assertEquals("Dentista", saved.testo)
        assertFalse(saved.isAppointment || saved.isAnnual)
        // A plain promemoria expires at its event time, whereas the annual one below uses
        // Long.MAX_VALUE.
        assertEquals(saved.eventTimeMillis, saved.expiresAt)
        assertEquals(listOf(saved), a.promemoriaItems)
        // Exactly two alarms, 30 and 10 minutes before the event, in this order.
        assertEquals(listOf("PROM_T_MINUS_30", "PROM_T_MINUS_10"), alarmIntents().map { it.getStringExtra("stage") })
        assertEquals("Promemoria: 1", a.text(R.id.tvPromemoriaCount))
        assertTrue("Dentista" in texts(row(a, R.id.rvPromemoria, 0)))
    }

    @Test
    fun emptyTextSavesNothing() {
        val a = start()
        // Text made only of spaces counts as empty, so both buttons refuse and only the toast
        // appears.
        a.compila("  ", domani())
        a.click(R.id.btnPromemoria)
        a.click(R.id.btnAppuntamento)
        assertEquals("Scrivi il testo", ShadowToast.getTextOfLatestToast())
        assertTrue(dao.getAllItems().isEmpty())
        assertTrue(alarmIntents().isEmpty())
    }

    /** Stages of each appointment that has alarms, by its id. */
    private fun appointmentStages() = alarmIntents().groupBy({ it.getLongExtra("appointmentId", 0) }, { it.getStringExtra("stage") })
        .mapValues { it.value.sortedBy { stage -> stage } }

    @Test
    fun appointmentsKeepTheirOwnNoticesAndRowDeleteTakesOnlyItsOwn() {
        val a = start()
        a.appuntamento("Riunione", R.id.voiceEventSwitch, true)
        // Saves seconds apart in use; distinct clock ids keep their codes apart.
        Thread.sleep(10)
        a.appuntamento("Dentista", R.id.voiceEventSwitch, true)

        // Two appointments with notices on give four stages each, eight alarms in all.
        waitFor { a.text(R.id.tvAppuntamentiCount) == "Appuntamenti: 2" && alarmIntents().size == 8 }
        val all = listOf("AT_TIME", "T_MINUS_1H", "T_MINUS_2H", "T_MINUS_30M")
        // Descending ids put the later save, Dentista, first. Destructuring needs at least two
        // rows.
        val (dentista, riunione) = dao.getAllItems().sortedByDescending { it.id }
        assertTrue(riunione.isAppointment)
        assertEquals(mapOf(riunione.id to all, dentista.id to all), appointmentStages())
        // Turning the voice switch on is also stored as the voice_confirm_enabled preference.
        assertTrue(app.getSharedPreferences("promemoria_prefs", Context.MODE_PRIVATE).getBoolean("voice_confirm_enabled", false))
        assertTrue("Dentista" in texts(row(a, R.id.rvAppuntamenti, 0)))

        // Deletes the row showing Dentista, checked just above.
        row(a, R.id.rvAppuntamenti, 0).findViewById<View>(R.id.btnDelete).performClick()
        waitFor { a.text(R.id.tvAppuntamentiCount) == "Appuntamenti: 1" }
        assertEquals(listOf(riunione), dao.getAllItems())
        // Riunione keeps all four stages, because the delete cancels only the alarms tagged with
        // the deleted id.
        assertEquals(mapOf(riunione.id to all), appointmentStages())
    }

    @Test
    fun appointmentLastNoticeRingsAtEventTimeWithConfermo() {
        val a = start()
        a.appuntamento("Riunione", R.id.voiceEventSwitch, false)
        waitFor { alarmIntents().size == 4 }
        // Exactly one alarm carries AT_TIME, and its trigger equals the stored event time.
        val last = alarms().single { shadowOf(it.operation).savedIntent.getStringExtra("stage") == "AT_TIME" }
        assertEquals(dao.getAllItems().single().eventTimeMillis, last.triggerAtMs)
        // Delivers that alarm's own intent, as AlarmManager would at the trigger time.
        fire(shadowOf(last.operation).savedIntent)
        val notice = notifications().single()
        assertEquals("Ultimo avviso", notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("CONFERMO"), notice.actions.map { it.title.toString() })
    }

    @Test
    fun appointmentWithoutNoticesSetsNoAlarm() {
        val a = start()
        // With notifyEventSwitch off, the appointment is saved but arms nothing. The save runs off
        // the main thread, hence the wait on the DAO.
        a.appuntamento("Cena", R.id.notifyEventSwitch, false)
        waitFor { dao.getAllItems().isNotEmpty() }
        assertTrue(alarmIntents().isEmpty())
    }

    @Test
    fun calendarListsPromemoriaAndDeletesOnConfirm() {
        val now = System.currentTimeMillis()
        // Primo is annual and never expires, while Secondo is 50 hours ahead. Between them, three
        // alarms are armed once the screen starts.
        item(1, now + 2 * HOUR, expiresAt = Long.MAX_VALUE, testo = "Primo", annual = true)
        NotificationReceiver.scheduleShortTermPromemoria(app, item(7, now + 50 * HOUR, testo = "Secondo"))
        val a = start()
        assertEquals(3, alarms().size)
        a.click(R.id.btnCalendario)
        val calendar = latestDialog()
        val content = calendar.findViewById<TextView>(R.id.calendarText)
        // Earlier entries come first in the calendar text.
        assertTrue(content.text.indexOf("Primo") < content.text.indexOf("Secondo"))

        fun deleteFirst() {
            (content.text as Spanned).getSpans(0, content.text.length, CalendarDeleteSpan::class.java).first().onClick(content)
            val confirm = latestDialog() as AlertDialog
            assertEquals("Conferma eliminazione", confirm.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            clickPositive()
        }
        deleteFirst()
        waitFor { dao.getAllItems().size == 1 }
        // The same TextView is reused, so its text reflects the list after the delete.
        assertFalse(content.text.contains("Primo"))
        assertTrue(content.text.contains("Secondo"))
        // Deleting the annual Primo also cancels its annual deadline alarms.
        assertTrue(alarmIntents().none { it.getBooleanExtra("isAnnualScadenza", false) })

        deleteFirst()
        waitFor { dao.getAllItems().isEmpty() }
        assertTrue(alarms().isEmpty())
        // Deleting the last entry closes the dialog and shows the empty toast, matching the null
        // returned by rebuildContent.
        assertFalse(calendar.isShowing)
        assertEquals("Nessuna scadenza nel calendario", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyCalendarOnlySaysSo() {
        val a = start()
        a.click(R.id.btnCalendario)
        assertEquals("Nessuna scadenza nel calendario", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletingPromemoriaRowRemovesEverything() {
        val id = 7L
        // The unrelated hidden id 99 must survive the delete unchanged.
        val prefs = app.getSharedPreferences("hidden_items_prefs", Context.MODE_PRIVATE)
        prefs.edit().putStringSet("hidden_ids", setOf("99")).apply()
        val stored = item(id, System.currentTimeMillis() + 2 * HOUR)
        NotificationReceiver.scheduleShortTermPromemoria(app, stored)
        val a = start()
        row(a, R.id.rvPromemoria, 0).findViewById<View>(R.id.btnDelete).performClick()
        waitFor { a.text(R.id.tvPromemoriaCount) == "Promemoria: 0" }
        assertTrue(dao.getAllItems().isEmpty())
        assertTrue(a.promemoriaItems.isEmpty())
        assertTrue(alarmIntents().isEmpty())
        assertEquals(setOf(99L), a.hiddenIds)
    }

    @Test
    fun startPurgesExpiredAndExpiryPurgesWhileOpen() {
        val now = System.currentTimeMillis()
        // Item 1 is long past, item 2 is 3 seconds short of the grace limit, and item 3 is in the
        // future.
        item(1, now - 50 * HOUR)
        item(2, now - PromemoriaCleanup.GRACE_MS + 3000)
        item(3, now + 2 * HOUR)
        val prefs = app.getSharedPreferences("hidden_items_prefs", Context.MODE_PRIVATE)
        // Hidden id 1 belongs to an item purged at start, so it also leaves the preference; 3
        // stays.
        prefs.edit().putStringSet("hidden_ids", setOf("1", "3")).apply()

        val a = start()
        assertEquals(listOf(2L, 3L), a.promemoriaItems.map { it.id }.sorted())
        assertEquals(setOf(3L), a.hiddenIds)
        assertEquals(setOf("3"), prefs.getStringSet("hidden_ids", null))
        // Shows 1 although two items are loaded, because hidden item 3 is not counted.
        assertEquals("Promemoria: 1", a.text(R.id.tvPromemoriaCount))

        // The 3.1 s sleep pushes item 2 past grace in real time. Idling the looper then runs the
        // pending main-thread work that purges it.
        Thread.sleep(3100)
        shadowOf(a.mainLooper).idleFor(java.time.Duration.ofSeconds(4))
        assertEquals(listOf(3L), dao.getAllItems().map { it.id })
        assertEquals(listOf(3L), a.promemoriaItems.map { it.id })
    }

    @Test
    fun settingsLoadAndSaveOnceLoaded() {
        val repository = AgendaRepository(dao)
        // Settings saved before start must appear on the switches once loading ends.
        repository.saveSettings(AgendaRepository.Settings(true, false, true, -1, -1))
        val a = start()
        assertTrue(a.settingsLoaded)
        assertTrue(a.findViewById<Switch>(R.id.switchVibrazione).isChecked)
        assertFalse(a.switchRicorrenza.isChecked)
        assertFalse(a.currentSettings.repeatOn)

        a.findViewById<Switch>(R.id.switchSuono).isChecked = true
        a.findViewById<Switch>(R.id.switchVibrazione).isChecked = false
        // Each switch change is written back at once, as this read right after the clicks shows.
        assertEquals(AgendaRepository.Settings(false, true, false, -1, -1), repository.getSettings())
        val prefs = app.getSharedPreferences("promemoria_prefs", Context.MODE_PRIVATE)
        // The vibration switch is mirrored in promemoria_prefs as well.
        assertFalse(prefs.getBoolean("pref_vibration_mode_on", true))
    }

    /** Fires the daily deadline alarm, then answers its popup: other text is refused. */
    private fun answerDailyPopup(flag: String, stageExtra: String, daily: String, answer: String) {
        // Picks the daily stage of the alarms carrying the given flag.
        val intent = alarmIntents().first { it.getBooleanExtra(flag, false) && it.getStringExtra(stageExtra) == daily }
        fire(intent)
        assertTrue(notifications().isNotEmpty())
        // Firing both notifies and starts the popup activity; nextStartedActivity returns that
        // start.
        val popupIntent = shadowOf(app).nextStartedActivity
        assertEquals(ScadenzaPopupActivity::class.java.name, popupIntent.component!!.className)
        val popup = Robolectric.buildActivity(ScadenzaPopupActivity::class.java, popupIntent).setup().get()
        val input = popup.findViewById<EditText>(R.id.scadenzaInput)
        input.setText("forse")
        popup.findViewById<Button>(R.id.btnConfermaScadenza).performClick()
        // A wrong answer keeps the popup open and only shows the toast.
        assertFalse(popup.isFinishing)
        assertEquals("Devi scrivere FATTO o PAGATO per confermare", ShadowToast.getTextOfLatestToast())
        input.setText(answer)
        popup.findViewById<Button>(R.id.btnConfermaScadenza).performClick()
        assertTrue(popup.isFinishing)
        // The accepted answer closes the popup and cancels every alarm carrying the flag.
        assertTrue(alarmIntents().none { it.getBooleanExtra(flag, false) })
    }

    @Test
    fun monthlyDeadlineIsConfirmedWithFatto() {
        val a = start()
        a.findViewById<EditText>(R.id.etTesto).setText("Affitto")
        a.click(R.id.btnScadenze)
        // btnScadenze uses the typed text as the message of every alarm it arms.
        assertTrue(alarmIntents().all { it.getStringExtra("scadenza_message") == "Affitto" })
        // Lowercase fatto is accepted.
        answerDailyPopup("isScadenza", "stage_scad", NotificationReceiver.STAGE_SCADENZA_DAILY, "fatto")
    }

    @Test
    fun annualPromemoriaIsADeadlineConfirmedWithPagato() {
        val a = start()
        a.findViewById<Switch>(R.id.switchRicorrenza).isChecked = true
        a.compila("Bollo auto", domani())
        a.click(R.id.btnPromemoria)
        val saved = dao.getAllItems().single()
        assertTrue(saved.isAnnual)
        assertEquals(Long.MAX_VALUE, saved.expiresAt)
        // The surrounding spaces around PAGATO are accepted.
        answerDailyPopup("isAnnualScadenza", "stage_annual_scad", NotificationReceiver.STAGE_ANNUAL_SCADENZA_DAILY, " PAGATO ")

        // The screen opens again: the confirmed year is not asked again, the next one is armed.
        start()
        val anno = Calendar.getInstance().apply { timeInMillis = saved.eventTimeMillis }.get(Calendar.YEAR)
        assertTrue(NotificationReceiver.isAnnualScadenzaConfirmed(app, saved.id, anno))
        val annual = alarmIntents().filter { it.getBooleanExtra("isAnnualScadenza", false) }
        assertEquals(listOf("ANNUAL_SCAD_DAILY", "ANNUAL_SCAD_PRE3", "ANNUAL_SCAD_PRE7"), annual.map { it.getStringExtra("stage_annual_scad") }.sorted())
        // Every re-armed annual alarm targets the year after the confirmed one.
        assertTrue(annual.all { it.getIntExtra("annual_scadenza_year", 0) == anno + 1 })
        // The row itself is left unchanged by the confirmation and the restart.
        assertEquals(saved, dao.getAllItems().single())
    }

    @Test
    fun openListShowsPrefixedItems() {
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("open_list", true)
            .putStringArrayListExtra("list_items", arrayListOf("pane", "latte"))
        start(intent)
        val dialog = latestDialog() as AlertDialog
        assertEquals("Lista promemoria", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Each item gets a "- " prefix, and the items are joined by newlines.
        assertEquals("- pane\n- latte", dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun quickNotesOpensVault() {
        start().click(R.id.btnQuickNotes)
        assertEquals(VaultActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
