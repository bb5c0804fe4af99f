/*
 * Stores and reads face records in the `facelib` table through Room, mapping the columns `id`,
 * `feature` and `studentName` to a FaceEntity's studentId, value and studentName. The constructor
 * builds four statement holders once: insert, delete by id, update by id, and delete all. Each
 * write method then runs one of them inside its own transaction. Each read method builds a pooled
 * query, runs it through DBUtil and copies cursor rows into FaceEntity objects. Every method first
 * calls Room's check against running inside a suspending transaction, and frees its statement or
 * cursor in a `finally` block.
 */
package com.evteza.hellokid.facedb.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evteza.hellokid.facedb.entity.FaceEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FaceDao_Impl implements FaceDao {
  // Database that owns every transaction and query below; all four statement holders are bound to
  // it.
  private final RoomDatabase __db;

  // INSERT OR REPLACE means a row whose id already exists is replaced rather than rejected, e.g.
  // inserting id 7 twice leaves one row holding the second feature.
  private final EntityInsertionAdapter<FaceEntity> __insertionAdapterOfFaceEntity;

  // Deletes match on id alone, so only the entity's studentId matters here.
  private final EntityDeletionOrUpdateAdapter<FaceEntity> __deletionAdapterOfFaceEntity;

  // Updates use OR ABORT, so a constraint conflict aborts the statement instead of replacing a
  // row.
  private final EntityDeletionOrUpdateAdapter<FaceEntity> __updateAdapterOfFaceEntity;

  // One shared statement for deleteAll, reused across calls through acquire/release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FaceDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFaceEntity = new EntityInsertionAdapter<FaceEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `facelib` (`id`,`feature`,`studentName`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final FaceEntity value) {
        // Parameter positions follow the column list in createQuery: 1 is id, 2 is feature, 3 is
        // studentName.
        stmt.bindLong(1, value.getStudentId());
        // Null strings are bound with bindNull rather than passed to bindString, so a null field
        // is stored as SQL NULL.
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        if (value.getStudentName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStudentName());
        }
      }
    };
    this.__deletionAdapterOfFaceEntity = new EntityDeletionOrUpdateAdapter<FaceEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `facelib` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final FaceEntity value) {
        // The only bound parameter is the id in the WHERE clause.
        stmt.bindLong(1, value.getStudentId());
      }
    };
    this.__updateAdapterOfFaceEntity = new EntityDeletionOrUpdateAdapter<FaceEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `facelib` SET `id` = ?,`feature` = ?,`studentName` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final FaceEntity value) {
        stmt.bindLong(1, value.getStudentId());
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        if (value.getStudentName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStudentName());
        }
        // Parameter 4 is the WHERE key and carries the same id as parameter 1, so an update
        // rewrites the row that already has this id and leaves its id unchanged.
        stmt.bindLong(4, value.getStudentId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row is removed.
        final String _query = "DELETE from facelib";
        return _query;
      }
    };
  }

  @Override
  public long insert(final FaceEntity faceEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid that SQLite reports for the written row, or -1 when no row was inserted.
      final long _result = __insertionAdapterOfFaceEntity.insertAndReturnId(faceEntity);
      // Must run before endTransaction; if an exception skips it, endTransaction rolls back
      // instead of committing.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveFaceEntityList(final List<FaceEntity> faceEntityList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so one failing entity rolls back every
      // insert in the list.
      __insertionAdapterOfFaceEntity.insert(faceEntityList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteFace(final FaceEntity faceEntity) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted: 0 when no row has this id, otherwise 1.
      _total += __deletionAdapterOfFaceEntity.handle(faceEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFaceEntitys(final List<FaceEntity> deletelist) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is deleted by id in the same transaction; the per-row counts are not returned.
      __deletionAdapterOfFaceEntity.handleMultiple(deletelist);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateFaceEntity(final FaceEntity faceEntity) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns 0 when no row has the entity's id, so callers can tell that nothing was updated.
      _total += __updateAdapterOfFaceEntity.handle(faceEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Result is the number of rows removed, e.g. 12 when the table held 12 faces.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<FaceEntity> getAllFaces() {
    final String _sql = "SELECT * FROM facelib";
    // The query object comes from a pool with zero bind arguments and goes back to the pool in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once before the loop; a missing column throws here, before
      // any row is read.
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "feature");
      final int _cursorIndexOfStudentName = CursorUtil.getColumnIndexOrThrow(_cursor, "studentName");
      // Pre-sizes the list to the row count; an empty table returns an empty list, not null.
      final List<FaceEntity> _result = new ArrayList<FaceEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FaceEntity _item;
        _item = new FaceEntity();
        final int _tmpStudentId;
        _tmpStudentId = _cursor.getInt(_cursorIndexOfStudentId);
        _item.setStudentId(_tmpStudentId);
        final String _tmpValue;
        // getString yields null for a NULL column, so null features and names read back as null.
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        _item.setValue(_tmpValue);
        final String _tmpStudentName;
        _tmpStudentName = _cursor.getString(_cursorIndexOfStudentName);
        _item.setStudentName(_tmpStudentName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getFaceCount() {
    final String _sql = "SELECT COUNT(1) from facelib";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // COUNT returns a single row; if the cursor has no row, 0 is returned.
      if(_cursor.moveToFirst()) {
        final int _result = _cursor.getInt(0);
        return _result;
      } else {
        return 0;
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FaceEntity getFaceEntityById(final int id) {
    final String _sql = "SELECT * FROM facelib WHERE id = ? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the id to the single `?` at position 1.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "feature");
      final int _cursorIndexOfStudentName = CursorUtil.getColumnIndexOrThrow(_cursor, "studentName");
      final FaceEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new FaceEntity();
        final int _tmpStudentId;
        _tmpStudentId = _cursor.getInt(_cursorIndexOfStudentId);
        _result.setStudentId(_tmpStudentId);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        _result.setValue(_tmpValue);
        final String _tmpStudentName;
        _tmpStudentName = _cursor.getString(_cursorIndexOfStudentName);
        _result.setStudentName(_tmpStudentName);
      } else {
        // Returns null when no row has this id, so callers must check before use.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
