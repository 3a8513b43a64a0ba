/*
 * Writes and reads rows of trend_table through a Room database. The constructor builds one insert
 * adapter and one shared DELETE statement, which every later call reuses. insert and deleteAll
 * each run inside a transaction that commits only when setTransactionSuccessful is reached. Both
 * readers run the same SELECT ordered by itemID: getTrendParamList queries once on the calling
 * thread, while getTrendDataList returns LiveData that reruns the query whenever trend_table is
 * invalidated. Each reader turns every cursor row into a TrendTB through column indexes looked up
 * by name.
 */
package com.renbevik.tddrivetool.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renbevik.tddrivetool.database.entity.TrendTB;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TrendDao_Impl implements TrendDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TrendTB> __insertionAdapterOfTrendTB;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TrendDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrendTB = new EntityInsertionAdapter<TrendTB>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE removes an existing row that conflicts on a constraint of trend_table, such as
        // a duplicate key, and writes the new row in its place.
        return "INSERT OR REPLACE INTO `trend_table` (`itemID`,`name`,`address`,`scale`,`unit`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrendTB value) {
        // Placeholders 1 to 5 follow the column order in createQuery. A null string is bound as
        // SQL NULL through bindNull instead of being passed to bindString.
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
        if (value.getAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAddress());
        }
        // Scale is a primitive, so it has no null branch and is widened to long; for example, a
        // scale of -3 is stored as -3.
        stmt.bindLong(4, value.getScale());
        if (value.getUnit() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUnit());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM trend_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TrendTB trendTB) {
    // Room rejects this blocking call when the thread is inside a suspending transaction, before
    // any work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrendTB.insert(trendTB);
      __db.setTransactionSuccessful();
    } finally {
      // If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
      // write back.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared pool before the transaction starts. It is returned in
    // the finally block, so the next deleteAll can reuse the compiled statement even after a
    // failure.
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
  public List<TrendTB> getTrendParamList() {
    final String _sql = "SELECT * from trend_table ORDER BY itemID ASC";
    // The query takes zero arguments because the SQL has no placeholders. It is released in the
    // finally block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is read directly instead of being copied first, and null means no
    // cancellation signal is used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A missing column throws here, before any row is read. A schema mismatch therefore fails as
      // an error rather than producing half-filled objects.
      final int _cursorIndexOfItemID = CursorUtil.getColumnIndexOrThrow(_cursor, "itemID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      // The list is sized to the row count. An empty table returns an empty list, never null.
      final List<TrendTB> _result = new ArrayList<TrendTB>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrendTB _item;
        final String _tmpItemID;
        _tmpItemID = _cursor.getString(_cursorIndexOfItemID);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final byte _tmpScale;
        // The stored value is read as a short and narrowed to byte, so only -128 to 127 survive
        // unchanged; for example, 200 comes back as -56.
        _tmpScale = (byte) (_cursor.getShort(_cursorIndexOfScale));
        final String _tmpUnit;
        _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
        _item = new TrendTB(_tmpItemID,_tmpName,_tmpAddress,_tmpScale,_tmpUnit);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<TrendTB>> getTrendDataList() {
    final String _sql = "SELECT * from trend_table ORDER BY itemID ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name tells the invalidation tracker which writes trigger a refresh, and false
    // marks the query as running outside a transaction. The callable runs when the LiveData is
    // observed and again after each change to trend_table.
    return __db.getInvalidationTracker().createLiveData(new String[]{"trend_table"}, false, new Callable<List<TrendTB>>() {
      @Override
      public List<TrendTB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfItemID = CursorUtil.getColumnIndexOrThrow(_cursor, "itemID");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final List<TrendTB> _result = new ArrayList<TrendTB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TrendTB _item;
            final String _tmpItemID;
            _tmpItemID = _cursor.getString(_cursorIndexOfItemID);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final byte _tmpScale;
            _tmpScale = (byte) (_cursor.getShort(_cursorIndexOfScale));
            final String _tmpUnit;
            _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            _item = new TrendTB(_tmpItemID,_tmpName,_tmpAddress,_tmpScale,_tmpUnit);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the same statement must stay usable for the
          // next refresh.
          _cursor.close();
        }
      }

      // The query is reused on every refresh, so it is released only when the callable is collected
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
