/*
 * Keeps the rows of deviceInfo_table in Room. Each DeviceInfoTB is written as an upsert keyed by
 * itemID, the table can be emptied, and the whole table can be read back sorted by itemID. Both
 * holders made in the constructor belong to the given database and are reused across calls. The
 * two writes refuse to run inside a suspending transaction and commit only if
 * setTransactionSuccessful is reached. The read maps each row by column name and always closes its
 * cursor and returns its pooled query.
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

import com.renbevik.tddrivetool.database.entity.DeviceInfoTB;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for deviceInfo_table. Each write runs in its own transaction, and each read closes its
 * cursor and gives its pooled query back.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceInfoDao_Impl implements DeviceInfoDao {
  private final RoomDatabase __db;

  // Reused by every insert. The statement is compiled on first use, and the entity's six fields
  // are bound anew each time.
  private final EntityInsertionAdapter<DeviceInfoTB> __insertionAdapterOfDeviceInfoTB;

  // Backs deleteAll. Acquire and release must always pair so the one compiled DELETE can be
  // reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only sets up the holders; compiling waits for the first acquire.
  public DeviceInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceInfoTB = new EntityInsertionAdapter<DeviceInfoTB>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE follows the REPLACE strategy of DeviceInfoDao.insert: a row with the same key
        // of deviceInfo_table (itemID) is deleted and the new one written in its place.
        return "INSERT OR REPLACE INTO `deviceInfo_table` (`itemID`,`name`,`address`,`scale`,`unit`,`setValue`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfoTB value) {
        // Placeholder positions are 1-based and follow the column list in the INSERT. Reordering
        // one side without the other puts values into the wrong columns.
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
        // The entity's decimal count is stored in the scale column, widened from byte to long.
        stmt.bindLong(4, value.getDecimal());
        if (value.getUnit() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUnit());
        }
        if (value.getSetValue() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSetValue());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM deviceInfo_table";
        return _query;
      }
    };
  }

  // Upserts the given entity. A throw inside the adapter skips setTransactionSuccessful, so
  // endTransaction rolls the write back.
  @Override
  public void insert(final DeviceInfoTB error) {
    // Room rejects a blocking call made while a suspending transaction is active on this thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceInfoTB.insert(error);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Clears deviceInfo_table in a single transaction. On an empty table nothing changes.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and handed back in finally, so it
    // returns for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The deleted-row count returned here is ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Reads every row on the calling thread in ascending itemID order, and blocks until it is done.
  @Override
  public List<DeviceInfoTB> getDeviceInfoDataList() {
    final String _sql = "SELECT * FROM deviceInfo_table ORDER BY itemID ASC";
    // Pooled query with zero arguments. It must be released after use, which the finally block
    // does on every path.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No in-memory copy of the cursor and no cancellation signal, so the rows are read from this
    // cursor directly.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name because SELECT * follows table order. A missing column
      // throws rather than reading the wrong value.
      final int _cursorIndexOfItemID = CursorUtil.getColumnIndexOrThrow(_cursor, "itemID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfDecimal = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfSetValue = CursorUtil.getColumnIndexOrThrow(_cursor, "setValue");
      // An empty table yields an empty list, never null.
      final List<DeviceInfoTB> _result = new ArrayList<DeviceInfoTB>(_cursor.getCount());
      // Each row is visited once. With zero rows the loop body never runs.
      while(_cursor.moveToNext()) {
        final DeviceInfoTB _item;
        final String _tmpItemID;
        // A NULL column comes back from getString as null and is kept as null in the entity.
        _tmpItemID = _cursor.getString(_cursorIndexOfItemID);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final byte _tmpDecimal;
        // Read as a short and narrowed to a byte. Values written through insert always fit.
        _tmpDecimal = (byte) (_cursor.getShort(_cursorIndexOfDecimal));
        final String _tmpUnit;
        _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
        final String _tmpSetValue;
        _tmpSetValue = _cursor.getString(_cursorIndexOfSetValue);
        // Argument order must follow DeviceInfoTB's constructor. The scale column supplies its
        // decimal value.
        _item = new DeviceInfoTB(_tmpItemID,_tmpName,_tmpAddress,_tmpDecimal,_tmpUnit,_tmpSetValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on return and on any throw, such as a missing column in getColumnIndexOrThrow.
      _cursor.close();
      _statement.release();
    }
  }
}
