/*
 * Stores agenda items and a single row of alarm settings in an on-device SQLite database opened
 * through SQLiteOpenHelper. The database is reached through a process-wide instance from get(),
 * and each agendaDao() call hands out a DAO over the shared helper. DAO writes convert an item to
 * column values and back, storing booleans as 0/1 and integer lists as comma-joined text. Both
 * upserts try an UPDATE first and INSERT only when no row matched. Schema changes are tracked by
 * DB_VERSION: fresh installs get the full tables from onCreate, and older files get missing
 * columns added in onUpgrade.
 */
package com.example.agendavocale.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

private const val DB_NAME = "agenda.db"
/**
 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each bump
 * needs a matching step there.
 */
private const val DB_VERSION = 4
private const val TABLE_ITEMS = "agenda_items"
private const val TABLE_SETTINGS = "agenda_settings"
private const val COL_ID = "id"
private const val COL_TESTO = "testo"
private const val COL_DATA = "data"
private const val COL_ORA = "ora"
private const val COL_ANTICIPO = "anticipo"
private const val COL_RICORRENZA = "ricorrenza"
private const val COL_IS_MANUAL = "is_manual"
private const val COL_EXPIRES_AT = "expires_at"
private const val COL_IS_APPOINTMENT = "is_appointment"
private const val COL_IS_ANNUAL = "is_annual"
private const val COL_EVENT_TIME = "event_time_millis"
private const val COL_ACKNOWLEDGED = "acknowledged"
private const val COL_ENABLED = "enabled"
private const val COL_REQUEST_CODES = "request_codes"
private const val COL_TRIGGER_TIMES = "trigger_times"
/**
 * Same column name as COL_ID, but it belongs to the settings table, whose only allowed key is 1.
 */
private const val COL_SETTINGS_ID = "id"
private const val COL_VIBRATION = "vibration_on"
private const val COL_SOUND = "sound_on"
private const val COL_REPEAT = "repeat_on"
private const val COL_MANUAL_ALARM_TIME = "manual_alarm_time"
private const val COL_MANUAL_ALARM_REQUEST = "manual_alarm_request"

/**
 * The private constructor forces callers through get(), so every caller shares one helper and one
 * underlying connection.
 */
class AgendaDatabase private constructor(context: Context) {
    /**
     * Using the application context keeps the helper from holding on to an Activity beyond its
     * lifetime.
     */
    private val helper = Helper(context.applicationContext)

    /**
     * A new DAO object is created on each call; it holds no state of its own beyond the shared
     * helper.
     */
    fun agendaDao(): AgendaDao = AgendaDaoImpl(helper)

    interface AgendaDao {
        fun upsertItem(item: AgendaItem)
        fun deleteItem(item: AgendaItem)
        fun getAllItems(): List<AgendaItem>
        fun getEnabledPromemoria(): List<AgendaItem>
        fun getPromemoriaById(id: Long): AgendaItem?
        fun setAcknowledged(id: Long, acknowledged: Boolean)
        fun setPromemoriaState(id: Long, acknowledged: Boolean, enabled: Boolean)
        fun getSettings(): AgendaRepository.Settings
        fun saveSettings(settings: AgendaRepository.Settings)
    }

