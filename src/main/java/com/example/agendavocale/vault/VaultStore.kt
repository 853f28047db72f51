/*
 * Keeps a list of entries encrypted in one JSON file in the app's files directory, unlocked by a
 * PIN. create or unlock derives a key from the PIN, the stored salt and the iteration count, and
 * keeps that key in memory. Until one of them succeeds, load returns an empty list and save
 * returns false. Each write replaces the whole file, keeping the salt and iteration count while
 * storing a new IV and ciphertext. Entries pass through VaultCrypto as a single JSON array string,
 * and parseEntries also reads an older entry layout.
 */
package com.example.agendavocale.vault

import android.content.Context
import java.io.File
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject

class VaultStore(private val context: Context) {

    data class VaultEntry(
        val id: Long,
        val letter: String,
        val text: String,
        val notes: String,
        val updatedAt: Long
    )

    private val fileName = "vault.dat"
    private val iterations = 300_000
    /**
     * Set only after create or unlock succeeds; while it is null the store acts as locked.
     */
    private var key: SecretKey? = null

    fun hasVault(): Boolean = vaultFile().exists()

    /**
     * Replaces any existing vault with an empty array under a new 16-byte salt; any exception
     * returns false and leaves key unchanged.
     */
    fun create(pin: String): Boolean {
        return try {
            val salt = VaultCrypto.randomBytes(16)
            val k = VaultCrypto.deriveKey(pin, salt, iterations)
            val json = JSONArray().toString()
            val (iv, ct) = VaultCrypto.encrypt(json, k)
            writeEnvelope(VaultEnvelope(iterations, salt, iv, ct))
            key = k
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns null when the file is missing or unreadable, when decryption fails (as with a wrong
     * PIN), or when the plaintext is not a valid array. The key is stored only after all three
     * steps succeed, so a failed attempt keeps any earlier key.
     */
    fun unlock(pin: String): List<VaultEntry>? {
        val env = readEnvelope() ?: return null
        val k = VaultCrypto.deriveKey(pin, env.salt, env.iter)
        val json = VaultCrypto.decrypt(env.iv, env.ct, k) ?: return null
        val entries = parseEntries(json) ?: return null
        key = k
        return entries
    }

    fun load(): List<VaultEntry> {
        val k = key ?: return mutableListOf()
        val env = readEnvelope() ?: return mutableListOf()
        val json = VaultCrypto.decrypt(env.iv, env.ct, k) ?: return mutableListOf()
        return parseEntries(json)?.toMutableList() ?: mutableListOf()
    }

    /**
     * Reads the current envelope first so the salt and iteration count carry over; the whole list
     * is re-encrypted, so entries left out of it are gone from the file.
     */
    fun save(entries: List<VaultEntry>): Boolean {
        val k = key ?: return false
        val env = readEnvelope() ?: return false
        val arr = JSONArray()
        for (e in entries) {
            arr.put(JSONObject().apply {
                put("id", e.id)
                put("letter", e.letter)
                put("text", e.text)
                put("notes", e.notes)
                put("updatedAt", e.updatedAt)
            })
        }
        val json = arr.toString()
        val (iv, ct) = VaultCrypto.encrypt(json, k)
        writeEnvelope(env.copy(iv = iv, ct = ct))
        return true
    }

    private fun vaultFile(): File = File(context.filesDir, fileName)

    private data class VaultEnvelope(
        val iter: Int,
        val salt: ByteArray,
        val iv: ByteArray,
        val ct: ByteArray
    )

    private fun readEnvelope(): VaultEnvelope? {
        val f = vaultFile()
        if (!f.exists()) return null
        return try {
            val obj = JSONObject(f.readText(Charsets.UTF_8))
            // A file without "iter" falls back to 300,000; a missing salt, iv or ct field makes
            // the whole envelope null.
            val iter = obj.optInt("iter", iterations)
            val salt = VaultCrypto.decode(obj.getString("salt"))
            val iv = VaultCrypto.decode(obj.getString("iv"))
            val ct = VaultCrypto.decode(obj.getString("ct"))
            VaultEnvelope(iter, salt, iv, ct)
        } catch (_: Exception) {
            null
        }
    }

    private fun writeEnvelope(env: VaultEnvelope) {
        val obj = JSONObject().apply {
            // readEnvelope reads neither "v" nor "kdf" back.
            put("v", 1)
            put("kdf", "pbkdf2-sha256")
            put("iter", env.iter)
            put("salt", VaultCrypto.encode(env.salt))
            put("iv", VaultCrypto.encode(env.iv))
            put("ct", VaultCrypto.encode(env.ct))
        }
        vaultFile().writeText(obj.toString(), Charsets.UTF_8)
    }

    /**
     * Returns null if the text is not a JSON array or any element is not an object, so one bad
     * element rejects the whole list.
     */
    private fun parseEntries(raw: String): List<VaultEntry>? {
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<VaultEntry>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (!o.has("text")) {
                    // Older entries without "text": build it from title, username and password
                    val title = o.optString("title", "").trim()
                    val username = o.optString("username", "").trim()
                    val password = o.optString("password", "").trim()
                    val legacyNotes = o.optString("notes", "").trim()
                    val textParts = listOf(title, username, password).filter { it.isNotBlank() }
                    // Example: title " Mail ", a blank username and password "x1" give text "Mail
                    // | x1" and letter "M". If all three are blank, text becomes "Voce" and letter
                    // "V". A text with no letters, such as "123", gets "#".
                    val text = textParts.joinToString(" | ").ifBlank { "Voce" }
                    val letter = (text.firstOrNull { it.isLetter() }?.uppercaseChar() ?: '#').toString()
                    // A missing id becomes the current time plus the entry's position, so it stays
                    // apart from the others read in the same millisecond and changes on every read
                    // until the entries are saved.
                    out.add(
                        VaultEntry(
                            id = o.optLong("id", System.currentTimeMillis() + i),
                            letter = letter,
                            text = text,
                            notes = legacyNotes,
                            updatedAt = o.optLong("updatedAt", 0L)
                        )
                    )
                } else {
                    // Newer entries are taken as stored, with empty strings for a missing letter,
                    // text or notes and 0 for a missing updatedAt.
                    out.add(
                        VaultEntry(
                            id = o.optLong("id", System.currentTimeMillis() + i),
                            letter = o.optString("letter", ""),
                            text = o.optString("text", ""),
                            notes = o.optString("notes", ""),
                            updatedAt = o.optLong("updatedAt", 0L)
                        )
                    )
                }
            }
            out
        } catch (_: Exception) {
            null
        }
    }
}
