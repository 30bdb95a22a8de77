/*
 * Keeps compression records in a single SQLite table of image name, date and auto-increment id,
 * and hands out one shared DAO for it. Room's open helper drives the inner delegate:
 * createAllTables runs on a new file, onValidateSchema compares the live table with the expected
 * columns, and onOpen stores the handle and starts change tracking, each passing the event on to
 * any registered callbacks. clearAllTables empties the table inside a transaction and then
 * compacts the file. compressRecordDao builds the DAO lazily, at most once, under the instance
 * lock.
 */
package com.android.picturecompressor.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.android.picturecompressor.dao.CompressRecordDao;
import com.android.picturecompressor.dao.CompressRecordDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Room looks this class up by name when AppDatabase is built; it creates and checks the schema of
 * the CompressRecord entity and hands out the DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written only under the lock in compressRecordDao; volatile so the unlocked first read there
  // sees a fully built DAO or null, never a half-built one.
  private volatile CompressRecordDao _compressRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 1 given to the delegate is the schema version; the two IDENTITY_HASH arguments after the
    // delegate are what the open helper compares with the hash stored in the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Columns must match onValidateSchema exactly; with AUTOINCREMENT SQLite never reuses the
        // id of a deleted row, so record ids only grow.
        db.execSQL("CREATE TABLE IF NOT EXISTS `CompressRecord` (`imageName` TEXT NOT NULL, `date` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single hash row, so running creation again adds
        // no duplicate.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[] {IDENTITY_HASH});
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Used for destructive migration: the table and its records are dropped before the
        // callbacks are told.
        db.execSQL("DROP TABLE IF EXISTS `CompressRecord`");
        // The callback list is read once into a local and may be null when none were registered,
        // hence the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The handle is stored and the invalidation tracker installed before any callback runs, so
        // callbacks already see a working database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Expected shape: three non-null columns, id as primary key at position 1, and no foreign
        // keys or indices.
        final HashMap<String, TableInfo.Column> _columnsCompressRecord = new HashMap<String, TableInfo.Column>(3);
        _columnsCompressRecord.put("imageName", new TableInfo.Column("imageName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressRecord.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompressRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoCompressRecord = new TableInfo("CompressRecord", _columnsCompressRecord, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingCompressRecord = TableInfo.read(db, "CompressRecord");
        // Any difference in a column's name, type, nullability or key position fails validation,
        // and the message shows the expected and found tables side by side.
        if (!_infoCompressRecord.equals(_existingCompressRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "CompressRecord(com.android.picturecompressor.model.CompressRecord).\n"
                  + " Expected:\n" + _infoCompressRecord + "\n"
                  + " Found:\n" + _existingCompressRecord);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * Stands for the schema of version 1; Room refuses a database file written under another hash.
   */
  private static final String IDENTITY_HASH = "compress-record-schema-1";

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no shadow tables or views; only CompressRecord is
    // tracked, so observers hear about writes to that table alone.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CompressRecord");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // endTransaction sits in finally, so a failing DELETE is rolled back and the transaction
      // still ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CompressRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves write-ahead-log pages into the main file first; VACUUM runs only when
      // no outer transaction is open, because SQLite rejects VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CompressRecordDao compressRecordDao() {
    // Double-checked locking: the common path returns without locking, and the second check inside
    // the lock stops two threads from each building a DAO.
    if (_compressRecordDao != null) {
      return _compressRecordDao;
    }
    synchronized (this) {
      if (_compressRecordDao == null) {
        _compressRecordDao = new CompressRecordDao_Impl(this);
      }
      return _compressRecordDao;
    }
  }
}
