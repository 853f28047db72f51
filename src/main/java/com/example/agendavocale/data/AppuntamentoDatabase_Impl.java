/*
 * Opens the appointments database as a Room database at schema version 1 with a single table,
 * appuntamenti. createOpenHelper gives the SQLite helper a callback that creates, drops, validates
 * and opens that table and runs the registered callbacks at each step. The invalidation tracker
 * watches the same table, and appuntamentoDao hands out one DAO built on first use. clearAllTables
 * deletes every row and then compacts the file.
 */
package com.example.agendavocale.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppuntamentoDatabase_Impl extends AppuntamentoDatabase {
  // volatile lets the unlocked first read in appuntamentoDao see a DAO fully built by another
  // thread.
  private volatile AppuntamentoDao _appuntamentoDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 passed to the delegate is the schema version that the helper checks.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only descrizione and testoOriginale are NOT NULL; ids come from AUTOINCREMENT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `appuntamenti` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `giorno` TEXT, `ora` INTEGER, `minuti` INTEGER, `anticipo` INTEGER, `descrizione` TEXT NOT NULL, `testoOriginale` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the same identity string that is passed to the helper below, so a later open can
        // compare the two.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fe9063d13a5273869d1fee03d41a01fe')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // After the table is dropped, each registered callback is told of the destructive
        // migration.
        db.execSQL("DROP TABLE IF EXISTS `appuntamenti`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set up before the callbacks run, so they see
        // an open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Runs before any migration step.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsAppuntamento = new HashMap<String, TableInfo.Column>(7);
        // Each column gives name, type, NOT NULL flag and primary-key position; only id has
        // position 1.
        _columnsAppuntamento.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppuntamento.put("giorno", new TableInfo.Column("giorno", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppuntamento.put("ora", new TableInfo.Column("ora", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppuntamento.put("minuti", new TableInfo.Column("minuti", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppuntamento.put("anticipo", new TableInfo.Column("anticipo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppuntamento.put("descrizione", new TableInfo.Column("descrizione", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppuntamento.put("testoOriginale", new TableInfo.Column("testoOriginale", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppuntamento = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppuntamento = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppuntamento = new TableInfo("appuntamenti", _columnsAppuntamento, _foreignKeysAppuntamento, _indicesAppuntamento);
        // The table as found on disk is read and compared with the expected one.
        final TableInfo _existingAppuntamento = TableInfo.read(db, "appuntamenti");
        if (!_infoAppuntamento.equals(_existingAppuntamento)) {
          // A mismatch fails validation with a message that shows both the expected and the found
          // table.
          return new RoomOpenHelper.ValidationResult(false, "appuntamenti(com.example.agendavocale.data.Appuntamento).\n"
                  + " Expected:\n" + _infoAppuntamento + "\n"
                  + " Found:\n" + _existingAppuntamento);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fe9063d13a5273869d1fee03d41a01fe", "062a599acccef4b2fc4ea7d09d399fc7");
    // The helper opens the file named in the configuration with the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables and no views, so only appuntamenti is tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "appuntamenti");
  }

  @Override
  public void clearAllTables() {
    // Clearing is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // All rows are deleted in one transaction.
      _db.execSQL("DELETE FROM `appuntamenti`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs, and VACUUM runs only outside any
      // open transaction, where SQLite allows it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO's converter list is registered under its class.
    _typeConvertersMap.put(AppuntamentoDao.class, AppuntamentoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs and no auto-migrations are declared.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AppuntamentoDao appuntamentoDao() {
    // The lock is taken only when the DAO is missing, and the second check inside keeps two
    // threads from each building one.
    if (_appuntamentoDao != null) {
      return _appuntamentoDao;
    } else {
      synchronized(this) {
        if(_appuntamentoDao == null) {
          _appuntamentoDao = new AppuntamentoDao_Impl(this);
        }
        return _appuntamentoDao;
      }
    }
  }
}
