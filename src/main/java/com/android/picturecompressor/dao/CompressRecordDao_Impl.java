/*
 * Stores and reads compression records (id, image name, date) in the CompressRecord table through
 * Room. The constructor builds one insert statement, two delete statements and no query; the write
 * methods each run their statement inside a transaction, and the read method maps every row back
 * into a record. Every method first asserts that no suspending transaction is in progress, so they
 * are meant for blocking callers.
 */
package com.android.picturecompressor.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.android.picturecompressor.model.CompressRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class CompressRecordDao_Impl implements CompressRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CompressRecord> __insertionAdapterOfCompressRecord;

  private final EntityDeletionOrUpdateAdapter<CompressRecord> __deletionAdapterOfCompressRecord;

  /**
   * One compiled statement is shared across calls; each call must acquire it and release it after
   * use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRecordByName;

  public CompressRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCompressRecord = new EntityInsertionAdapter<CompressRecord>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is sent as NULL, so a record whose id is unset gets a key chosen by the
        // database instead of 0. OR REPLACE makes a record with an existing id replace its row.
        return "INSERT OR REPLACE INTO `CompressRecord` (`id`,`imageName`,`date`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CompressRecord value) {
        // The id is always bound as a number, so an unset id of 0 reaches the nullif in the insert
        // query.
        stmt.bindLong(1, value.getId());
        if (value.getImageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImageName());
        }
        if (value.getDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate());
        }
      }
    };
    // Deletion matches on id alone, so the name and date of the passed record play no part.
    this.__deletionAdapterOfCompressRecord = new EntityDeletionOrUpdateAdapter<CompressRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `CompressRecord` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CompressRecord value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteRecordByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from CompressRecord where imageName = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertRecord(final CompressRecord compressRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite reports for the written row, such as the key it generated when
      // the id was 0.
      final long _result = __insertionAdapterOfCompressRecord.insertAndReturnId(compressRecord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRecord(final CompressRecord compressRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows is discarded; a record whose id matches no row deletes nothing
      // without error.
      __deletionAdapterOfCompressRecord.handle(compressRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteRecordByName(final String fileName) {
    __db.assertNotSuspendingTransaction();
    // The statement is released in the finally block after the transaction ends, so it returns to
    // reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRecordByName.acquire();
    int _argIndex = 1;
    // A null name binds NULL, and imageName = NULL is never true in SQL, so nothing is deleted and
    // 0 is returned.
    if (fileName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileName);
    }
    __db.beginTransaction();
    try {
      // Every row with a matching name is removed, so two records sharing a name give a result of
      // 2.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRecordByName.release(_stmt);
    }
  }

  @Override
  public List<CompressRecord> queryAllRecord() {
    final String _sql = "select * from CompressRecord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the order that select * returns does not matter; a missing
      // column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfImageName = CursorUtil.getColumnIndexOrThrow(_cursor, "imageName");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      // The list is sized to the row count, and an empty table yields an empty list.
      final List<CompressRecord> _result = new ArrayList<CompressRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CompressRecord _item;
        final String _tmpImageName;
        _tmpImageName = _cursor.getString(_cursorIndexOfImageName);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        // The constructor takes only name and date, so the id is set from the row afterwards.
        _item = new CompressRecord(_tmpImageName,_tmpDate);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and query object are freed even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
