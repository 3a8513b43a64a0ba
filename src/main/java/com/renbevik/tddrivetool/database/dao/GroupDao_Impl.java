/*
 * Stores, clears and reads rows of group_table for the Room database passed to the constructor.
 * insert writes one GroupTB through an INSERT OR REPLACE adapter, and deleteAll empties the table
 * through a shared prepared statement. Each runs in its own transaction. getGroupDataList returns
 * LiveData whose query runs again when Room reports a change to group_table, turning each row back
 * into a GroupTB. The insert and delete statements are built once per DAO and reused on every
 * call.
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

import com.renbevik.tddrivetool.database.entity.GroupTB;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class GroupDao_Impl implements GroupDao {
  private final RoomDatabase __db;

  /**
   * Owns the insert SQL and the binding of one GroupTB to its four placeholders, in the column
   * order of createQuery.
   */
  private final EntityInsertionAdapter<GroupTB> __insertionAdapterOfGroupTB;

  /**
   * One compiled DELETE statement reused across calls; acquire must be paired with release so the
   * next caller can take it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupTB = new EntityInsertionAdapter<GroupTB>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE removes a stored row that would break a uniqueness constraint.
        // The new row takes its place.
        return "INSERT OR REPLACE INTO `group_table` (`groupId`,`groupShowId`,`groupName`,`paramRange`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupTB value) {
        // groupId is a primitive int, so it is bound as a long with no null branch; the three text
        // columns below can be NULL.
        stmt.bindLong(1, value.getGroupId());
        if (value.getGroupShowId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGroupShowId());
        }
        if (value.getGroupName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroupName());
        }
        if (value.getParamRange() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getParamRange());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM group_table";
      }
    };
  }

  @Override
  public void insert(final GroupTB groupTB) {
    // Room's check that fails when this blocking call is made from inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    // The explicit transaction makes the insert commit only if setTransactionSuccessful is
    // reached; an exception skips it, so endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupTB.insert(groupTB);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, in finally, so the statement goes back to the pool even
      // when the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<GroupTB>> getGroupDataList() {
    // Ascending groupId gives the list a stable order, for example ids 3, 1, 2 come back as 1, 2,
    // 3.
    final String _sql = "SELECT * from group_table ORDER BY groupId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only group_table is watched, so the callable re-runs when that table changes and the
    // LiveData has an active observer. The false flag means the query is not wrapped in a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"group_table"}, false, new Callable<List<GroupTB>>() {
      @Override
      public List<GroupTB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up once before the loop; a missing column throws here rather
          // than returning wrong data.
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupShowId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupShowId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfParamRange = CursorUtil.getColumnIndexOrThrow(_cursor, "paramRange");
          // Presized to the row count; an empty table yields an empty list, not null.
          final List<GroupTB> _result = new ArrayList<GroupTB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupTB _item;
            final int _tmpGroupId;
            _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
            final String _tmpGroupShowId;
            if (_cursor.isNull(_cursorIndexOfGroupShowId)) {
              _tmpGroupShowId = null;
            } else {
              _tmpGroupShowId = _cursor.getString(_cursorIndexOfGroupShowId);
            }
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final String _tmpParamRange;
            if (_cursor.isNull(_cursorIndexOfParamRange)) {
              _tmpParamRange = null;
            } else {
              _tmpParamRange = _cursor.getString(_cursorIndexOfParamRange);
            }
            _item = new GroupTB(_tmpGroupId,_tmpGroupShowId,_tmpGroupName,_tmpParamRange);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only when the callable is garbage-collected, because the
        // LiveData may run it again at any time before then.
        _statement.release();
      }
    });
  }
}
