/*
 * Implements the Room database by hand. It creates the facelib and attenlib tables, wires the
 * invalidation tracker to them and hands out one lazily made DAO of each kind. RoomOpenHelper
 * calls the delegate as the file is created, migrated or opened, and compares the identity hash
 * stored in room_master_table with the one given here. There are no migrations, type converters or
 * auto-migration specs.
 */
package com.evteza.hellokid.facedb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evteza.hellokid.facedb.dao.AttenDao;
import com.evteza.hellokid.facedb.dao.AttenDao_Impl;
import com.evteza.hellokid.facedb.dao.FaceDao;
import com.evteza.hellokid.facedb.dao.FaceDao_Impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DB as Room's annotation processor would generate it (the processor does not run in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DB_Impl extends DB {
  // Volatile, so the double-checked creation in faceDao publishes a fully built DAO.
  private volatile FaceDao _faceDao;

  private volatile AttenDao _attenDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Delegate version 1 must match the version in DB's @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // id is a plain primary key without AUTOINCREMENT, so each row's id comes from the caller.
        db.execSQL("CREATE TABLE IF NOT EXISTS `facelib` (`id` INTEGER NOT NULL, `feature` TEXT, `studentName` TEXT, PRIMARY KEY(`id`))");
        // attenlib's id is AUTOINCREMENT, so SQLite never reuses the id of a deleted record.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attenlib` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ruleId` INTEGER NOT NULL, `studentId` INTEGER NOT NULL, `studentName` TEXT, `faceFile` TEXT, `faceUrl` TEXT, `createTime` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `status` INTEGER NOT NULL, `markText` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash has to equal the identity hash passed to RoomOpenHelper below; on open Room
        // compares the two and refuses the file when they differ.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a4f1c7e2b9d3086f5e1a2c4b7d9e0f13')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Runs on a destructive migration; the callbacks are told only after both tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `facelib`");
        db.execSQL("DROP TABLE IF EXISTS `attenlib`");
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
        // mDatabase is set before the tracker starts, because the tracker does its setup through
        // this connection.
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
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a4f1c7e2b9d3086f5e1a2c4b7d9e0f13", "5c0e8d2f6b1a9c3e7d4f0a2b6c8e1d35");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Listing both tables lets queries that observe them be notified after writes; the empty maps
    // mean there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "facelib", "attenlib");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs run in one transaction, so neither table is emptied without the other.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `facelib`");
      _db.execSQL("DELETE FROM `attenlib`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A FULL checkpoint moves the write-ahead log's pages into the main file before VACUUM
      // rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this step is skipped while a caller still
      // holds one open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FaceDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AttenDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public FaceDao faceDao() {
    // Skips the lock once the DAO exists; the check inside synchronized makes sure only one DAO is
    // ever created per database.
    if (_faceDao != null) {
      return _faceDao;
    } else {
      synchronized(this) {
        if(_faceDao == null) {
          _faceDao = new FaceDao_Impl(this);
        }
        return _faceDao;
      }
    }
  }

  @Override
  public AttenDao attenDao() {
    if (_attenDao != null) {
      return _attenDao;
    } else {
      synchronized(this) {
        if(_attenDao == null) {
          _attenDao = new AttenDao_Impl(this);
        }
        return _attenDao;
      }
    }
  }
}
