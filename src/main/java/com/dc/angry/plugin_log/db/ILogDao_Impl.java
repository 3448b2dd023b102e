/*
 * Implements the log DAO on a RoomDatabase. Insert, batch delete and the age-based clean each run
 * in their own transaction. The read walks a cursor over the newest 100 rows and fills an array.
 * Insert, delete and clean statements are built once in the constructor; the clean statement is
 * acquired and released around each call so it can be reused.
 */
package com.dc.angry.plugin_log.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ILogDao_Impl implements ILogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Element> __insertionAdapterOfElement;

  private final EntityDeletionOrUpdateAdapter<Element> __deletionAdapterOfElement;

  private final SharedSQLiteStatement __preparedStmtOfClean;

  public ILogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfElement = new EntityInsertionAdapter<Element>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite generates it; a nonzero id is inserted
        // as given, and ABORT fails the insert on a duplicate key.
        return "INSERT OR ABORT INTO `log_table` (`id`,`content`,`insert_time`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Element value) {
        stmt.bindLong(1, value.id);
        // The column is declared NOT NULL, so binding NULL here makes the insert fail with a
        // constraint error instead of storing an empty row.
        if (value.content == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.content);
        }
        stmt.bindLong(3, value.insert_time);
      }
    };
    this.__deletionAdapterOfElement = new EntityDeletionOrUpdateAdapter<Element>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on id alone; content and insert_time of the passed element play no
        // part.
        return "DELETE FROM `log_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Element value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfClean = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM [log_table] WHERE STRFTIME ('%s', 'now') * 1000 - [insert_time] > 2592000000";
        return _query;
      }
    };
  }

  @Override
  public void insert(Element element) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfElement.insert(element);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEventLogs(Element[] logs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element is deleted inside this one transaction, so either all deletions commit or
      // none do; an id not present in the table simply deletes nothing.
      __deletionAdapterOfElement.handleMultiple(logs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int clean() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClean.acquire();
    __db.beginTransaction();
    try {
      // Yields 0 when no row is old enough.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released in finally, after the transaction ends, so it returns to the
      // shared slot even when execution throws.
      __preparedStmtOfClean.release(_stmt);
    }
  }

  @Override
  public Element[] getLogElements() {
    final String _sql = "SELECT * FROM log_table ORDER BY id DESC LIMIT 100";
    // The 0 is the bind-argument count, since this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insert_time");
      // The array is sized from the cursor count so every slot is filled; an empty table gives an
      // empty array, not null.
      final Element[] _result = new Element[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final long _tmpInsert_time;
        _tmpInsert_time = _cursor.getLong(_cursorIndexOfInsertTime);
        final Element _item = new Element(_tmpContent,_tmpInsert_time);
        // id is not a constructor parameter, so it is set after construction from its own column.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      // The cursor and the query object are released in finally even if reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }
}