    private class AgendaDaoImpl(
        private val helper: Helper
    ) : AgendaDao {

        /**
         * Acts as insert-or-replace keyed by item.id. UPDATE rewrites every column of a matching
         * row, and only when zero rows matched is a new row inserted with the caller's id, since
         * toValues includes COL_ID.
         */
        override fun upsertItem(item: AgendaItem) {
            val db = helper.writableDatabase
            val values = item.toValues()
            val updated = db.update(
                TABLE_ITEMS,
                values,
                "$COL_ID = ?",
                arrayOf(item.id.toString())
            )
            if (updated == 0) {
                db.insert(TABLE_ITEMS, null, values)
            }
        }

        override fun deleteItem(item: AgendaItem) {
            val db = helper.writableDatabase
            db.delete(TABLE_ITEMS, "$COL_ID = ?", arrayOf(item.id.toString()))
        }

        /**
         * Changes only the acknowledged flag and leaves every other column as stored; an id with
         * no row updates nothing and raises no error.
         */
        override fun setAcknowledged(id: Long, acknowledged: Boolean) {
            val db = helper.writableDatabase
            val values = ContentValues().apply {
                put(COL_ACKNOWLEDGED, if (acknowledged) 1 else 0)
            }
            db.update(TABLE_ITEMS, values, "$COL_ID = ?", arrayOf(id.toString()))
        }

        /**
         * Writes both flags in one UPDATE, so a reader never sees one flag changed without the
         * other.
         */
        override fun setPromemoriaState(id: Long, acknowledged: Boolean, enabled: Boolean) {
            val db = helper.writableDatabase
            val values = ContentValues().apply {
                put(COL_ACKNOWLEDGED, if (acknowledged) 1 else 0)
                put(COL_ENABLED, if (enabled) 1 else 0)
            }
            db.update(TABLE_ITEMS, values, "$COL_ID = ?", arrayOf(id.toString()))
        }

        override fun getPromemoriaById(id: Long): AgendaItem? {
            val db = helper.readableDatabase
            val cursor = db.query(
                TABLE_ITEMS,
                null,
                "$COL_ID = ?",
                arrayOf(id.toString()),
                null, null, null
            )
            // use closes the cursor even though the function returns from inside the block. Only
            // the first matching row is read, which is enough because id is the primary key.
            cursor.use { c ->
                return if (c.moveToFirst()) c.toItem() else null
            }
        }

        /**
         * Selects reminders only: rows with is_appointment 0 whose enabled flag is 1. Rows from
         * databases upgraded past version 3 start with enabled = 1 and so are included.
         */
        override fun getEnabledPromemoria(): List<AgendaItem> {
            val db = helper.readableDatabase
            val list = mutableListOf<AgendaItem>()
            val cursor = db.query(
                TABLE_ITEMS,
                null,
                "$COL_IS_APPOINTMENT = 0 AND $COL_ENABLED = 1",
                null,
                null, null, null
            )
            cursor.use { c ->
                while (c.moveToNext()) {
                    list.add(c.toItem())
                }
            }
            return list
        }

        /**
         * Reads the single settings row by column position, so the indices 0 to 4 below must
         * follow the order of the projection array.
         */
        override fun getSettings(): AgendaRepository.Settings {
            val db = helper.readableDatabase
            val cursor = db.query(
                TABLE_SETTINGS,
                arrayOf(COL_VIBRATION, COL_SOUND, COL_REPEAT, COL_MANUAL_ALARM_TIME, COL_MANUAL_ALARM_REQUEST),
                "$COL_SETTINGS_ID = 1",
                null,
                null,
                null,
                null
            )
            cursor.use { c ->
                if (c.moveToFirst()) {
                    return AgendaRepository.Settings(
                        vibrationOn = c.getInt(0) != 0,
                        soundOn = c.getInt(1) != 0,
                        repeatOn = c.getInt(2) != 0,
                        manualAlarmTime = c.getLong(3),
                        manualAlarmRequest = c.getInt(4)
                    )
                }
            }
            // No settings row yet: store and return the defaults
            val defaults = AgendaRepository.Settings(
                vibrationOn = false,
                soundOn = false,
                repeatOn = false,
                manualAlarmTime = -1,
                manualAlarmRequest = -1
            )
            // Writes the defaults back so later reads find a stored row. The values match
            // insertDefaultSettings: all switches off and -1 for both manual alarm fields.
            saveSettings(defaults)
            return defaults
        }

        /**
         * Same update-then-insert pattern as upsertItem. The CHECK on the settings key means only
         * row 1 can ever exist.
         */
        override fun saveSettings(settings: AgendaRepository.Settings) {
            val db = helper.writableDatabase
            val values = ContentValues().apply {
                put(COL_SETTINGS_ID, 1)
                put(COL_VIBRATION, if (settings.vibrationOn) 1 else 0)
                put(COL_SOUND, if (settings.soundOn) 1 else 0)
                put(COL_REPEAT, if (settings.repeatOn) 1 else 0)
                put(COL_MANUAL_ALARM_TIME, settings.manualAlarmTime)
                put(COL_MANUAL_ALARM_REQUEST, settings.manualAlarmRequest)
            }
            // The WHERE clause has no arguments because the key is the fixed literal 1.
            val updated = db.update(TABLE_SETTINGS, values, "$COL_SETTINGS_ID = 1", null)
            if (updated == 0) {
                db.insert(TABLE_SETTINGS, null, values)
            }
        }

        override fun getAllItems(): List<AgendaItem> {
            val db = helper.readableDatabase
            val list = mutableListOf<AgendaItem>()
            val cursor = db.query(
                TABLE_ITEMS,
                null,
                null,
                null,
                null,
                null,
                null
            )
            cursor.use { c ->
                while (c.moveToNext()) {
                    list.add(c.toItem())
                }
            }
            return list
        }

        /**
         * Builds a full row, including id, so the same values serve both the UPDATE and the INSERT
         * in upsertItem. Boolean example: ricorrenza true is stored as 1 and read back as true by
         * the != 0 test in toItem.
         */
        private fun AgendaItem.toValues(): ContentValues {
            return ContentValues().apply {
                put(COL_ID, id)
                put(COL_TESTO, testo)
                put(COL_DATA, data)
                put(COL_ORA, ora)
                put(COL_ANTICIPO, anticipo)
                put(COL_RICORRENZA, if (ricorrenza) 1 else 0)
                put(COL_IS_MANUAL, if (isManual) 1 else 0)
                put(COL_EXPIRES_AT, expiresAt)
                put(COL_IS_APPOINTMENT, if (isAppointment) 1 else 0)
                put(COL_IS_ANNUAL, if (isAnnual) 1 else 0)
                put(COL_EVENT_TIME, eventTimeMillis)
                put(COL_ACKNOWLEDGED, if (acknowledged) 1 else 0)
                put(COL_ENABLED, if (enabled) 1 else 0)
                // Example: requestCodes [3, 9] becomes "3,9", and an empty list becomes an empty
                // string, which the NOT NULL column accepts.
                put(COL_REQUEST_CODES, requestCodes.encodeInts())
                put(COL_TRIGGER_TIMES, triggerTimes.encodeLongs())
            }
        }

        /**
         * Looks columns up by name rather than position, so this works with the full-row queries
         * regardless of column order. getColumnIndexOrThrow throws IllegalArgumentException if a
         * column is absent from the cursor.
         */
        private fun Cursor.toItem(): AgendaItem {
            return AgendaItem(
                id = getLong(getColumnIndexOrThrow(COL_ID)),
                testo = getString(getColumnIndexOrThrow(COL_TESTO)),
                data = getString(getColumnIndexOrThrow(COL_DATA)),
                ora = getString(getColumnIndexOrThrow(COL_ORA)),
                anticipo = getInt(getColumnIndexOrThrow(COL_ANTICIPO)),
                ricorrenza = getInt(getColumnIndexOrThrow(COL_RICORRENZA)) != 0,
                isManual = getInt(getColumnIndexOrThrow(COL_IS_MANUAL)) != 0,
                expiresAt = getLong(getColumnIndexOrThrow(COL_EXPIRES_AT)),
                isAppointment = getInt(getColumnIndexOrThrow(COL_IS_APPOINTMENT)) != 0,
                isAnnual = getInt(getColumnIndexOrThrow(COL_IS_ANNUAL)) != 0,
                eventTimeMillis = getLong(getColumnIndexOrThrow(COL_EVENT_TIME)),
                acknowledged = getInt(getColumnIndexOrThrow(COL_ACKNOWLEDGED)) != 0,
                enabled = getInt(getColumnIndexOrThrow(COL_ENABLED)) != 0,
                requestCodes = getString(getColumnIndexOrThrow(COL_REQUEST_CODES)).decodeInts(),
                triggerTimes = getString(getColumnIndexOrThrow(COL_TRIGGER_TIMES)).decodeLongs()
            )
        }

        // Lists are stored as comma-separated text; unparsable entries are skipped
        private fun List<Int>.encodeInts(): String = joinToString(",")
        private fun List<Long>.encodeLongs(): String = joinToString(",")
        /**
         * A blank string yields an empty list instead of splitting into one empty token. Example:
         * "5,x,7" splits into three parts, "x" fails toIntOrNull and is dropped, giving [5, 7].
         */
        private fun String.decodeInts(): MutableList<Int> {
            if (isBlank()) return mutableListOf()
            return split(",").mapNotNull { it.toIntOrNull() }.toMutableList()
        }
        /**
         * Same as decodeInts but parses with toLongOrNull, so values larger than an Int survive;
         * "1700000000000,," decodes to a single element.
         */
        private fun String.decodeLongs(): MutableList<Long> {
            if (isBlank()) return mutableListOf()
            return split(",").mapNotNull { it.toLongOrNull() }.toMutableList()
        }
    }

