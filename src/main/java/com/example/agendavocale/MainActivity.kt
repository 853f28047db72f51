/*
 * Runs the main screen, where the user types a text, picks a date and a time, and saves it as a
 * promemoria or as an appointment. A promemoria is stored as an agenda item, kept in
 * promemoriaItems and shown through the inner adapter. An appointment goes through the view model
 * and is also stored as an agenda item with the same id, so deleting it can remove both. scelta,
 * dataScelta and oraScelta are shared by the two pickers and both save paths, and testoValido must
 * pass before either save builds an item. At start the stored settings fill the switches, expired
 * entries are cleaned up and the enabled promemoria are loaded.
 */
package com.example.agendavocale

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.agendavocale.data.AgendaDatabase
import com.example.agendavocale.data.AgendaItem
import com.example.agendavocale.data.AgendaRepository
import com.example.agendavocale.data.Appuntamento
import com.example.agendavocale.databinding.DialogAlertSettingsBinding
import com.example.agendavocale.databinding.DialogCalendarBinding
import com.example.agendavocale.databinding.ItemReminderBinding
import com.example.agendavocale.ui.ReminderAdapter
import com.example.agendavocale.vault.VaultActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    lateinit var agendaRepository: AgendaRepository
    /**
     * Promemoria loaded or added on this screen; aggiornaUI shows only those whose id is not in
     * hiddenIds.
     */
    val promemoriaItems = mutableListOf<AgendaItem>()
    /**
     * Ids kept out of the promemoria list; read from hiddenPrefs in onCreate and written back as
     * strings by persistHiddenIds.
     */
    val hiddenIds = mutableSetOf<Long>()
    /**
     * Settings as the switches last set them; they start with every flag off until the stored ones
     * are read.
     */
    var currentSettings = AgendaRepository.Settings(false, false, false, -1, -1)
    /**
     * Starts false, and while false neither salvaImpostazioni nor the vibration listener writes
     * anything.
     */
    var settingsLoaded = false
    lateinit var switchRicorrenza: Switch

    private lateinit var viewModel: MainViewModel
    private lateinit var etTesto: EditText
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvPromemoriaCount: TextView
    private val promemoriaAdapter = PromemoriaAdapter()
    /**
     * The lazy preference files and DAO are opened on first use, when the activity already has its
     * context.
     */
    private val hiddenPrefs by lazy { getSharedPreferences("hidden_items_prefs", Context.MODE_PRIVATE) }
    private val prefs by lazy { getSharedPreferences("promemoria_prefs", Context.MODE_PRIVATE) }
    private val agendaDao by lazy { AgendaDatabase.get(this).agendaDao() }

    /** The chosen date and time; a new item needs both. */
    private val scelta = Calendar.getInstance()
    /**
     * Set to true only by the pickers and not reset after a save, so the next item reuses the same
     * date and time unless it is picked again.
     */
    private var dataScelta = false
    private var oraScelta = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // agendaRepository is built on the agenda DAO, while the view model gets the App's
        // repository.
        agendaRepository = AgendaRepository(agendaDao)
        val repository = (application as App).repository
        // The factory builds MainViewModel with that repository, and the provider hands back the
        // same instance for this activity.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
        }).get(MainViewModel::class.java)

        etTesto = findViewById(R.id.etTesto)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvPromemoriaCount = findViewById(R.id.tvPromemoriaCount)
        switchRicorrenza = findViewById(R.id.switchRicorrenza)
        val switchVibrazione = findViewById<Switch>(R.id.switchVibrazione)
        val switchSuono = findViewById<Switch>(R.id.switchSuono)

        // Deleting an appointment row removes it through the view model and also removes its
        // agenda item and alarms.
        val reminderAdapter = ReminderAdapter { viewModel.deleteReminder(it); eliminaAgendaAppuntamento(it) }
        findViewById<RecyclerView>(R.id.rvAppuntamenti).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = reminderAdapter
        }
        findViewById<RecyclerView>(R.id.rvPromemoria).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = promemoriaAdapter
        }
        val tvAppuntamentiCount = findViewById<TextView>(R.id.tvAppuntamentiCount)
        // The collect runs while lifecycleScope lives, so every new list replaces the rows and the
        // count together.
        lifecycleScope.launch {
            viewModel.reminders.collect {
                reminderAdapter.submitList(it)
                tvAppuntamentiCount.text = "Appuntamenti: ${it.size}"
            }
        }

        findViewById<Button>(R.id.btnData).setOnClickListener { scegliData() }
        findViewById<Button>(R.id.btnOra).setOnClickListener { scegliOra() }
        findViewById<Button>(R.id.btnPromemoria).setOnClickListener { salvaPromemoria() }
        findViewById<Button>(R.id.btnAppuntamento).setOnClickListener { salvaAppuntamento() }
        findViewById<Button>(R.id.btnCalendario).setOnClickListener { mostraCalendario() }
        findViewById<Button>(R.id.btnScadenze).setOnClickListener {
            // Uses the field's trimmed text as it is, without the checks that testoValido applies
            // to the other saves.
            NotificationReceiver.scheduleMonthlyScadenza(this, etTesto.text.toString().trim())
            Toast.makeText(this, "Scadenza mensile programmata", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnQuickNotes).setOnClickListener {
            startActivity(Intent(this, VaultActivity::class.java))
        }

        // Changes are saved only once the stored settings have been shown (settingsLoaded).
        switchVibrazione.setOnCheckedChangeListener { _, on ->
            if (settingsLoaded) prefs.edit().putBoolean("pref_vibration_mode_on", on).apply()
            // Also updates currentSettings, which salvaImpostazioni stores only once
            // settingsLoaded is true.
            salvaImpostazioni(currentSettings.copy(vibrationOn = on))
        }
        // Each switch keeps the other fields of currentSettings by copying it and changing one
        // flag.
        switchSuono.setOnCheckedChangeListener { _, on -> salvaImpostazioni(currentSettings.copy(soundOn = on)) }
        switchRicorrenza.setOnCheckedChangeListener { _, on -> salvaImpostazioni(currentSettings.copy(repeatOn = on)) }

        // Entries that do not parse as Long are dropped by mapNotNullTo.
        hiddenPrefs.getStringSet("hidden_ids", emptySet())?.mapNotNullTo(hiddenIds) { it.toLongOrNull() }
        lifecycleScope.launch {
            val settings = agendaRepository.getSettings()
            // Setting isChecked fires the listeners above, which update currentSettings; they
            // persist nothing while settingsLoaded is false.
            switchVibrazione.isChecked = settings.vibrationOn
            switchSuono.isChecked = settings.soundOn
            applySettingsOnCreate(settings)
            // Expired promemoria are removed before the list is loaded, and the removed result is
            // handed on with the enabled items.
            val removed = PromemoriaCleanup.cleanupExpired(this@MainActivity)
            PromemoriaCleanup.cleanupPastAppointments(this@MainActivity)
            runLoadPromemoriaItems(removed, agendaDao.getEnabledPromemoria())
        }

        // The notification permission is requested at runtime only on API 33 and later, and only
        // when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
        // Called from both onCreate and onNewIntent, so a notice that reopens a running screen
        // still shows its list.
        mostraLista(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mostraLista(intent)
    }

    fun persistHiddenIds() {
        // Stores a new set built from the ids as decimal strings, the form that onCreate parses
        // back with toLongOrNull.
        hiddenPrefs.edit().putStringSet("hidden_ids", hiddenIds.map { it.toString() }.toSet()).apply()
    }

    fun persistItem(item: AgendaItem) = agendaRepository.upsertItem(item)

    /** An annual item arms its first yearly occurrence whose year is not yet confirmed. */
    fun schedulePromemoriaTimeline(item: AgendaItem) {
        // Items that are not annual get the short-term schedule and return here.
        if (!item.isAnnual) return NotificationReceiver.scheduleShortTermPromemoria(this, item)
        val occorrenza = Calendar.getInstance().apply { timeInMillis = item.eventTimeMillis }
        // Skips each year already confirmed: if years Y and Y+1 are confirmed for this id, the
        // item is armed for Y+2.
        while (NotificationReceiver.isAnnualScadenzaConfirmed(this, item.id, occorrenza.get(Calendar.YEAR))) occorrenza.add(Calendar.YEAR, 1)
        NotificationReceiver.scheduleAnnualScadenza(this, item.copy(eventTimeMillis = occorrenza.timeInMillis))
    }

    /**
     * Once the item is past PromemoriaCleanup's grace, and while this screen lives, the cleanup runs
     * and the list drops what it removed. Items that never expire are left alone.
     */
    fun scheduleExpiry(item: AgendaItem) {
        // nuovoItem gives annual items this value, so they get no expiry run.
        if (item.expiresAt == Long.MAX_VALUE) return
        lifecycleScope.launch {
            // The extra millisecond makes the cleanup run just after the grace ends; when that
            // moment has passed, delay returns at once.
            delay(item.expiresAt + PromemoriaCleanup.GRACE_MS - System.currentTimeMillis() + 1)
            runPurgeExpiredReminders(PromemoriaCleanup.cleanupExpired(this@MainActivity))
        }
    }

    fun aggiornaUI() {
        // The count shows the visible rows, not every loaded item.
        val visibili = promemoriaItems.filter { it.id !in hiddenIds }
        promemoriaAdapter.submit(visibili)
        tvPromemoriaCount.text = "Promemoria: ${visibili.size}"
    }

    private fun salvaImpostazioni(settings: AgendaRepository.Settings) {
        currentSettings = settings
        // currentSettings always follows the switches; the repository is written only after
        // loading.
        if (settingsLoaded) agendaRepository.saveSettings(settings)
    }

    private fun scegliData() {
        DatePickerDialog(this, { _, anno, mese, giorno ->
            scelta.set(anno, mese, giorno)
            dataScelta = true
            tvDate.text = FORMATO_DATA.format(scelta.time)
        }, scelta.get(Calendar.YEAR), scelta.get(Calendar.MONTH), scelta.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun scegliOra() {
        TimePickerDialog(this, { _, ora, minuti ->
            scelta.set(Calendar.HOUR_OF_DAY, ora)
            scelta.set(Calendar.MINUTE, minuti)
            // Zeroing seconds and milliseconds puts eventTimeMillis exactly on the chosen minute.
            scelta.set(Calendar.SECOND, 0)
            scelta.set(Calendar.MILLISECOND, 0)
            oraScelta = true
            tvTime.text = FORMATO_ORA.format(scelta.time)
        }, scelta.get(Calendar.HOUR_OF_DAY), scelta.get(Calendar.MINUTE), true).show()
    }

    /** The text, or null after a message when the text, the date or the time is missing. */
    private fun testoValido(): String? {
        val testo = etTesto.text.toString().trim()
        // Empty text is checked first, so a missing text is reported even when the date and time
        // are missing too.
        val errore = when {
            testo.isEmpty() -> "Scrivi il testo"
            !dataScelta || !oraScelta -> "Scegli data e orario"
            else -> return testo
        }
        Toast.makeText(this, errore, Toast.LENGTH_SHORT).show()
        return null
    }

    /**
     * An annual item never expires (Long.MAX_VALUE); any other item expires at the chosen moment.
     * ricorrenza and isAnnual both take the annual flag.
     */
    private fun nuovoItem(id: Long, testo: String, isAppointment: Boolean, annual: Boolean) = AgendaItem(
        id = id,
        testo = testo,
        data = FORMATO_DATA.format(scelta.time),
        ora = FORMATO_ORA.format(scelta.time),
        anticipo = 0,
        ricorrenza = annual,
        isManual = true,
        expiresAt = if (annual) Long.MAX_VALUE else scelta.timeInMillis,
        isAppointment = isAppointment,
        isAnnual = annual,
        eventTimeMillis = scelta.timeInMillis,
        acknowledged = false,
        enabled = true
    )

    private fun salvaPromemoria() {
        val testo = testoValido() ?: return
        // The current time in milliseconds serves as the id.
        val item = nuovoItem(System.currentTimeMillis(), testo, isAppointment = false, annual = switchRicorrenza.isChecked)
        // The item is stored before it is added to the list and armed, and aggiornaUI runs last so
        // the new row shows.
        persistItem(item)
        promemoriaItems.add(item)
        schedulePromemoriaTimeline(item)
        scheduleExpiry(item)
        aggiornaUI()
        etTesto.text.clear()
    }

    private fun salvaAppuntamento() {
        val testo = testoValido() ?: return
        val binding = DialogAlertSettingsBinding.inflate(layoutInflater)
        // The dialog opens with the last saved voice-confirm choice, and OK stores the new one.
        binding.voiceEventSwitch.isChecked = prefs.getBoolean("voice_confirm_enabled", false)
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_alert_title)
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                prefs.edit().putBoolean("voice_confirm_enabled", binding.voiceEventSwitch.isChecked).apply()
                val avvisi = binding.notifyEventSwitch.isChecked
                val appuntamento = Appuntamento(
                    id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                    giorno = SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN).format(scelta.time),
                    ora = scelta.get(Calendar.HOUR_OF_DAY),
                    minuti = scelta.get(Calendar.MINUTE),
                    anticipo = if (avvisi) 120 else null,
                    descrizione = testo,
                    testoOriginale = testo
                )
                val item = nuovoItem(0L, testo, isAppointment = true, annual = false)
                lifecycleScope.launch {
                    // The agenda item takes the id that addReminder returns, which lets
                    // eliminaAgendaAppuntamento find it by the appointment's id.
                    val saved = item.copy(id = viewModel.addReminder(appuntamento))
                    persistItem(saved)
                    // Appointment alarms are set only when notices were turned on in the dialog.
                    if (avvisi) BootReceiver().scheduleAppointmentStages(this@MainActivity, saved)
                }
                // The field is cleared at once, while the save goes on in the coroutine with the
                // text it already captured.
                etTesto.text.clear()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** The appointment's agenda item goes too, with its pending notices. */
    private fun eliminaAgendaAppuntamento(appuntamento: Appuntamento) {
        val id = appuntamento.id.toLong()
        // Only an agenda item found with that id is deleted; the alarm cancel runs either way.
        agendaDao.getPromemoriaById(id)?.let { agendaRepository.deleteItem(it) }
        NotificationReceiver().cancelAppointmentAlarms(this, NotificationReceiver.appointmentRequestBase(id))
    }

    private fun mostraCalendario() {
        val binding = DialogCalendarBinding.inflate(layoutInflater)
        // The holder is filled at the end, once the dialog has been shown, so anything
        // rebuildContent keeps from it can reach the dialog later.
        val dialog = Ref.ObjectRef<AlertDialog?>()
        val content = rebuildContent(
            this,
            Calendar.getInstance(),
            SimpleDateFormat("MMMM yyyy", Locale.ITALIAN),
            SimpleDateFormat("EEEE d", Locale.ITALIAN),
            FORMATO_ORA,
            dialog,
            binding.calendarText,
        )
        // A null content means there is nothing to show, so only a toast appears and no dialog
        // opens.
        if (content == null) {
            Toast.makeText(this, "Nessuna scadenza nel calendario", Toast.LENGTH_SHORT).show()
            return
        }
        binding.calendarTitle.text = "Calendario"
        binding.calendarText.text = content
        // LinkMovementMethod lets the clickable parts of the content respond to taps.
        binding.calendarText.movementMethod = LinkMovementMethod.getInstance()
        dialog.element = AlertDialog.Builder(this)
            .setView(binding.root)
            .setPositiveButton("Chiudi", null)
            .show()
    }

    /** A notice's "Apri lista" opens the screen with the list to show. */
    private fun mostraLista(intent: Intent?) {
        // A null intent or a missing or false open_list extra leaves the screen without a dialog.
        if (intent?.getBooleanExtra("open_list", false) != true) return
        // A missing list becomes empty, which gives an empty message.
        val voci = intent.getStringArrayListExtra("list_items").orEmpty()
        AlertDialog.Builder(this)
            .setTitle(intent.getStringExtra("list_title") ?: getString(R.string.lista_promemoria_title))
            .setMessage(voci.joinToString("\n", transform = ListItemPrefixer))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Shows promemoria rows; submit replaces the whole list and redraws every row.
     */
    private inner class PromemoriaAdapter : RecyclerView.Adapter<PromemoriaAdapter.Holder>() {
        private val items = mutableListOf<AgendaItem>()

        fun submit(data: List<AgendaItem>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemReminderBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            // Rows are numbered from 1.
            holder.binding.textNumber.text = "${position + 1}."
            holder.binding.textReminder.text = item.testo
            holder.binding.textDay.text = item.data
            holder.binding.textHour.text = item.ora
            holder.binding.textPrealert.text = if (item.isAnnual) "Ogni anno" else ""
            // The listener is set again at each bind and captures the item of that position.
            holder.binding.btnDelete.setOnClickListener {
                lifecycleScope.launch {
                    // deleteNow runs first, and its result goes to runDeletePromemoriaCompletely.
                    runDeletePromemoriaCompletely(PromemoriaCleanup.deleteNow(this@MainActivity, item))
                }
            }
        }

        override fun getItemCount(): Int = items.size

        inner class Holder(val binding: ItemReminderBinding) : RecyclerView.ViewHolder(binding.root)
    }

    companion object {
        /**
         * These formats build both the shown text and the data and ora strings stored in each
         * item.
         */
        private val FORMATO_DATA = SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN)
        private val FORMATO_ORA = SimpleDateFormat("HH:mm", Locale.ITALIAN)
    }
}
