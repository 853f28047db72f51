/*
 * Shows a PIN-protected list of text entries that has three screens: first-time PIN setup, unlock,
 * and the entry list. The screen shown depends on whether VaultStore already holds a vault, and
 * the list is revealed only after create or unlock succeeds. The activity keeps every loaded entry
 * in one list; each add, edit or delete changes that list, saves all of it through the store, then
 * refilters it into the adapter. Failed unlocks are counted in SharedPreferences, so a timed
 * lockout persists when the activity is recreated.
 */
package com.example.agendavocale.vault

import android.content.ClipData
import android.content.ClipboardManager
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.agendavocale.R
import java.util.Locale

class VaultActivity : AppCompatActivity() {

    private lateinit var setupLayout: LinearLayout
    private lateinit var unlockLayout: LinearLayout
    private lateinit var vaultLayout: LinearLayout

    private lateinit var setupPin: EditText
    private lateinit var setupConfirm: EditText

    private lateinit var unlockPin: EditText

    private lateinit var searchInput: EditText
    private lateinit var listView: RecyclerView

    /**
     * Built on first use, after onCreate has attached the activity; it holds only the lockout
     * counters, not the entries.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("vault_prefs", MODE_PRIVATE) }
    private val store by lazy { VaultStore(this) }
    /**
     * Unfiltered list of all entries in the order they were loaded or added; the adapter only ever
     * receives a filtered, sorted copy of it.
     */
    private val entries = mutableListOf<VaultStore.VaultEntry>()
    /**
     * "Tutte" means no letter filter; any other value is a single uppercase letter from the letter
     * bar.
     */
    private var selectedLetter = "Tutte"

    /**
     * The lambdas call back into the activity only on row clicks, which happen after onCreate has
     * set up the views and the store.
     */
    private val adapter = VaultAdapter(
        onEdit = { showEditDialog(it) },
        onDelete = { deleteEntry(it) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vault)

        setupLayout = findViewById(R.id.layoutSetup)
        unlockLayout = findViewById(R.id.layoutUnlock)
        vaultLayout = findViewById(R.id.layoutVault)

        setupPin = findViewById(R.id.inputSetupPin)
        setupConfirm = findViewById(R.id.inputSetupConfirm)
        unlockPin = findViewById(R.id.inputUnlockPin)

        searchInput = findViewById(R.id.inputSearch)
        listView = findViewById(R.id.rvVault)

        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        findViewById<Button>(R.id.btnSetup).setOnClickListener { handleSetup() }
        findViewById<Button>(R.id.btnUnlock).setOnClickListener { handleUnlock() }
        findViewById<Button>(R.id.btnAddEntry).setOnClickListener { showEditDialog(null) }
        findViewById<Button>(R.id.btnCopyAll).setOnClickListener { copyAllEntries() }

        // Refilters on every keystroke, keeping the current letter selection.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                applyFilter(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })

        // Starts with the entry list hidden, whether or not a vault exists.
        updateMode()
    }

    /**
     * Rebuilds all 27 buttons on each call, so the highlighted button always matches
     * selectedLetter.
     */
    private fun updateLetterBar() {
        val bar = findViewById<LinearLayout>(R.id.letterBar)
        bar.removeAllViews()
        val letters = listOf("Tutte") + ('A'..'Z').map { it.toString() }
        letters.forEach { label ->
            val btn = Button(this).apply {
                text = label
                textSize = 10f
                isAllCaps = false
                // The selected button is drawn fully opaque and all others at 60%.
                alpha = if (label == selectedLetter) 1f else 0.6f
                // Refilters before rebuilding the bar so the list and the highlight change
                // together.
                setOnClickListener {
                    selectedLetter = label
                    applyFilter(searchInput.text.toString())
                    updateLetterBar()
                }
            }
            bar.addView(btn)
        }
    }

    private fun updateMode() {
        val hasVault = store.hasVault()
        setupLayout.visibility = if (hasVault) View.GONE else View.VISIBLE
        unlockLayout.visibility = if (hasVault) View.VISIBLE else View.GONE
        vaultLayout.visibility = View.GONE
        updateLetterBar()
    }

