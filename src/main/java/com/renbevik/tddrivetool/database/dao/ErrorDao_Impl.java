/*
 * Keeps error descriptions in error_table and looks them up by their numeric code. insert upserts
 * one ErrorTB keyed by errorId, deleteAll empties the table, getErrorDataList returns all rows
 * ordered by errorCodeNum, and getError returns the first row whose errorCodeNum equals the given
 * number, or null. The two writes share one pattern: they check that no suspending transaction is
 * active, then commit only if setTransactionSuccessful is reached. Both reads acquire a pooled
 * query, map columns by name into ErrorTB objects, and close the cursor and release the query in
 * finally.
 */
package com.renbevik.tddrivetool.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renbevik.tddrivetool.database.entity.ErrorTB;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for error_table. Writes each run in their own transaction, and reads always close the
 * cursor and release the pooled query.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ErrorDao_Impl implements ErrorDao {
  // The database that all statements compile against and whose transactions insert and deleteAll
  // open.
  private final RoomDatabase __db;

  // Made once and reused by insert. On each call it binds the seven fields of one ErrorTB to the
  // upsert.
  private final EntityInsertionAdapter<ErrorTB> __insertionAdapterOfErrorTB;

  // Backs deleteAll. Each acquire needs a matching release for the compiled DELETE to be reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only creates the holders. Their SQL is compiled when first acquired.
  public ErrorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfErrorTB = new EntityInsertionAdapter<ErrorTB>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE follows the REPLACE strategy of ErrorDao.insert: a row with the same errorId
        // is deleted and the new one written in its place.
        return "INSERT OR REPLACE INTO `error_table` (`errorId`,`errorCode`,`errorCodeNum`,`errorName`,`errorContent`,`errorDetailName`,`errorSolution`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ErrorTB value) {
        // Positions are 1-based and must match the order of the column list in the INSERT above.
        if (value.getErrorId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getErrorId());
        }
        if (value.getErrorCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getErrorCode());
        }
        // The int code number is widened to a long. It is read back with getInt, so any value
        // written here round-trips unchanged.
        stmt.bindLong(3, value.getErrorCodeNum());
        if (value.getErrorName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getErrorName());
        }
        if (value.getErrorContent() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getErrorContent());
        }
        if (value.getErrorDetailName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getErrorDetailName());
        }
        if (value.getErrorSolution() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getErrorSolution());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM error_table";
        return _query;
      }
    };
  }

  // Upserts one ErrorTB. If binding or the insert throws, setTransactionSuccessful is skipped and
  // endTransaction rolls the write back.
  @Override
  public void insert(final ErrorTB error) {
    // Room rejects this blocking call if a suspending transaction is active on the current thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfErrorTB.insert(error);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every error row in one transaction. An empty table is left as it is.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired outside the transaction and released in finally, after
    // endTransaction, so it returns for reuse even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is not returned to the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns all rows ordered by errorCodeNum, reading them on the calling thread.
  @Override
  public List<ErrorTB> getErrorDataList() {
    final String _sql = "SELECT * FROM error_table ORDER BY errorCodeNum ASC";
    // Zero argument slots, since the query has no placeholders. The pooled object is released in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false requests no in-memory copy of the cursor, and null gives no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved by column name, so a renamed or missing column throws here instead of
      // silently misreading data.
      final int _cursorIndexOfErrorId = CursorUtil.getColumnIndexOrThrow(_cursor, "errorId");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
      final int _cursorIndexOfErrorCodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCodeNum");
      final int _cursorIndexOfErrorName = CursorUtil.getColumnIndexOrThrow(_cursor, "errorName");
      final int _cursorIndexOfErrorContent = CursorUtil.getColumnIndexOrThrow(_cursor, "errorContent");
      final int _cursorIndexOfErrorDetailName = CursorUtil.getColumnIndexOrThrow(_cursor, "errorDetailName");
      final int _cursorIndexOfErrorSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "errorSolution");
      // With no rows the result is an empty list, not null.
      final List<ErrorTB> _result = new ArrayList<ErrorTB>(_cursor.getCount());
      // Visits each row once. Zero rows leave the list empty.
      while(_cursor.moveToNext()) {
        final ErrorTB _item;
        final String _tmpErrorId;
        _tmpErrorId = _cursor.getString(_cursorIndexOfErrorId);
        final String _tmpErrorCode;
        _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
        final int _tmpErrorCodeNum;
        // errorCodeNum is the one int column. It is read with getInt, matching the bindLong in
        // insert.
        _tmpErrorCodeNum = _cursor.getInt(_cursorIndexOfErrorCodeNum);
        final String _tmpErrorName;
        _tmpErrorName = _cursor.getString(_cursorIndexOfErrorName);
        final String _tmpErrorContent;
        _tmpErrorContent = _cursor.getString(_cursorIndexOfErrorContent);
        final String _tmpErrorDetailName;
        _tmpErrorDetailName = _cursor.getString(_cursorIndexOfErrorDetailName);
        final String _tmpErrorSolution;
        _tmpErrorSolution = _cursor.getString(_cursorIndexOfErrorSolution);
        // Arguments follow ErrorTB's constructor order, which is the same as the column order in
        // the INSERT.
        _item = new ErrorTB(_tmpErrorId,_tmpErrorCode,_tmpErrorCodeNum,_tmpErrorName,_tmpErrorContent,_tmpErrorDetailName,_tmpErrorSolution);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on return and on any throw, such as a missing column.
      _cursor.close();
      _statement.release();
    }
  }

  // For example, getError(12) binds 12 to the placeholder and returns the ErrorTB built from the
  // first row with errorCodeNum 12, or null if there is none. It blocks the calling thread.
  @Override
  public ErrorTB getError(final int errorAddress) {
    // errorCodeNum is not unique, and the query has no ORDER BY. If several rows share the number,
    // which one is returned is unspecified.
    final String _sql = "SELECT * FROM error_table WHERE errorCodeNum = ?";
    // One argument slot for the single placeholder. The slot count and the bound indices must
    // agree.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Index 1 is the single placeholder in the query, and the int is bound as a long.
    _statement.bindLong(_argIndex, errorAddress);
    __db.assertNotSuspendingTransaction();
    // Same cursor options as the list query: no copy and no cancellation.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are resolved before the row check, so a result without these columns throws
      // even when no row matches.
      final int _cursorIndexOfErrorId = CursorUtil.getColumnIndexOrThrow(_cursor, "errorId");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
      final int _cursorIndexOfErrorCodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCodeNum");
      final int _cursorIndexOfErrorName = CursorUtil.getColumnIndexOrThrow(_cursor, "errorName");
      final int _cursorIndexOfErrorContent = CursorUtil.getColumnIndexOrThrow(_cursor, "errorContent");
      final int _cursorIndexOfErrorDetailName = CursorUtil.getColumnIndexOrThrow(_cursor, "errorDetailName");
      final int _cursorIndexOfErrorSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "errorSolution");
      final ErrorTB _result;
      // Only the first matching row is read. When nothing matches the method returns null, so
      // callers must check for it.
      if(_cursor.moveToFirst()) {
        final String _tmpErrorId;
        // getString keeps a NULL column as a null field in the entity.
        _tmpErrorId = _cursor.getString(_cursorIndexOfErrorId);
        final String _tmpErrorCode;
        _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
        final int _tmpErrorCodeNum;
        _tmpErrorCodeNum = _cursor.getInt(_cursorIndexOfErrorCodeNum);
        final String _tmpErrorName;
        _tmpErrorName = _cursor.getString(_cursorIndexOfErrorName);
        final String _tmpErrorContent;
        _tmpErrorContent = _cursor.getString(_cursorIndexOfErrorContent);
        final String _tmpErrorDetailName;
        _tmpErrorDetailName = _cursor.getString(_cursorIndexOfErrorDetailName);
        final String _tmpErrorSolution;
        _tmpErrorSolution = _cursor.getString(_cursorIndexOfErrorSolution);
        // Built in the same constructor order as in getErrorDataList.
        _result = new ErrorTB(_tmpErrorId,_tmpErrorCode,_tmpErrorCodeNum,_tmpErrorName,_tmpErrorContent,_tmpErrorDetailName,_tmpErrorSolution);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and releases the query whether a row was found, none was, or a read
      // threw.
      _cursor.close();
      _statement.release();
    }
  }
}
