/*
 * Connects the log database to SQLite. The open helper's callbacks create, drop, open and validate
 * the log table, and the database tracks that table for invalidation. One DAO is created lazily
 * per database object. On open, Room checks the stored identity hash, and onValidateSchema
 * compares log_table's columns, types, nullability and primary key with the entity. A mismatch
 * aborts opening and reports the expected and found layouts.
 */
package com.dc.angry.plugin_log.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class LogDatabase_Impl extends LogDatabase {
  /**
   * volatile lets the unlocked first check in getEventLogDao see a fully constructed DAO.
   */
  private volatile ILogDao _iLogDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Creates the version 2 layout; room_master_table stores the identity hash that Room
        // compares on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `log_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `content` TEXT NOT NULL, `insert_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9234d529c7cf76d1b19fa730d955a7e1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when Room destroys the database for a rebuild; registered callbacks are notified
        // after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `log_table`");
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
        // The connection is stored and invalidation tracking is started before user callbacks run,
        // so those callbacks already see a working database.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLogTable = new HashMap<String, TableInfo.Column>(3);
        // true marks the column NOT NULL; 1 makes id the first primary-key column, and 0 means the
        // column is not part of the key.
        _columnsLogTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogTable.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogTable.put("insert_time", new TableInfo.Column("insert_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogTable = new TableInfo("log_table", _columnsLogTable, _foreignKeysLogTable, _indicesLogTable);
        final TableInfo _existingLogTable = TableInfo.read(_db, "log_table");
        // Compares with the table as read from the file; for example, a content column that
        // allowed NULL would fail here and stop the open.
        if (! _infoLogTable.equals(_existingLogTable)) {
          return new RoomOpenHelper.ValidationResult(false, "log_table(com.dc.angry.plugin_log.db.ILogDao.Element).\n"
                  + " Expected:\n" + _infoLogTable + "\n"
                  + " Found:\n" + _existingLogTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9234d529c7cf76d1b19fa730d955a7e1", "2385b3fcbbec2e1fb8725a9157babdf5");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only log_table is observed; there are no shadow or view tables to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "log_table");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Every row is deleted in one transaction. After it ends, a full WAL checkpoint runs, then
    // VACUUM shrinks the file when no outer transaction is open, since SQLite refuses VACUUM
    // inside a transaction.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `log_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ILogDao getEventLogDao() {
    // Double-checked locking: the unlocked read serves later calls, and the second check under the
    // lock keeps two threads from each building a DAO.
    if (_iLogDao != null) {
      return _iLogDao;
    } else {
      synchronized(this) {
        if(_iLogDao == null) {
          _iLogDao = new ILogDao_Impl(this);
        }
        return _iLogDao;
      }
    }
  }
}