    /**
     * A new PIN must pass the 6-digit check and match its confirmation; only after store.create
     * succeeds is the vault loaded and shown.
     */
    private fun handleSetup() {
        val pin = setupPin.text.toString().trim()
        val confirm = setupConfirm.text.toString().trim()
        if (!isValidPin(pin)) {
            Toast.makeText(this, "PIN non valido (6 cifre)", Toast.LENGTH_SHORT).show()
            return
        }
        if (pin != confirm) {
            Toast.makeText(this, "I PIN non coincidono", Toast.LENGTH_SHORT).show()
            return
        }
        if (!store.create(pin)) {
            Toast.makeText(this, "Errore creazione vault", Toast.LENGTH_SHORT).show()
            return
        }
        // Clears any lockout left over from earlier failed unlocks.
        resetLockout()
        enterVault(store.load())
    }

    private fun handleUnlock() {
        // While a lockout is active, no PIN is read and no attempt is counted.
        if (isLockedOut()) return
        val pin = unlockPin.text.toString().trim()
        // A PIN with the wrong format is rejected without counting as a failed attempt.
        if (!isValidPin(pin)) {
            Toast.makeText(this, "PIN non valido", Toast.LENGTH_SHORT).show()
            return
        }
        // A null result is treated as a wrong PIN.
        val data = store.unlock(pin)
        if (data == null) {
            onFailedAttempt()
            Toast.makeText(this, "PIN errato", Toast.LENGTH_SHORT).show()
            return
        }
        resetLockout()
        enterVault(data)
    }

    /**
     * Replaces the in-memory list instead of appending, so entering the vault twice does not
     * duplicate rows.
     */
    private fun enterVault(loaded: List<VaultStore.VaultEntry>) {
        entries.clear()
        entries.addAll(loaded)
        applyFilter(searchInput.text.toString())
        setupLayout.visibility = View.GONE
        unlockLayout.visibility = View.GONE
        vaultLayout.visibility = View.VISIBLE
        updateLetterBar()
    }

    /**
     * An entry passes when it matches the selected letter and, for a non-blank query, its text or
     * notes contain the query, ignoring case. Entries whose letter is "#" appear only under
     * "Tutte", because the bar has no "#" button.
     */
    private fun applyFilter(query: String) {
        val q = query.trim().lowercase(Locale.getDefault())
        val filtered = entries.filter {
            val letterOk = selectedLetter == "Tutte" ||
                it.letter.equals(selectedLetter, ignoreCase = true)
            val textOk = q.isBlank() ||
                it.text.lowercase(Locale.getDefault()).contains(q) ||
                it.notes.lowercase(Locale.getDefault()).contains(q)
            letterOk && textOk
        }
        // Sorted by lowercased text, so "banana" and "Banana" sort together; the order in entries
        // is left unchanged.
        adapter.submit(filtered.sortedBy { it.text.lowercase(Locale.getDefault()) })
    }

