/*
 * Writes and looks up rows of warning_table through a Room database. The constructor prepares one
 * insert adapter and one shared DELETE statement that all later calls reuse. insert and deleteAll
 * each wrap their statement in a transaction that commits only on success. getWarningDataList
 * returns every row sorted by warningCodeNum. getWarning binds a single code number and returns
 * the first matching row, or null when none match. Both readers resolve column indexes by name and
 * build a WarningTB from six values per row.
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

import com.renbevik.tddrivetool.database.entity.WarningTB;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WarningDao_Impl implements WarningDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WarningTB> __insertionAdapterOfWarningTB;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WarningDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWarningTB = new EntityInsertionAdapter<WarningTB>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE removes an existing row that conflicts on a constraint of warning_table, such
        // as a duplicate key, and writes the new row in its place.
        return "INSERT OR REPLACE INTO `warning_table` (`warningId`,`warningCode`,`warningCodeNum`,`warningName`,`warningDetailName`,`warningSolution`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WarningTB value) {
        // The six placeholders follow the column order in createQuery. Each nullable string
        // becomes SQL NULL through bindNull instead of being passed to bindString.
        if (value.getWarningId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getWarningId());
        }
        if (value.getWarningCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWarningCode());
        }
        // warningCodeNum is a primitive int, so it needs no null check. It is widened to long here
        // and read back with getInt.
        stmt.bindLong(3, value.getWarningCodeNum());
        if (value.getWarningName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getWarningName());
        }
        if (value.getWarningDetailName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getWarningDetailName());
        }
        if (value.getWarningSolution() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getWarningSolution());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM warning_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final WarningTB warningTB) {
    // Room throws here if the caller sits inside a suspending transaction, where blocking access
    // is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWarningTB.insert(warningTB);
      __db.setTransactionSuccessful();
    } finally {
      // When the insert throws, setTransactionSuccessful never runs and ending the transaction
      // discards the write.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The compiled DELETE is borrowed before the transaction. It is handed back in the finally
    // block only after endTransaction, so it is returned even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<WarningTB> getWarningDataList() {
    // Rows are sorted ascending by code number. Rows that share a number have no fixed order among
    // themselves.
    final String _sql = "SELECT * from warning_table ORDER BY warningCodeNum ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A column missing from the result throws here, before the list is built.
      final int _cursorIndexOfWarningId = CursorUtil.getColumnIndexOrThrow(_cursor, "warningId");
      final int _cursorIndexOfWarningCode = CursorUtil.getColumnIndexOrThrow(_cursor, "warningCode");
      final int _cursorIndexOfWarningCodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "warningCodeNum");
      final int _cursorIndexOfWarningName = CursorUtil.getColumnIndexOrThrow(_cursor, "warningName");
      final int _cursorIndexOfWarningDetailName = CursorUtil.getColumnIndexOrThrow(_cursor, "warningDetailName");
      final int _cursorIndexOfWarningSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "warningSolution");
      // Pre-sizing uses the cursor's row count. An empty table yields an empty list rather than
      // null.
      final List<WarningTB> _result = new ArrayList<WarningTB>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WarningTB _item;
        final String _tmpWarningId;
        _tmpWarningId = _cursor.getString(_cursorIndexOfWarningId);
        final String _tmpWarningCode;
        _tmpWarningCode = _cursor.getString(_cursorIndexOfWarningCode);
        final int _tmpWarningCodeNum;
        _tmpWarningCodeNum = _cursor.getInt(_cursorIndexOfWarningCodeNum);
        final String _tmpWarningName;
        _tmpWarningName = _cursor.getString(_cursorIndexOfWarningName);
        final String _tmpWarningDetailName;
        _tmpWarningDetailName = _cursor.getString(_cursorIndexOfWarningDetailName);
        final String _tmpWarningSolution;
        _tmpWarningSolution = _cursor.getString(_cursorIndexOfWarningSolution);
        _item = new WarningTB(_tmpWarningId,_tmpWarningCode,_tmpWarningCodeNum,_tmpWarningName,_tmpWarningDetailName,_tmpWarningSolution);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public WarningTB getWarning(final int warning_code_num) {
    final String _sql = "SELECT * from warning_table WHERE warningCodeNum = ?";
    // The 1 reserves one argument slot, matching the single placeholder in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // SQLite placeholders are numbered from 1, so the code number goes into slot 1.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, warning_code_num);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWarningId = CursorUtil.getColumnIndexOrThrow(_cursor, "warningId");
      final int _cursorIndexOfWarningCode = CursorUtil.getColumnIndexOrThrow(_cursor, "warningCode");
      final int _cursorIndexOfWarningCodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "warningCodeNum");
      final int _cursorIndexOfWarningName = CursorUtil.getColumnIndexOrThrow(_cursor, "warningName");
      final int _cursorIndexOfWarningDetailName = CursorUtil.getColumnIndexOrThrow(_cursor, "warningDetailName");
      final int _cursorIndexOfWarningSolution = CursorUtil.getColumnIndexOrThrow(_cursor, "warningSolution");
      final WarningTB _result;
      // Only the first row is read. If two rows both have warningCodeNum 5, getWarning(5) returns
      // one of them, and the query does not fix which.
      if(_cursor.moveToFirst()) {
        final String _tmpWarningId;
        _tmpWarningId = _cursor.getString(_cursorIndexOfWarningId);
        final String _tmpWarningCode;
        _tmpWarningCode = _cursor.getString(_cursorIndexOfWarningCode);
        final int _tmpWarningCodeNum;
        _tmpWarningCodeNum = _cursor.getInt(_cursorIndexOfWarningCodeNum);
        final String _tmpWarningName;
        _tmpWarningName = _cursor.getString(_cursorIndexOfWarningName);
        final String _tmpWarningDetailName;
        _tmpWarningDetailName = _cursor.getString(_cursorIndexOfWarningDetailName);
        final String _tmpWarningSolution;
        _tmpWarningSolution = _cursor.getString(_cursorIndexOfWarningSolution);
        _result = new WarningTB(_tmpWarningId,_tmpWarningCode,_tmpWarningCodeNum,_tmpWarningName,_tmpWarningDetailName,_tmpWarningSolution);
      } else {
        // No matching row gives null, so callers must handle a missing warning.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData path in the trend DAO, this statement is used once and can be released
      // as soon as the cursor closes.
      _statement.release();
    }
  }
}
