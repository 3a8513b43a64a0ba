/*
 * Keeps event log entries in eventLog_table through Room. insert upserts one EventLogTB keyed by
 * itemID, deleteAll clears the table, and getEventLogDataList reads every row sorted by itemID.
 * All seven columns, scale included, are bound and read as strings. Writes commit only when
 * setTransactionSuccessful is reached, and the read closes its cursor and releases its pooled
 * query in finally.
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

import com.renbevik.tddrivetool.database.entity.EventLogTB;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for eventLog_table. Each write runs in its own transaction, and each read closes its
 * cursor and gives its pooled query back.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EventLogDao_Impl implements EventLogDao {
  private final RoomDatabase __db;

  // Reused by every insert. It binds the seven string fields of one entity to the upsert.
  private final EntityInsertionAdapter<EventLogTB> __insertionAdapterOfEventLogTB;

  // Backs deleteAll. Acquire and release must pair for the compiled DELETE to be reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Sets up the holders only. Their SQL is compiled on first acquire.
  public EventLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventLogTB = new EntityInsertionAdapter<EventLogTB>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE follows the REPLACE strategy of EventLogDao.insert: a row with the same key
        // of eventLog_table (itemID) is deleted and the new one written in its place. The
        // backticks keep `range` from being read as a keyword.
        return "INSERT OR REPLACE INTO `eventLog_table` (`itemID`,`name`,`range`,`address`,`assoParam`,`scale`,`unit`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLogTB value) {
        // Placeholder positions are 1-based and follow the column list in the INSERT. Here scale
        // is text, as in the table.
        if (value.getItemID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getItemID());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getRange() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRange());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAddress());
        }
        if (value.getAssoParam() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAssoParam());
        }
        // scale is a String here and is bound as text, or as NULL when it is absent.
        if (value.getScale() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getScale());
        }
        if (value.getUnit() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUnit());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM eventLog_table";
        return _query;
      }
    };
  }

  // Upserts the given entity. A throw inside the adapter skips setTransactionSuccessful, so
  // endTransaction undoes the write.
  @Override
  public void insert(final EventLogTB error) {
    // Room rejects a blocking call made while a suspending transaction is active on this thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventLogTB.insert(error);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Clears eventLog_table in one transaction. With no rows nothing changes.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and handed back in finally, so it
    // returns for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The number of deleted rows is dropped.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Reads every row on the calling thread, in ascending itemID order.
  @Override
  public List<EventLogTB> getEventLogDataList() {
    final String _sql = "SELECT * FROM eventLog_table ORDER BY itemID ASC";
    // Pooled query with zero arguments. It must be released after use, which the finally block
    // does on every path.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No in-memory copy of the cursor and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name because SELECT * follows table order. A missing column
      // throws rather than reading the wrong value.
      final int _cursorIndexOfItemID = CursorUtil.getColumnIndexOrThrow(_cursor, "itemID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      // The column lookup by name needs no quoting for range; only SQL text does.
      final int _cursorIndexOfRange = CursorUtil.getColumnIndexOrThrow(_cursor, "range");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfAssoParam = CursorUtil.getColumnIndexOrThrow(_cursor, "assoParam");
      final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      // An empty table yields an empty list, never null.
      final List<EventLogTB> _result = new ArrayList<EventLogTB>(_cursor.getCount());
      // Each row is visited once. With zero rows the loop is skipped.
      while(_cursor.moveToNext()) {
        final EventLogTB _item;
        final String _tmpItemID;
        _tmpItemID = _cursor.getString(_cursorIndexOfItemID);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpRange;
        _tmpRange = _cursor.getString(_cursorIndexOfRange);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final String _tmpAssoParam;
        _tmpAssoParam = _cursor.getString(_cursorIndexOfAssoParam);
        final String _tmpScale;
        // scale is read back as a string, matching how insert bound it.
        _tmpScale = _cursor.getString(_cursorIndexOfScale);
        final String _tmpUnit;
        _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
        // Argument order must follow EventLogTB's constructor.
        _item = new EventLogTB(_tmpItemID,_tmpName,_tmpRange,_tmpAddress,_tmpAssoParam,_tmpScale,_tmpUnit);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on return and on any throw, such as a missing column.
      _cursor.close();
      _statement.release();
    }
  }
}