    /**
     * A null argument opens an empty dialog for a new entry; otherwise the fields are prefilled
     * and saving keeps the entry's id.
     */
    private fun showEditDialog(existing: VaultStore.VaultEntry?) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 8)
        }
        val inputText = EditText(this).apply {
            hint = "Testo"
            setText(existing?.text ?: "")
        }
        val inputNotes = EditText(this).apply {
            hint = "Note"
            setText(existing?.notes ?: "")
            minLines = 3
        }
        container.addView(inputText)
        container.addView(inputNotes)

        AlertDialog.Builder(this)
            .setTitle(if (existing == null) "Nuova voce" else "Modifica voce")
            .setView(container)
            .setPositiveButton("Salva") { _, _ ->
                val textVal = inputText.text.toString().trim()
                val notesVal = inputNotes.text.toString().trim()
                if (textVal.isBlank()) {
                    Toast.makeText(this, "Il testo è obbligatorio", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // First letter of the text, or "#" when it has none
                val letter = textVal.firstOrNull { it.isLetter() }?.uppercaseChar()?.toString() ?: "#"
                // New entries take the current time in milliseconds as their id, and edited
                // entries keep theirs.
                val entry = VaultStore.VaultEntry(
                    id = existing?.id ?: System.currentTimeMillis(),
                    letter = letter,
                    text = textVal,
                    notes = notesVal,
                    updatedAt = System.currentTimeMillis()
                )
                // If no entry with the old id remains, nothing is replaced, but the list is still
                // saved and refiltered.
                if (existing != null) {
                    val idx = entries.indexOfFirst { it.id == existing.id }
                    if (idx >= 0) entries[idx] = entry
                } else {
                    entries.add(entry)
                }
                // The whole list is saved each time, not just the changed entry.
                store.save(entries)
                applyFilter(searchInput.text.toString())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Copies every entry, not just the filtered ones, in list order rather than sorted order.
     */
    private fun copyAllEntries() {
        if (entries.isEmpty()) {
            Toast.makeText(this, "Nessuna voce da copiare", Toast.LENGTH_SHORT).show()
            return
        }
        // Blocks are numbered from 1 and separated by a blank line, for example "--- VOCE 1
        // ---\nTesto: a\nNote: b".
        val text = entries.mapIndexed { index, e ->
            "--- VOCE ${index + 1} ---\n" +
                "Testo: ${e.text}\n" +
                "Note: ${e.notes}"
        }.joinToString("\n\n")
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("vault", text))
        Toast.makeText(this, "Dati copiati negli appunti", Toast.LENGTH_SHORT).show()
    }

    /**
     * Removes every entry with the same id, then saves and refilters just as an edit does.
     */
    private fun deleteEntry(item: VaultStore.VaultEntry) {
        entries.removeAll { it.id == item.id }
        store.save(entries)
        applyFilter(searchInput.text.toString())
    }

    /**
     * Accepts exactly six characters, all of them digits; the callers trim input first, so outer
     * spaces are dropped.
     */
    private fun isValidPin(pin: String): Boolean = pin.length == 6 && pin.all { it.isDigit() }

    private fun isLockedOut(): Boolean {
        val now = System.currentTimeMillis()
        val until = prefs.getLong("lock_until", 0L)
        if (until > now) {
            // Whole seconds rounded down, but never below 1: 1500 ms left shows "1s", and so does
            // 300 ms.
            val seconds = ((until - now) / 1000L).coerceAtLeast(1L)
            Toast.makeText(this, "Bloccato per ${seconds}s", Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    // After 5 failed attempts, lock for the current delay and double it for the next lock (max 2 minutes)
    private fun onFailedAttempt() {
        // Trace starting from the defaults: the fifth failure locks for 30 s and stores 60 s as
        // the next delay. The next five failures lock for 60 s and store 120 s. After that, each
        // lock lasts 120 s, because 240000 is capped to 120000. The counter goes back to 0 at each
        // lock.
        val count = prefs.getInt("failed_count", 0) + 1
        if (count >= 5) {
            val delay = prefs.getLong("lock_delay", 30000L).coerceAtLeast(30000L)
            val newDelay = (delay * 2L).coerceAtMost(120000L)
            val until = System.currentTimeMillis() + delay
            prefs.edit()
                .putInt("failed_count", 0)
                .putLong("lock_delay", newDelay)
                .putLong("lock_until", until)
                .apply()
        } else {
            prefs.edit().putInt("failed_count", count).apply()
        }
    }

    /**
     * Runs after each successful setup or unlock, so the next lock starts again at 30 s.
     */
    private fun resetLockout() {
        prefs.edit()
            .putInt("failed_count", 0)
            .putLong("lock_delay", 30000L)
            .putLong("lock_until", 0L)
            .apply()
    }

    /**
     * Holds its own copy of the rows, so changes to the activity's entries list show only after
     * submit is called.
     */
    private class VaultAdapter(
        private val onEdit: (VaultStore.VaultEntry) -> Unit,
        private val onDelete: (VaultStore.VaultEntry) -> Unit
    ) : RecyclerView.Adapter<VaultAdapter.VaultViewHolder>() {

        private val items = mutableListOf<VaultStore.VaultEntry>()

        /**
         * Replaces all rows and redraws the whole list.
         */
        fun submit(list: List<VaultStore.VaultEntry>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VaultViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_vault_entry, parent, false)
            return VaultViewHolder(view)
        }

        override fun onBindViewHolder(holder: VaultViewHolder, position: Int) {
            val item = items[position]
            holder.title.text = item.text
            // Notes made only of whitespace show as empty.
            holder.notes.text = if (item.notes.isBlank()) "" else item.notes
            // Listeners are reassigned on every bind, so a recycled view always acts on the entry
            // it currently shows.
            holder.btnEdit.setOnClickListener { onEdit(item) }
            holder.btnDelete.setOnClickListener { onDelete(item) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the row's views once, when the holder is created, so binding does not repeat
         * the findViewById calls.
         */
        class VaultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.vaultTitle)
            val notes: TextView = view.findViewById(R.id.vaultNotes)
            val btnEdit: Button = view.findViewById(R.id.btnEditEntry)
            val btnDelete: Button = view.findViewById(R.id.btnDeleteEntry)
        }
    }
}
