/*
 * Maps ParamTB objects to and from param_table rows for the Room database passed to the
 * constructor. insert writes one row with INSERT OR REPLACE inside a transaction, and deleteAll
 * empties the table through a reused prepared statement. Three reads return LiveData that re-runs
 * its query when param_table changes: every row by paramId, the first row whose paramShowId
 * matches a LIKE pattern, and rows whose paramId lies in an inclusive range. One
 * ParamItemTypeConverter instance turns the SubParamList column into a JSON string on write and
 * back into a list on read. Query arguments are bound once, when the read method is called.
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

import com.renbevik.ddfparserlibrary.dataModel.ParamItemData;
import com.renbevik.tddrivetool.database.entity.ParamTB;
import com.renbevik.tddrivetool.utils.converters.ParamItemTypeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ParamDao_Impl implements ParamDao {
  private final RoomDatabase __db;

  /**
   * Holds the sixteen-column INSERT OR REPLACE text and the binder that fills its placeholders
   * from one ParamTB.
   */
  private final EntityInsertionAdapter<ParamTB> __insertionAdapterOfParamTB;

  /**
   * Compiled once and shared; each deleteAll acquires it and must release it when done.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * One converter shared by the insert binder and all three read callables, so whatever JSON form
   * listToJson writes, jsonToList must read back.
   */
  private final ParamItemTypeConverter __paramItemTypeConverter = new ParamItemTypeConverter();

  public ParamDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfParamTB = new EntityInsertionAdapter<ParamTB>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE removes a stored row that would break a uniqueness constraint, and the new
        // row takes its place. The 16 placeholders map one to one, in order, to the listed
        // columns.
        return "INSERT OR REPLACE INTO `param_table` (`paramId`,`paramShowId`,`Name`,`Type`,`Size`,`Field`,`UnitName`,`ParamAttr`,`CmdAttr`,`FieldAttr`,`Min`,`Max`,`Default`,`Address`,`AddressValue`,`SubParamList`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParamTB value) {
        // paramId is bound as a long from the entity's int; the nullable text fields that follow
        // get bindNull when absent.
        stmt.bindLong(1, value.getParamId());
        if (value.getParamShowId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getParamShowId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        if (value.getSize() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSize());
        }
        if (value.getField() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getField());
        }
        if (value.getUnitName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUnitName());
        }
        if (value.getParamAttr() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getParamAttr());
        }
        if (value.getCmdAttr() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCmdAttr());
        }
        if (value.getFieldAttr() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFieldAttr());
        }
        // Min, Max and Default are primitive doubles in slots 11 to 13, so they are always bound
        // and have no NULL case.
        stmt.bindDouble(11, value.getMin());
        stmt.bindDouble(12, value.getMax());
        stmt.bindDouble(13, value.getDefault());
        // Address is text between the numeric columns; slot 14 must line up with the fourteenth
        // column in createQuery.
        if (value.getAddress() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAddress());
        }
        // AddressValue, slot 15, is another primitive double and is always bound.
        stmt.bindDouble(15, value.getAddressValue());
        final String _tmp;
        // The sub-parameter list is stored as one JSON text value; if the converter returns null,
        // the column is stored as NULL instead.
        _tmp = __paramItemTypeConverter.listToJson(value.getSubParamList());
        if (_tmp == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM param_table";
      }
    };
  }

  @Override
  public void insert(final ParamTB ParamTB) {
    __db.assertNotSuspendingTransaction();
    // The insert commits only once setTransactionSuccessful runs; an exception from binding or
    // from the converter leaves it unmarked, so endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfParamTB.insert(ParamTB);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction opens and, in finally, handed back
    // after the transaction ends.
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
  public LiveData<List<ParamTB>> getparamDataList() {
    // Rows come back ordered by ascending paramId.
    final String _sql = "SELECT * from param_table ORDER BY paramId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only param_table is watched; any insert or delete through this DAO makes an observed
    // LiveData run the callable again.
    return __db.getInvalidationTracker().createLiveData(new String[]{"param_table"}, false, new Callable<List<ParamTB>>() {
      @Override
      public List<ParamTB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Every column index is resolved once per run; a renamed or missing column throws
          // instead of mapping silently.
          final int _cursorIndexOfParamId = CursorUtil.getColumnIndexOrThrow(_cursor, "paramId");
          final int _cursorIndexOfParamShowId = CursorUtil.getColumnIndexOrThrow(_cursor, "paramShowId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
          final int _cursorIndexOfField = CursorUtil.getColumnIndexOrThrow(_cursor, "Field");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "UnitName");
          final int _cursorIndexOfParamAttr = CursorUtil.getColumnIndexOrThrow(_cursor, "ParamAttr");
          final int _cursorIndexOfCmdAttr = CursorUtil.getColumnIndexOrThrow(_cursor, "CmdAttr");
          final int _cursorIndexOfFieldAttr = CursorUtil.getColumnIndexOrThrow(_cursor, "FieldAttr");
          final int _cursorIndexOfMin = CursorUtil.getColumnIndexOrThrow(_cursor, "Min");
          final int _cursorIndexOfMax = CursorUtil.getColumnIndexOrThrow(_cursor, "Max");
          final int _cursorIndexOfDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "Default");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "Address");
          final int _cursorIndexOfAddressValue = CursorUtil.getColumnIndexOrThrow(_cursor, "AddressValue");
          final int _cursorIndexOfSubParamList = CursorUtil.getColumnIndexOrThrow(_cursor, "SubParamList");
          // Sized to the row count; no rows gives an empty list.
          final List<ParamTB> _result = new ArrayList<ParamTB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ParamTB _item;
            final int _tmpParamId;
            _tmpParamId = _cursor.getInt(_cursorIndexOfParamId);
            final String _tmpParamShowId;
            if (_cursor.isNull(_cursorIndexOfParamShowId)) {
              _tmpParamShowId = null;
            } else {
              _tmpParamShowId = _cursor.getString(_cursorIndexOfParamShowId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpSize;
            if (_cursor.isNull(_cursorIndexOfSize)) {
              _tmpSize = null;
            } else {
              _tmpSize = _cursor.getString(_cursorIndexOfSize);
            }
            final String _tmpField;
            if (_cursor.isNull(_cursorIndexOfField)) {
              _tmpField = null;
            } else {
              _tmpField = _cursor.getString(_cursorIndexOfField);
            }
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            final String _tmpParamAttr;
            if (_cursor.isNull(_cursorIndexOfParamAttr)) {
              _tmpParamAttr = null;
            } else {
              _tmpParamAttr = _cursor.getString(_cursorIndexOfParamAttr);
            }
            final String _tmpCmdAttr;
            if (_cursor.isNull(_cursorIndexOfCmdAttr)) {
              _tmpCmdAttr = null;
            } else {
              _tmpCmdAttr = _cursor.getString(_cursorIndexOfCmdAttr);
            }
            final String _tmpFieldAttr;
            if (_cursor.isNull(_cursorIndexOfFieldAttr)) {
              _tmpFieldAttr = null;
            } else {
              _tmpFieldAttr = _cursor.getString(_cursorIndexOfFieldAttr);
            }
            // The numeric columns are read straight into doubles with no isNull check, matching
            // how they are written.
            final double _tmpMin;
            _tmpMin = _cursor.getDouble(_cursorIndexOfMin);
            final double _tmpMax;
            _tmpMax = _cursor.getDouble(_cursorIndexOfMax);
            final double _tmpDefault;
            _tmpDefault = _cursor.getDouble(_cursorIndexOfDefault);
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final double _tmpAddressValue;
            _tmpAddressValue = _cursor.getDouble(_cursorIndexOfAddressValue);
            final List<ParamItemData> _tmpSubParamList;
            final String _tmp;
            // SubParamList is read as nullable text first, then converted.
            if (_cursor.isNull(_cursorIndexOfSubParamList)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSubParamList);
            }
            // jsonToList receives null when the column is NULL; what it returns then is up to the
            // converter.
            _tmpSubParamList = __paramItemTypeConverter.jsonToList(_tmp);
            // Constructor arguments follow the same sixteen-column order used by the insert
            // binder.
            _item = new ParamTB(_tmpParamId,_tmpParamShowId,_tmpName,_tmpType,_tmpSize,_tmpField,_tmpUnitName,_tmpParamAttr,_tmpCmdAttr,_tmpFieldAttr,_tmpMin,_tmpMax,_tmpDefault,_tmpAddress,_tmpAddressValue,_tmpSubParamList);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query only when the callable is collected, since the LiveData can run
        // it again until then.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<ParamTB> getParamComboItemList(final String paracShowCode) {
    // LIKE treats % and _ in the argument as wildcards and, for plain text, matches ASCII letters
    // without regard to case; for example "ab" matches a stored "AB".
    final String _sql = "SELECT * from param_table WHERE paramShowId LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null code is bound as NULL, and paramShowId LIKE NULL is never true, so no row matches and
    // the LiveData emits null.
    if (paracShowCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, paracShowCode);
    }
    // The code is fixed in the statement now; to look up a different code, call the method again
    // for a new LiveData.
    return __db.getInvalidationTracker().createLiveData(new String[]{"param_table"}, false, new Callable<ParamTB>() {
      @Override
      public ParamTB call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfParamId = CursorUtil.getColumnIndexOrThrow(_cursor, "paramId");
          final int _cursorIndexOfParamShowId = CursorUtil.getColumnIndexOrThrow(_cursor, "paramShowId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
          final int _cursorIndexOfField = CursorUtil.getColumnIndexOrThrow(_cursor, "Field");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "UnitName");
          final int _cursorIndexOfParamAttr = CursorUtil.getColumnIndexOrThrow(_cursor, "ParamAttr");
          final int _cursorIndexOfCmdAttr = CursorUtil.getColumnIndexOrThrow(_cursor, "CmdAttr");
          final int _cursorIndexOfFieldAttr = CursorUtil.getColumnIndexOrThrow(_cursor, "FieldAttr");
          final int _cursorIndexOfMin = CursorUtil.getColumnIndexOrThrow(_cursor, "Min");
          final int _cursorIndexOfMax = CursorUtil.getColumnIndexOrThrow(_cursor, "Max");
          final int _cursorIndexOfDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "Default");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "Address");
          final int _cursorIndexOfAddressValue = CursorUtil.getColumnIndexOrThrow(_cursor, "AddressValue");
          final int _cursorIndexOfSubParamList = CursorUtil.getColumnIndexOrThrow(_cursor, "SubParamList");
          final ParamTB _result;
          // Only the first matching row is mapped. With no ORDER BY, which row is first is not
          // fixed when several codes match.
          if(_cursor.moveToFirst()) {
            final int _tmpParamId;
            _tmpParamId = _cursor.getInt(_cursorIndexOfParamId);
            final String _tmpParamShowId;
            if (_cursor.isNull(_cursorIndexOfParamShowId)) {
              _tmpParamShowId = null;
            } else {
              _tmpParamShowId = _cursor.getString(_cursorIndexOfParamShowId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpSize;
            if (_cursor.isNull(_cursorIndexOfSize)) {
              _tmpSize = null;
            } else {
              _tmpSize = _cursor.getString(_cursorIndexOfSize);
            }
            final String _tmpField;
            if (_cursor.isNull(_cursorIndexOfField)) {
              _tmpField = null;
            } else {
              _tmpField = _cursor.getString(_cursorIndexOfField);
            }
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            final String _tmpParamAttr;
            if (_cursor.isNull(_cursorIndexOfParamAttr)) {
              _tmpParamAttr = null;
            } else {
              _tmpParamAttr = _cursor.getString(_cursorIndexOfParamAttr);
            }
            final String _tmpCmdAttr;
            if (_cursor.isNull(_cursorIndexOfCmdAttr)) {
              _tmpCmdAttr = null;
            } else {
              _tmpCmdAttr = _cursor.getString(_cursorIndexOfCmdAttr);
            }
            final String _tmpFieldAttr;
            if (_cursor.isNull(_cursorIndexOfFieldAttr)) {
              _tmpFieldAttr = null;
            } else {
              _tmpFieldAttr = _cursor.getString(_cursorIndexOfFieldAttr);
            }
            final double _tmpMin;
            _tmpMin = _cursor.getDouble(_cursorIndexOfMin);
            final double _tmpMax;
            _tmpMax = _cursor.getDouble(_cursorIndexOfMax);
            final double _tmpDefault;
            _tmpDefault = _cursor.getDouble(_cursorIndexOfDefault);
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final double _tmpAddressValue;
            _tmpAddressValue = _cursor.getDouble(_cursorIndexOfAddressValue);
            final List<ParamItemData> _tmpSubParamList;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSubParamList)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSubParamList);
            }
            _tmpSubParamList = __paramItemTypeConverter.jsonToList(_tmp);
            _result = new ParamTB(_tmpParamId,_tmpParamShowId,_tmpName,_tmpType,_tmpSize,_tmpField,_tmpUnitName,_tmpParamAttr,_tmpCmdAttr,_tmpFieldAttr,_tmpMin,_tmpMax,_tmpDefault,_tmpAddress,_tmpAddressValue,_tmpSubParamList);
          } else {
            // An empty result gives null rather than throwing.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released on collection for the same reason as the other queries, so repeated re-runs can
        // reuse the bound statement.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<ParamTB>> getParamForSelGroup(final int startParacId,
      final int endParacId) {
    // BETWEEN is inclusive at both ends: 3 and 5 return paramId 3, 4 and 5. If start is greater
    // than end, no rows match and the list is empty.
    final String _sql = "SELECT * from param_table WHERE paramId BETWEEN ? and ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The start id fills the first placeholder and the end id the second; swapping them changes
    // the range.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startParacId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endParacId);
    // The range is bound once; a change to param_table re-runs the query with the same two ids.
    return __db.getInvalidationTracker().createLiveData(new String[]{"param_table"}, false, new Callable<List<ParamTB>>() {
      @Override
      public List<ParamTB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfParamId = CursorUtil.getColumnIndexOrThrow(_cursor, "paramId");
          final int _cursorIndexOfParamShowId = CursorUtil.getColumnIndexOrThrow(_cursor, "paramShowId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "Size");
          final int _cursorIndexOfField = CursorUtil.getColumnIndexOrThrow(_cursor, "Field");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "UnitName");
          final int _cursorIndexOfParamAttr = CursorUtil.getColumnIndexOrThrow(_cursor, "ParamAttr");
          final int _cursorIndexOfCmdAttr = CursorUtil.getColumnIndexOrThrow(_cursor, "CmdAttr");
          final int _cursorIndexOfFieldAttr = CursorUtil.getColumnIndexOrThrow(_cursor, "FieldAttr");
          final int _cursorIndexOfMin = CursorUtil.getColumnIndexOrThrow(_cursor, "Min");
          final int _cursorIndexOfMax = CursorUtil.getColumnIndexOrThrow(_cursor, "Max");
          final int _cursorIndexOfDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "Default");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "Address");
          final int _cursorIndexOfAddressValue = CursorUtil.getColumnIndexOrThrow(_cursor, "AddressValue");
          final int _cursorIndexOfSubParamList = CursorUtil.getColumnIndexOrThrow(_cursor, "SubParamList");
          // No ORDER BY here, so unlike getparamDataList the list order is not set by the query.
          final List<ParamTB> _result = new ArrayList<ParamTB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ParamTB _item;
            final int _tmpParamId;
            _tmpParamId = _cursor.getInt(_cursorIndexOfParamId);
            final String _tmpParamShowId;
            if (_cursor.isNull(_cursorIndexOfParamShowId)) {
              _tmpParamShowId = null;
            } else {
              _tmpParamShowId = _cursor.getString(_cursorIndexOfParamShowId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpSize;
            if (_cursor.isNull(_cursorIndexOfSize)) {
              _tmpSize = null;
            } else {
              _tmpSize = _cursor.getString(_cursorIndexOfSize);
            }
            final String _tmpField;
            if (_cursor.isNull(_cursorIndexOfField)) {
              _tmpField = null;
            } else {
              _tmpField = _cursor.getString(_cursorIndexOfField);
            }
            final String _tmpUnitName;
            if (_cursor.isNull(_cursorIndexOfUnitName)) {
              _tmpUnitName = null;
            } else {
              _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            }
            final String _tmpParamAttr;
            if (_cursor.isNull(_cursorIndexOfParamAttr)) {
              _tmpParamAttr = null;
            } else {
              _tmpParamAttr = _cursor.getString(_cursorIndexOfParamAttr);
            }
            final String _tmpCmdAttr;
            if (_cursor.isNull(_cursorIndexOfCmdAttr)) {
              _tmpCmdAttr = null;
            } else {
              _tmpCmdAttr = _cursor.getString(_cursorIndexOfCmdAttr);
            }
            final String _tmpFieldAttr;
            if (_cursor.isNull(_cursorIndexOfFieldAttr)) {
              _tmpFieldAttr = null;
            } else {
              _tmpFieldAttr = _cursor.getString(_cursorIndexOfFieldAttr);
            }
            final double _tmpMin;
            _tmpMin = _cursor.getDouble(_cursorIndexOfMin);
            final double _tmpMax;
            _tmpMax = _cursor.getDouble(_cursorIndexOfMax);
            final double _tmpDefault;
            _tmpDefault = _cursor.getDouble(_cursorIndexOfDefault);
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            final double _tmpAddressValue;
            _tmpAddressValue = _cursor.getDouble(_cursorIndexOfAddressValue);
            final List<ParamItemData> _tmpSubParamList;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSubParamList)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSubParamList);
            }
            // Each row gets its own list from the shared converter.
            _tmpSubParamList = __paramItemTypeConverter.jsonToList(_tmp);
            _item = new ParamTB(_tmpParamId,_tmpParamShowId,_tmpName,_tmpType,_tmpSize,_tmpField,_tmpUnitName,_tmpParamAttr,_tmpCmdAttr,_tmpFieldAttr,_tmpMin,_tmpMax,_tmpDefault,_tmpAddress,_tmpAddressValue,_tmpSubParamList);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only when the callable is collected, because the LiveData may still re-run it.
        _statement.release();
      }
    });
  }
}
