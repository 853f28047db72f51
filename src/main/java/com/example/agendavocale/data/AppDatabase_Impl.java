/*
 * Implements the Room database for one promemoria table holding an autoincrement id, a non-null
 * testo and a non-null dataOra integer. createOpenHelper gives the SQLite helper a delegate for
 * schema version 1 that creates, drops and checks that table, and forwards create, open and
 * destructive-migration events to any registered callbacks. createInvalidationTracker lets
 * observers learn when promemoria changes. promemoriaDao builds one DAO on first use and returns
 * that same instance to every later caller.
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
public final class AppDatabase_Impl extends AppDatabase {
  private volatile PromemoriaDao _promemoriaDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 is the schema version; the two hash strings passed at the end are compared with the
    // one stored in room_master_table when an existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `promemoria` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `testo` TEXT NOT NULL, `dataOra` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores this schema's identity hash in one fixed row so that a later open can detect a
        // changed schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '69658c19495cc01240b3a80ae479e09d')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when the database is rebuilt instead of migrated, so every promemoria row is lost;
        // callbacks are told only after the drop.
        db.execSQL("DROP TABLE IF EXISTS `promemoria`");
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
        // The handle is kept before the tracker is initialised on it, so callbacks see a database
        // whose invalidation tracking is already set up.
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
        // Removes full-text-search sync triggers before any migration step runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected shape: three non-null columns, with id as primary key position 1 and no foreign
        // keys or indices. It must match the CREATE TABLE above, or validation reports a mismatch
        // on every open.
        final HashMap<String, TableInfo.Column> _columnsPromemoria = new HashMap<String, TableInfo.Column>(3);
        _columnsPromemoria.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromemoria.put("testo", new TableInfo.Column("testo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPromemoria.put("dataOra", new TableInfo.Column("dataOra", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPromemoria = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPromemoria = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPromemoria = new TableInfo("promemoria", _columnsPromemoria, _foreignKeysPromemoria, _indicesPromemoria);
        final TableInfo _existingPromemoria = TableInfo.read(db, "promemoria");
        // Any difference in names, types, nullability or key position fails the open, and the
        // message shows both the expected and the found table.
        if (!_infoPromemoria.equals(_existingPromemoria)) {
          return new RoomOpenHelper.ValidationResult(false, "promemoria(com.example.agendavocale.data.Promemoria).\n"
                  + " Expected:\n" + _infoPromemoria + "\n"
                  + " Found:\n" + _existingPromemoria);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "69658c19495cc01240b3a80ae479e09d", "e5d3080960cfda5dd66d80cfc0018faf");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so promemoria is the only table whose writes
    // invalidate observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "promemoria");
  }

  @Override
  public void clearAllTables() {
    // The delete, checkpoint and VACUUM below block on disk I/O, so the main thread is refused.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `promemoria`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the log is checkpointed even if the delete failed. VACUUM is skipped
      // while an outer transaction is still open, because SQLite rejects it inside one.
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
    _typeConvertersMap.put(PromemoriaDao.class, PromemoriaDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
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
  public PromemoriaDao promemoriaDao() {
    // Double-checked locking: the volatile read avoids the lock once the field is set, and the
    // second check inside synchronized stops two threads from each building a DAO.
    if (_promemoriaDao != null) {
      return _promemoriaDao;
    } else {
      synchronized(this) {
        if(_promemoriaDao == null) {
          _promemoriaDao = new PromemoriaDao_Impl(this);
        }
        return _promemoriaDao;
      }
    }
  }
}
