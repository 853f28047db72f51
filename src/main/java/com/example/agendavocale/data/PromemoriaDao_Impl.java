/*
 * Reads and writes the promemoria table for a Room database. insert writes one row through a
 * prepared insertion adapter inside a transaction, and getAll reads every row, newest dataOra
 * first, into Promemoria objects. Both run blocking on the caller's thread.
 */
package com.example.agendavocale.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PromemoriaDao_Impl implements PromemoriaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Promemoria> __insertionAdapterOfPromemoria;

  public PromemoriaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPromemoria = new EntityInsertionAdapter<Promemoria>(__db) {
      // OR ABORT makes an insert whose non-zero id already exists fail instead of replacing the
      // row.
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a new id.
        return "INSERT OR ABORT INTO `promemoria` (`id`,`testo`,`dataOra`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final Promemoria entity) {
        // Values are bound in the same order as the column list: id, testo, dataOra.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTesto());
        statement.bindLong(3, entity.getDataOra());
      }
    };
  }

  @Override
  public void insert(final Promemoria promemoria) {
    // Blocking write on the caller's thread, rolled back if the insert throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPromemoria.insert(promemoria);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Promemoria> getAll() {
    // Rows come back in descending dataOra, so the latest is first; an empty table gives an empty
    // list.
    final String _sql = "SELECT * FROM promemoria ORDER BY dataOra DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query is run directly on the database, without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTesto = CursorUtil.getColumnIndexOrThrow(_cursor, "testo");
      final int _cursorIndexOfDataOra = CursorUtil.getColumnIndexOrThrow(_cursor, "dataOra");
      // The list is sized from the cursor count before the rows are read.
      final List<Promemoria> _result = new ArrayList<Promemoria>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // id is read as an int and dataOra as a long.
        _result.add(new Promemoria(_cursor.getInt(_cursorIndexOfId),
            _cursor.getString(_cursorIndexOfTesto), _cursor.getLong(_cursorIndexOfDataOra)));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  // This DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
