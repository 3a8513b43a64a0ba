/*
 * Binds an eight-table SQLite schema to a Room open helper and hands out one shared instance of
 * each DAO. createOpenHelper builds a RoomOpenHelper whose delegate creates, drops and validates
 * the tables, and the configured factory wraps it into the actual SQLite helper. When the database
 * opens, the delegate stores the connection and starts the invalidation tracker that
 * createInvalidationTracker set up over the same eight table names. clearAllTables empties every
 * table in one transaction and then compacts the file. The table names in the CREATE statements,
 * the validation maps, the tracker list and the DELETE statements must all stay in step.
 */
package com.renbevik.tddrivetool.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renbevik.tddrivetool.database.dao.DashboardDao;
import com.renbevik.tddrivetool.database.dao.DashboardDao_Impl;
import com.renbevik.tddrivetool.database.dao.DeviceInfoDao;
import com.renbevik.tddrivetool.database.dao.DeviceInfoDao_Impl;
import com.renbevik.tddrivetool.database.dao.ErrorDao;
import com.renbevik.tddrivetool.database.dao.ErrorDao_Impl;
import com.renbevik.tddrivetool.database.dao.EventLogDao;
import com.renbevik.tddrivetool.database.dao.EventLogDao_Impl;
import com.renbevik.tddrivetool.database.dao.GroupDao;
import com.renbevik.tddrivetool.database.dao.GroupDao_Impl;
import com.renbevik.tddrivetool.database.dao.ParamDao;
import com.renbevik.tddrivetool.database.dao.ParamDao_Impl;
import com.renbevik.tddrivetool.database.dao.TrendDao;
import com.renbevik.tddrivetool.database.dao.TrendDao_Impl;
import com.renbevik.tddrivetool.database.dao.WarningDao;
import com.renbevik.tddrivetool.database.dao.WarningDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DDFRoomDatabase_Impl extends DDFRoomDatabase {
  // Each DAO field starts null and is set at most once, by its getter; volatile lets the unlocked
  // first read in the getter see a DAO that another thread fully built and published.
  private volatile GroupDao _groupDao;

  private volatile ParamDao _paramDao;

  private volatile ErrorDao _errorDao;

  private volatile WarningDao _warningDao;

  private volatile TrendDao _trendDao;

  private volatile DashboardDao _dashboardDao;

  private volatile DeviceInfoDao _deviceInfoDao;

  private volatile EventLogDao _eventLogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The number given to the delegate is the schema version; the two hash strings after the
    // delegate are what RoomOpenHelper compares with the hash stored in room_master_table when an
    // existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(33) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_table` (`groupId` INTEGER NOT NULL, `groupShowId` TEXT NOT NULL, `groupName` TEXT NOT NULL, `paramRange` TEXT NOT NULL, PRIMARY KEY(`groupId`))");
        // Min, Max, Default and AddressValue are REAL and every other column is TEXT apart from
        // the INTEGER key; `Default` needs the backticks because DEFAULT is an SQL keyword.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `param_table` (`paramId` INTEGER NOT NULL, `paramShowId` TEXT NOT NULL, `Name` TEXT NOT NULL, `Type` TEXT NOT NULL, `Size` TEXT NOT NULL, `Field` TEXT NOT NULL, `UnitName` TEXT NOT NULL, `ParamAttr` TEXT NOT NULL, `CmdAttr` TEXT NOT NULL, `FieldAttr` TEXT NOT NULL, `Min` REAL NOT NULL, `Max` REAL NOT NULL, `Default` REAL NOT NULL, `Address` TEXT NOT NULL, `AddressValue` REAL NOT NULL, `SubParamList` TEXT NOT NULL, PRIMARY KEY(`paramId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `error_table` (`errorId` TEXT NOT NULL, `errorCode` TEXT NOT NULL, `errorCodeNum` INTEGER NOT NULL, `errorName` TEXT NOT NULL, `errorContent` TEXT NOT NULL, `errorDetailName` TEXT NOT NULL, `errorSolution` TEXT NOT NULL, PRIMARY KEY(`errorId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `warning_table` (`warningId` TEXT NOT NULL, `warningCode` TEXT NOT NULL, `warningCodeNum` INTEGER NOT NULL, `warningName` TEXT NOT NULL, `warningDetailName` TEXT NOT NULL, `warningSolution` TEXT NOT NULL, PRIMARY KEY(`warningId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `trend_table` (`itemID` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `scale` INTEGER NOT NULL, `unit` TEXT NOT NULL, PRIMARY KEY(`itemID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dashboard_table` (`itemID` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `scale` INTEGER NOT NULL, `unit` TEXT NOT NULL, `setValue` TEXT NOT NULL, PRIMARY KEY(`itemID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `deviceInfo_table` (`itemID` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `scale` INTEGER NOT NULL, `unit` TEXT NOT NULL, `setValue` TEXT NOT NULL, PRIMARY KEY(`itemID`))");
        // Unlike the trend, dashboard and deviceInfo tables, scale is TEXT here; `range` is
        // backticked like every other name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `eventLog_table` (`itemID` TEXT NOT NULL, `name` TEXT NOT NULL, `range` TEXT NOT NULL, `address` TEXT NOT NULL, `assoParam` TEXT NOT NULL, `scale` TEXT NOT NULL, `unit` TEXT NOT NULL, PRIMARY KEY(`itemID`))");
        // room_master_table holds a single row under a fixed id, and INSERT OR REPLACE keeps it a
        // single row even if this method runs again; the stored hash must equal the first hash
        // string passed after the delegate.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '84ab8a565bf1d872cdb672d0e940ca9c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `group_table`");
        _db.execSQL("DROP TABLE IF EXISTS `param_table`");
        _db.execSQL("DROP TABLE IF EXISTS `error_table`");
        _db.execSQL("DROP TABLE IF EXISTS `warning_table`");
        _db.execSQL("DROP TABLE IF EXISTS `trend_table`");
        _db.execSQL("DROP TABLE IF EXISTS `dashboard_table`");
        _db.execSQL("DROP TABLE IF EXISTS `deviceInfo_table`");
        _db.execSQL("DROP TABLE IF EXISTS `eventLog_table`");
        // mCallbacks is null when no callbacks were registered. The size is read once, before the
        // loop, as in the other callback loops below.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection becomes the database's current one before the tracker prepares its
        // bookkeeping on it. User callbacks run last, so they see both in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears any full-text-search sync triggers before migrations run; none of the eight
        // tables is a full-text table, which matches the empty shadow-table map in
        // createInvalidationTracker.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsGroupTable = new HashMap<String, TableInfo.Column>(4);
        // Column arguments are name, type, not-null flag, position in the primary key (1 for the
        // single key column, 0 for the others), default value and origin. For example, groupId is
        // a non-null INTEGER and the first key column.
        _columnsGroupTable.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("groupShowId", new TableInfo.Column("groupShowId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("groupName", new TableInfo.Column("groupName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("paramRange", new TableInfo.Column("paramRange", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Foreign keys and indices take part in the comparison as well, so an empty set means a
        // live table that carries any foreign key or index fails the check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupTable = new TableInfo("group_table", _columnsGroupTable, _foreignKeysGroupTable, _indicesGroupTable);
        final TableInfo _existingGroupTable = TableInfo.read(_db, "group_table");
        // A mismatch can be a missing table, an extra or renamed column, a changed type or
        // nullability, or a moved primary key.
        if (!_infoGroupTable.equals(_existingGroupTable)) {
          return new RoomOpenHelper.ValidationResult(false, "group_table(com.renbevik.tddrivetool.database.entity.GroupTB).\n"
                  + " Expected:\n" + _infoGroupTable + "\n"
                  + " Found:\n" + _existingGroupTable);
        }
        // The sixteen entries mirror the sixteen columns created for param_table, so adding or
        // retyping a column has to be done both here and in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsParamTable = new HashMap<String, TableInfo.Column>(16);
        _columnsParamTable.put("paramId", new TableInfo.Column("paramId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("paramShowId", new TableInfo.Column("paramShowId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("Name", new TableInfo.Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("Type", new TableInfo.Column("Type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("Size", new TableInfo.Column("Size", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("Field", new TableInfo.Column("Field", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("UnitName", new TableInfo.Column("UnitName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("ParamAttr", new TableInfo.Column("ParamAttr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("CmdAttr", new TableInfo.Column("CmdAttr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("FieldAttr", new TableInfo.Column("FieldAttr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("Min", new TableInfo.Column("Min", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("Max", new TableInfo.Column("Max", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("Default", new TableInfo.Column("Default", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("Address", new TableInfo.Column("Address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("AddressValue", new TableInfo.Column("AddressValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParamTable.put("SubParamList", new TableInfo.Column("SubParamList", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysParamTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesParamTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoParamTable = new TableInfo("param_table", _columnsParamTable, _foreignKeysParamTable, _indicesParamTable);
        final TableInfo _existingParamTable = TableInfo.read(_db, "param_table");
        if (!_infoParamTable.equals(_existingParamTable)) {
          return new RoomOpenHelper.ValidationResult(false, "param_table(com.renbevik.tddrivetool.database.entity.ParamTB).\n"
                  + " Expected:\n" + _infoParamTable + "\n"
                  + " Found:\n" + _existingParamTable);
        }
        // errorId is a TEXT primary key rather than an integer one, and the same holds for
        // warningId and every itemID below.
        final HashMap<String, TableInfo.Column> _columnsErrorTable = new HashMap<String, TableInfo.Column>(7);
        _columnsErrorTable.put("errorId", new TableInfo.Column("errorId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorTable.put("errorCode", new TableInfo.Column("errorCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorTable.put("errorCodeNum", new TableInfo.Column("errorCodeNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorTable.put("errorName", new TableInfo.Column("errorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorTable.put("errorContent", new TableInfo.Column("errorContent", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorTable.put("errorDetailName", new TableInfo.Column("errorDetailName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsErrorTable.put("errorSolution", new TableInfo.Column("errorSolution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysErrorTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesErrorTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoErrorTable = new TableInfo("error_table", _columnsErrorTable, _foreignKeysErrorTable, _indicesErrorTable);
        final TableInfo _existingErrorTable = TableInfo.read(_db, "error_table");
        if (!_infoErrorTable.equals(_existingErrorTable)) {
          return new RoomOpenHelper.ValidationResult(false, "error_table(com.renbevik.tddrivetool.database.entity.ErrorTB).\n"
                  + " Expected:\n" + _infoErrorTable + "\n"
                  + " Found:\n" + _existingErrorTable);
        }
        final HashMap<String, TableInfo.Column> _columnsWarningTable = new HashMap<String, TableInfo.Column>(6);
        _columnsWarningTable.put("warningId", new TableInfo.Column("warningId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWarningTable.put("warningCode", new TableInfo.Column("warningCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWarningTable.put("warningCodeNum", new TableInfo.Column("warningCodeNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWarningTable.put("warningName", new TableInfo.Column("warningName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWarningTable.put("warningDetailName", new TableInfo.Column("warningDetailName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWarningTable.put("warningSolution", new TableInfo.Column("warningSolution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWarningTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWarningTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWarningTable = new TableInfo("warning_table", _columnsWarningTable, _foreignKeysWarningTable, _indicesWarningTable);
        final TableInfo _existingWarningTable = TableInfo.read(_db, "warning_table");
        if (!_infoWarningTable.equals(_existingWarningTable)) {
          return new RoomOpenHelper.ValidationResult(false, "warning_table(com.renbevik.tddrivetool.database.entity.WarningTB).\n"
                  + " Expected:\n" + _infoWarningTable + "\n"
                  + " Found:\n" + _existingWarningTable);
        }
        // The trend, dashboard and deviceInfo checks differ only in table name and in whether
        // setValue is present.
        final HashMap<String, TableInfo.Column> _columnsTrendTable = new HashMap<String, TableInfo.Column>(5);
        _columnsTrendTable.put("itemID", new TableInfo.Column("itemID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrendTable.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrendTable.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrendTable.put("scale", new TableInfo.Column("scale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrendTable.put("unit", new TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrendTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrendTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTrendTable = new TableInfo("trend_table", _columnsTrendTable, _foreignKeysTrendTable, _indicesTrendTable);
        final TableInfo _existingTrendTable = TableInfo.read(_db, "trend_table");
        if (!_infoTrendTable.equals(_existingTrendTable)) {
          return new RoomOpenHelper.ValidationResult(false, "trend_table(com.renbevik.tddrivetool.database.entity.TrendTB).\n"
                  + " Expected:\n" + _infoTrendTable + "\n"
                  + " Found:\n" + _existingTrendTable);
        }
        final HashMap<String, TableInfo.Column> _columnsDashboardTable = new HashMap<String, TableInfo.Column>(6);
        _columnsDashboardTable.put("itemID", new TableInfo.Column("itemID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardTable.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardTable.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardTable.put("scale", new TableInfo.Column("scale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardTable.put("unit", new TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashboardTable.put("setValue", new TableInfo.Column("setValue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDashboardTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDashboardTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDashboardTable = new TableInfo("dashboard_table", _columnsDashboardTable, _foreignKeysDashboardTable, _indicesDashboardTable);
        final TableInfo _existingDashboardTable = TableInfo.read(_db, "dashboard_table");
        if (!_infoDashboardTable.equals(_existingDashboardTable)) {
          return new RoomOpenHelper.ValidationResult(false, "dashboard_table(com.renbevik.tddrivetool.database.entity.DashboardTB).\n"
                  + " Expected:\n" + _infoDashboardTable + "\n"
                  + " Found:\n" + _existingDashboardTable);
        }
        final HashMap<String, TableInfo.Column> _columnsDeviceInfoTable = new HashMap<String, TableInfo.Column>(6);
        _columnsDeviceInfoTable.put("itemID", new TableInfo.Column("itemID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceInfoTable.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceInfoTable.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceInfoTable.put("scale", new TableInfo.Column("scale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceInfoTable.put("unit", new TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceInfoTable.put("setValue", new TableInfo.Column("setValue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceInfoTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceInfoTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceInfoTable = new TableInfo("deviceInfo_table", _columnsDeviceInfoTable, _foreignKeysDeviceInfoTable, _indicesDeviceInfoTable);
        final TableInfo _existingDeviceInfoTable = TableInfo.read(_db, "deviceInfo_table");
        if (!_infoDeviceInfoTable.equals(_existingDeviceInfoTable)) {
          return new RoomOpenHelper.ValidationResult(false, "deviceInfo_table(com.renbevik.tddrivetool.database.entity.DeviceInfoTB).\n"
                  + " Expected:\n" + _infoDeviceInfoTable + "\n"
                  + " Found:\n" + _existingDeviceInfoTable);
        }
        final HashMap<String, TableInfo.Column> _columnsEventLogTable = new HashMap<String, TableInfo.Column>(7);
        _columnsEventLogTable.put("itemID", new TableInfo.Column("itemID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventLogTable.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventLogTable.put("range", new TableInfo.Column("range", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventLogTable.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventLogTable.put("assoParam", new TableInfo.Column("assoParam", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This TEXT type must match the TEXT scale column in the eventLog_table CREATE statement;
        // changing it to INTEGER in only one of the two places makes validation fail.
        _columnsEventLogTable.put("scale", new TableInfo.Column("scale", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventLogTable.put("unit", new TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventLogTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventLogTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventLogTable = new TableInfo("eventLog_table", _columnsEventLogTable, _foreignKeysEventLogTable, _indicesEventLogTable);
        final TableInfo _existingEventLogTable = TableInfo.read(_db, "eventLog_table");
        if (!_infoEventLogTable.equals(_existingEventLogTable)) {
          return new RoomOpenHelper.ValidationResult(false, "eventLog_table(com.renbevik.tddrivetool.database.entity.EventLogTB).\n"
                  + " Expected:\n" + _infoEventLogTable + "\n"
                  + " Found:\n" + _existingEventLogTable);
        }
        // Reached only after all eight tables have matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // No work is needed after migrations for this schema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "84ab8a565bf1d872cdb672d0e940ca9c", "f416984569aea225aff0d493728bd1c6");
    // The helper configuration carries the context, the file name from the builder and the
    // RoomOpenHelper callback. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides which SQLite implementation actually backs the
    // helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker receives no full-text shadow tables and no views, so both maps are empty and it
    // watches exactly the eight listed tables. A name missing from the list, or spelled with
    // different case, such as deviceInfo_table, would never raise change notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "group_table","param_table","error_table","warning_table","trend_table","dashboard_table","deviceInfo_table","eventLog_table");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is begun, marked and ended through the database object rather than through
      // _db directly, so any other work bracketed by those methods runs as well.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `group_table`");
      _db.execSQL("DELETE FROM `param_table`");
      _db.execSQL("DELETE FROM `error_table`");
      _db.execSQL("DELETE FROM `warning_table`");
      _db.execSQL("DELETE FROM `trend_table`");
      _db.execSQL("DELETE FROM `dashboard_table`");
      _db.execSQL("DELETE FROM `deviceInfo_table`");
      _db.execSQL("DELETE FROM `eventLog_table`");
      // Without this mark, endTransaction rolls the deletes back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Forces the write-ahead log into the main file before vacuuming; the result cursor is
      // closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller already had an outer transaction
      // open, ending this one leaves _db still in a transaction, so compaction is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public ParamDao paramDao() {
    if (_paramDao != null) {
      return _paramDao;
    } else {
      synchronized(this) {
        if(_paramDao == null) {
          _paramDao = new ParamDao_Impl(this);
        }
        return _paramDao;
      }
    }
  }

  @Override
  public ErrorDao errorDao() {
    if (_errorDao != null) {
      return _errorDao;
    } else {
      synchronized(this) {
        if(_errorDao == null) {
          _errorDao = new ErrorDao_Impl(this);
        }
        return _errorDao;
      }
    }
  }

  @Override
  public WarningDao warningDao() {
    if (_warningDao != null) {
      return _warningDao;
    } else {
      synchronized(this) {
        if(_warningDao == null) {
          _warningDao = new WarningDao_Impl(this);
        }
        return _warningDao;
      }
    }
  }

  @Override
  public TrendDao trendDao() {
    if (_trendDao != null) {
      return _trendDao;
    } else {
      synchronized(this) {
        if(_trendDao == null) {
          _trendDao = new TrendDao_Impl(this);
        }
        return _trendDao;
      }
    }
  }

  @Override
  public DashboardDao dashboardDao() {
    if (_dashboardDao != null) {
      return _dashboardDao;
    } else {
      synchronized(this) {
        if(_dashboardDao == null) {
          _dashboardDao = new DashboardDao_Impl(this);
        }
        return _dashboardDao;
      }
    }
  }

  @Override
  public DeviceInfoDao deviceInfoDao() {
    if (_deviceInfoDao != null) {
      return _deviceInfoDao;
    } else {
      synchronized(this) {
        if(_deviceInfoDao == null) {
          _deviceInfoDao = new DeviceInfoDao_Impl(this);
        }
        return _deviceInfoDao;
      }
    }
  }

  @Override
  public EventLogDao eventLogDao() {
    if (_eventLogDao != null) {
      return _eventLogDao;
    } else {
      synchronized(this) {
        if(_eventLogDao == null) {
          _eventLogDao = new EventLogDao_Impl(this);
        }
        return _eventLogDao;
      }
    }
  }
}
