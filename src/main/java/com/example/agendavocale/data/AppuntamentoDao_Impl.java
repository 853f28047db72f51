/*
 * Reads and writes rows of the appuntamenti table: an id, a giorno string, nullable ora, minuti
 * and anticipo integers, and descrizione and testoOriginale strings. inserisci and elimina run
 * through CoroutinesRoom.execute inside a transaction, so callers suspend until the write commits.
 * leggiTutti returns a Flow that reruns its query whenever Room reports a change to the table. The
 * constructor builds both statement adapters once, and every call reuses them against the shared
 * RoomDatabase.
 */
package com.example.agendavocale.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppuntamentoDao_Impl implements AppuntamentoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Appuntamento> __insertionAdapterOfAppuntamento;

  private final EntityDeletionOrUpdateAdapter<Appuntamento> __deletionAdapterOfAppuntamento;

  public AppuntamentoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppuntamento = new EntityInsertionAdapter<Appuntamento>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) binds an id of 0 as NULL, so an entity with the default 0 id does not
        // collide with a stored row. Any other id is inserted as given, and OR ABORT makes a
        // duplicate key fail the statement.
        return "INSERT OR ABORT INTO `appuntamenti` (`id`,`giorno`,`ora`,`minuti`,`anticipo`,`descrizione`,`testoOriginale`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final Appuntamento entity) {
        // Parameter indexes follow the INSERT column list, from 1 for id to 7 for testoOriginale.
        // Each nullable field binds NULL explicitly because bindString and bindLong take no null.
        statement.bindLong(1, entity.getId());
        if (entity.getGiorno() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getGiorno());
        }
        if (entity.getOra() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getOra());
        }
        if (entity.getMinuti() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getMinuti());
        }
        if (entity.getAnticipo() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getAnticipo());
        }
        if (entity.getDescrizione() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDescrizione());
        }
        if (entity.getTestoOriginale() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTestoOriginale());
        }
      }
    };
    this.__deletionAdapterOfAppuntamento = new EntityDeletionOrUpdateAdapter<Appuntamento>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Deletes by id alone, so no other field of the entity matters; an id that is not in the
        // table deletes nothing and raises no error.
        return "DELETE FROM `appuntamenti` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final Appuntamento entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  @Override
  public Object inserisci(final Appuntamento appuntamento,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // Without setTransactionSuccessful, the endTransaction in finally rolls the insert back,
        // which is what happens when the insert throws.
        __db.beginTransaction();
        try {
          // The returned value is the row id of the new row, which is the newly assigned key when
          // the entity's id was 0.
          final Long _result = __insertionAdapterOfAppuntamento.insertAndReturnId(appuntamento);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object elimina(final Appuntamento appuntamento,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the id and runs the delete; its affected-row count is dropped, so a
          // missing row goes unreported.
          __deletionAdapterOfAppuntamento.handle(appuntamento);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<Appuntamento>> leggiTutti() {
    // Highest id first, so while keys keep increasing the most recently inserted appointment comes
    // first.
    final String _sql = "SELECT * FROM appuntamenti ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false runs the query outside a transaction. The table array tells Room which writes re-emit
    // the Flow, so inserts and deletes through this DAO push a new list to collectors.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"appuntamenti"}, new Callable<List<Appuntamento>>() {
      @Override
      @Nullable
      public List<Appuntamento> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGiorno = CursorUtil.getColumnIndexOrThrow(_cursor, "giorno");
          final int _cursorIndexOfOra = CursorUtil.getColumnIndexOrThrow(_cursor, "ora");
          final int _cursorIndexOfMinuti = CursorUtil.getColumnIndexOrThrow(_cursor, "minuti");
          final int _cursorIndexOfAnticipo = CursorUtil.getColumnIndexOrThrow(_cursor, "anticipo");
          final int _cursorIndexOfDescrizione = CursorUtil.getColumnIndexOrThrow(_cursor, "descrizione");
          final int _cursorIndexOfTestoOriginale = CursorUtil.getColumnIndexOrThrow(_cursor, "testoOriginale");
          // Column lookups throw if a column is absent. With zero rows the result is an empty
          // list, not null.
          final List<Appuntamento> _result = new ArrayList<Appuntamento>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Appuntamento _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpGiorno;
            // isNull is checked first because getInt on NULL yields 0, which would turn an unset
            // ora, minuti or anticipo into a real 0.
            if (_cursor.isNull(_cursorIndexOfGiorno)) {
              _tmpGiorno = null;
            } else {
              _tmpGiorno = _cursor.getString(_cursorIndexOfGiorno);
            }
            final Integer _tmpOra;
            if (_cursor.isNull(_cursorIndexOfOra)) {
              _tmpOra = null;
            } else {
              _tmpOra = _cursor.getInt(_cursorIndexOfOra);
            }
            final Integer _tmpMinuti;
            if (_cursor.isNull(_cursorIndexOfMinuti)) {
              _tmpMinuti = null;
            } else {
              _tmpMinuti = _cursor.getInt(_cursorIndexOfMinuti);
            }
            final Integer _tmpAnticipo;
            if (_cursor.isNull(_cursorIndexOfAnticipo)) {
              _tmpAnticipo = null;
            } else {
              _tmpAnticipo = _cursor.getInt(_cursorIndexOfAnticipo);
            }
            final String _tmpDescrizione;
            if (_cursor.isNull(_cursorIndexOfDescrizione)) {
              _tmpDescrizione = null;
            } else {
              _tmpDescrizione = _cursor.getString(_cursorIndexOfDescrizione);
            }
            final String _tmpTestoOriginale;
            if (_cursor.isNull(_cursorIndexOfTestoOriginale)) {
              _tmpTestoOriginale = null;
            } else {
              _tmpTestoOriginale = _cursor.getString(_cursorIndexOfTestoOriginale);
            }
            _item = new Appuntamento(_tmpId,_tmpGiorno,_tmpOra,_tmpMinuti,_tmpAnticipo,_tmpDescrizione,_tmpTestoOriginale);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is freed even when a column lookup or a read throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this callable is finalized, because the Flow
        // can rerun the same query after every table change.
        _statement.release();
      }
    });
  }

  // No type converters are needed here; each field is bound and read with plain string or integer
  // calls.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
