/*
 * Implements the seen-nonce store over the verify_seen_nonces table, where each row holds a
 * peerInstance, sid and nonce together with firstSeenAt and expiresAt times. Each DAO operation is
 * a suspend call that wraps its SQL in a Callable and hands it to CoroutinesRoom.execute, which
 * runs it off the caller's thread and completes the given Continuation with the result. The four
 * write operations run inside an explicit transaction, and exists is a read that is cancelled
 * along with its coroutine. Insert skips conflicting rows, exists checks for an exact triple, and
 * the three deletes prune by expiry, by peer, or empty the table.
 */
package com.cymevio.android.data.local.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cymevio.android.data.local.database.entities.VerifySeenNonceEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VerifySeenNonceDao_Impl implements VerifySeenNonceDao {
  // Database shared by the adapter and the prepared statements below; each operation opens its
  // transaction or query on it.
  private final RoomDatabase __db;

  // Binds the five entity values into the INSERT OR IGNORE statement and reuses it across calls.
  private final EntityInsertionAdapter<VerifySeenNonceEntity> __insertionAdapterOfVerifySeenNonceEntity;

  // Each SharedSQLiteStatement compiles its SQL once and hands out one reusable statement, so
  // every acquire must be matched by a release, as the finally blocks below do.
  private final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForPeer;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public VerifySeenNonceDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVerifySeenNonceEntity = new EntityInsertionAdapter<VerifySeenNonceEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `verify_seen_nonces` (`peerInstance`,`sid`,`nonce`,`firstSeenAt`,`expiresAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final VerifySeenNonceEntity entity) {
        // Positions 1 to 5 must follow the column order in the INSERT above. Reordering either
        // side stores values in the wrong columns without any error.
        statement.bindString(1, entity.getPeerInstance());
        statement.bindString(2, entity.getSid());
        statement.bindString(3, entity.getNonce());
        statement.bindLong(4, entity.getFirstSeenAt());
        statement.bindLong(5, entity.getExpiresAt());
      }
    };
    this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison uses <, so a row is kept at the exact instant given. For example,
        // expiresAt 1000 is kept when nowMillis is 1000 and deleted when it is 1001. The bound
        // value must use the same time unit as expiresAt.
        final String _query = "DELETE FROM verify_seen_nonces WHERE expiresAt < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForPeer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches every row for one peer, whatever its sid or nonce.
        final String _query = "DELETE FROM verify_seen_nonces WHERE peerInstance = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM verify_seen_nonces";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final VerifySeenNonceEntity entry,
      final Continuation<? super Long> $completion) {
    // Passing true makes Room run the Callable on its transaction executor. The body still opens
    // its own transaction around the write.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // If the row conflicts with a key or unique constraint of the table, OR IGNORE skips it
          // and the returned id is -1, so the first stored row for a key stays unchanged.
          final Long _result = __insertionAdapterOfVerifySeenNonceEntity.insertAndReturnId(entry);
          // Marking success before endTransaction commits the insert. If insertAndReturnId throws,
          // this line is skipped and endTransaction rolls back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteExpired(final long nowMillis, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The outer try releases the acquired statement even when the transaction fails, so the
        // next caller can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpired.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, nowMillis);
        try {
          __db.beginTransaction();
          try {
            // Number of rows removed. It is 0 when no row has an expiresAt below nowMillis.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteExpired.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteForPeer(final String peerInstance,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForPeer.acquire();
        int _argIndex = 1;
        // The value is bound before the transaction opens and the statement is released
        // afterwards, so a failed delete still frees it.
        _stmt.bindString(_argIndex, peerInstance);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteForPeer.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
          __db.beginTransaction();
          try {
            // The deleted row count is dropped; clear reports only completion as Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object exists(final String peerInstance, final String sid, final String nonce,
      final Continuation<? super Boolean> $completion) {
    // EXISTS always yields one row holding 1 or 0, so a match needs all three values to be equal.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM verify_seen_nonces WHERE peerInstance = ? AND sid = ? AND nonce = ?)";
    // Takes a pooled query with room for three arguments. It is returned to the pool in the
    // finally block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, peerInstance);
    _argIndex = 2;
    _statement.bindString(_argIndex, sid);
    _argIndex = 3;
    _statement.bindString(_argIndex, nonce);
    // Lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // False means this read runs without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // If the cursor has no row, the result falls back to false rather than failing.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            // For example, a stored triple gives 1, so the result is true; no match gives 0 and
            // false.
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Room needs no type converters here because every column is a string or a long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
