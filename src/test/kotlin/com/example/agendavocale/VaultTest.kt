/*
 * Drives VaultActivity through its screen under Robolectric. open() builds the activity up to
 * resumed, and small helpers type into fields, press buttons and read the RecyclerView's rows
 * after idling the main looper. The first test goes from PIN setup through adding, searching,
 * filtering by letter, editing, deleting and copying. It then checks that vault.dat holds
 * ciphertext and no plain text. The second test seeds a vault through VaultStore and checks the
 * lockout times written to vault_prefs.
 */
package com.example.agendavocale

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.agendavocale.TestSupport.app
import com.example.agendavocale.TestSupport.clickPositive
import com.example.agendavocale.TestSupport.latestDialog
import com.example.agendavocale.databinding.ActivityVaultBinding
import com.example.agendavocale.databinding.ItemVaultEntryBinding
import com.example.agendavocale.vault.VaultActivity
import com.example.agendavocale.vault.VaultStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 18: the PIN-locked vault, from its screen. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun open() = Robolectric.buildActivity(VaultActivity::class.java).setup().get()

    private fun VaultActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun VaultActivity.press(id: Int) = findViewById<Button>(id).performClick()

    private fun VaultActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun VaultActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.rvVault)
        // Idling lets the adapter's posted updates lay out before the children are read; only
        // attached children are counted.
        shadowOf(mainLooper).idle()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun VaultActivity.shown() = rows().map { it.findViewById<TextView>(R.id.vaultTitle).text.toString() }

    /**
     * first() throws if no row has that title.
     */
    private fun VaultActivity.row(title: String) = rows().first { it.findViewById<TextView>(R.id.vaultTitle).text == title }

    /** Fills the entry dialog that the screen opens, then saves it. */
    private fun fillDialog(text: String, notes: String) {
        val dialog = latestDialog()
        val fields = mutableListOf<EditText>()
        // Collects EditTexts depth-first, so the first field is the text and the second is the
        // notes, following the dialog's layout order.
        fun collect(view: View) {
            if (view is EditText) fields.add(view)
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        fields[0].setText(text)
        fields[1].setText(notes)
        clickPositive(dialog)
    }

    @Test
    fun pinSetTwiceThenEntriesAreAddedEditedFoundAndCopied() {
        val vault = open()
        // With no vault file, the setup layout is shown.
        assertTrue(vault.visible(R.id.layoutSetup))
        vault.type(R.id.inputSetupPin, "123456")
        vault.type(R.id.inputSetupConfirm, "654321")
        vault.press(R.id.btnSetup)
        // A confirmation that does not match shows a toast and stays on setup.
        assertEquals("I PIN non coincidono", ShadowToast.getTextOfLatestToast())
        vault.type(R.id.inputSetupConfirm, "123456")
        vault.press(R.id.btnSetup)
        assertTrue(vault.visible(R.id.layoutVault))

        vault.press(R.id.btnAddEntry)
        fillDialog("Banca", "conto 123")
        vault.press(R.id.btnAddEntry)
        fillDialog("Zaino", "")
        assertEquals(listOf("Banca", "Zaino"), vault.shown())
        // The layouts hold what the committed bindings look up.
        ActivityVaultBinding.bind(vault.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        ItemVaultEntryBinding.bind(vault.row("Banca"))

        // Search matches the notes as well, so "conto" finds Banca.
        vault.type(R.id.inputSearch, "conto")
        assertEquals(listOf("Banca"), vault.shown())
        vault.type(R.id.inputSearch, "")
        val letters = vault.findViewById<LinearLayout>(R.id.letterBar)
        // Letter buttons are found by their label in letterBar, and "Tutte" shows every entry.
        fun letter(label: String) = (0 until letters.childCount).map { letters.getChildAt(it) as Button }
            .first { it.text == label }.performClick()
        letter("Z")
        assertEquals(listOf("Zaino"), vault.shown())
        // An entry added under a letter is filed under its own first letter.
        vault.press(R.id.btnAddEntry)
        fillDialog("Casa", "")
        letter("C")
        assertEquals(listOf("Casa"), vault.shown())
        // Casa is deleted while the C filter is active.
        vault.row("Casa").findViewById<Button>(R.id.btnDeleteEntry).performClick()
        letter("Tutte")

        // Editing opens the entry dialog, which fillDialog overwrites and saves.
        vault.row("Banca").findViewById<Button>(R.id.btnEditEntry).performClick()
        fillDialog("Banca X", "conto 123")
        vault.row("Zaino").findViewById<Button>(R.id.btnDeleteEntry).performClick()
        assertEquals(listOf("Banca X"), vault.shown())

        vault.press(R.id.btnCopyAll)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // Each entry is copied under a 1-based header, followed by Testo and Note lines.
        assertEquals("--- VOCE 1 ---\nTesto: Banca X\nNote: conto 123", clip)
        val stored = File(app.filesDir, "vault.dat").readText()
        assertTrue(stored.contains("\"ct\""))
        // The file holds a ct field and neither the title nor the notes in plain text.
        assertFalse(stored.contains("Banca") || stored.contains("conto"))
    }

    @Test
    fun fiveWrongPinsLockForLongerEachTimeUpToTwoMinutes() {
        // The vault is created and saved before the screen opens, so it starts on the unlock
        // layout.
        VaultStore(app).apply {
            create("123456")
            save(listOf(VaultStore.VaultEntry(1, "N", "Nota", "", 0)))
        }
        val prefs = app.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE)
        val vault = open()
        assertTrue(vault.visible(R.id.layoutUnlock))
        // "12a" is rejected with a "PIN non valido" toast.
        vault.type(R.id.inputUnlockPin, "12a")
        vault.press(R.id.btnUnlock)
        assertEquals("PIN non valido", ShadowToast.getTextOfLatestToast())

        for (expected in listOf(30_000L, 60_000L, 120_000L)) {
            // Clearing lock_until lets the next five wrong PINs be counted, and each round the
            // lock doubles from 30 s to 60 s and then 120 s.
            prefs.edit().putLong("lock_until", 0L).apply()
            repeat(5) {
                vault.type(R.id.inputUnlockPin, "000000")
                vault.press(R.id.btnUnlock)
            }
            val left = prefs.getLong("lock_until", 0L) - System.currentTimeMillis()
            // A 5-second margin absorbs the time that passes between the lock being set and this
            // check.
            assertTrue("lock of $left ms", left in expected - 5_000..expected)
        }
        assertEquals(120_000L, prefs.getLong("lock_delay", 0L))

        // During a lock, even the right PIN is refused with a "Bloccato per" toast.
        vault.type(R.id.inputUnlockPin, "123456")
        vault.press(R.id.btnUnlock)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bloccato per"))
        assertFalse(vault.visible(R.id.layoutVault))

        prefs.edit().putLong("lock_until", 0L).apply()
        // The field still holds 123456, so once the lock is cleared the press unlocks the vault.
        vault.press(R.id.btnUnlock)
        assertEquals(listOf("Nota"), vault.shown())
        // A successful unlock resets the stored delay to 30 s.
        assertEquals(30_000L, prefs.getLong("lock_delay", 0L))
    }
}