    /**
     * The null cursor factory selects the default cursor. The helper opens the file lazily on the
     * first readableDatabase or writableDatabase call.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // Every column is NOT NULL, so toValues must supply each one or the insert fails.
            db.execSQL(
                """
                CREATE TABLE $TABLE_ITEMS (
                    $COL_ID INTEGER PRIMARY KEY,
                    $COL_TESTO TEXT NOT NULL,
                    $COL_DATA TEXT NOT NULL,
                    $COL_ORA TEXT NOT NULL,
                    $COL_ANTICIPO INTEGER NOT NULL,
                    $COL_RICORRENZA INTEGER NOT NULL,
                    $COL_IS_MANUAL INTEGER NOT NULL,
                    $COL_EXPIRES_AT INTEGER NOT NULL,
                    $COL_IS_APPOINTMENT INTEGER NOT NULL,
                    $COL_IS_ANNUAL INTEGER NOT NULL,
                    $COL_EVENT_TIME INTEGER NOT NULL,
                    $COL_ACKNOWLEDGED INTEGER NOT NULL,
                    $COL_ENABLED INTEGER NOT NULL,
                    $COL_REQUEST_CODES TEXT NOT NULL,
                    $COL_TRIGGER_TIMES TEXT NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE $TABLE_SETTINGS (
                    $COL_SETTINGS_ID INTEGER PRIMARY KEY CHECK($COL_SETTINGS_ID = 1),
                    $COL_VIBRATION INTEGER NOT NULL,
                    $COL_SOUND INTEGER NOT NULL,
                    $COL_REPEAT INTEGER NOT NULL,
                    $COL_MANUAL_ALARM_TIME INTEGER NOT NULL,
                    $COL_MANUAL_ALARM_REQUEST INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // Seeding the row here means getSettings normally finds it; its own fallback covers a
            // missing row.
            insertDefaultSettings(db)
        }

        /**
         * The steps are cumulative and run in order. Example: a version 2 file gets both the
         * enabled and is_annual columns, while a version 3 file gets only is_annual.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 3) {
                // DEFAULT 1 is needed to satisfy NOT NULL on existing rows, and it leaves every
                // existing item enabled.
                db.execSQL("ALTER TABLE $TABLE_ITEMS ADD COLUMN $COL_ENABLED INTEGER NOT NULL DEFAULT 1")
            }
            if (oldVersion < 4) {
                // Existing rows are marked as not annual.
                db.execSQL("ALTER TABLE $TABLE_ITEMS ADD COLUMN $COL_IS_ANNUAL INTEGER NOT NULL DEFAULT 0")
            }
        }

        private fun insertDefaultSettings(db: SQLiteDatabase) {
            val values = ContentValues().apply {
                put(COL_SETTINGS_ID, 1)
                put(COL_VIBRATION, 0)
                put(COL_SOUND, 0)
                put(COL_REPEAT, 0)
                put(COL_MANUAL_ALARM_TIME, -1L)
                put(COL_MANUAL_ALARM_REQUEST, -1)
            }
            db.insert(TABLE_SETTINGS, null, values)
        }
    }

    companion object {
        /**
         * Volatile makes a newly assigned instance visible to other threads before they enter the
         * synchronized block.
         */
        @Volatile
        private var instance: AgendaDatabase? = null

        fun get(context: Context): AgendaDatabase {
            // Double-checked locking: the lock is taken only while instance is still null, and the
            // second check inside it stops two threads that raced past the first check from each
            // building a database.
            return instance ?: synchronized(this) {
                instance ?: AgendaDatabase(context).also { instance = it }
            }
        }
    }
}
