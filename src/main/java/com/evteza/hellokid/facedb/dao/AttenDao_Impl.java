/*
 * Implements AttenDao over a RoomDatabase. Each write runs one prepared statement inside its own
 * transaction. Each read binds its arguments to a pooled query, copies the cursor columns by name
 * onto new AttendanceEntity objects, then closes the cursor and releases the query. The three
 * statement adapters are built once in the constructor and share the database handle; they hold
 * the SQL and column bindings for insert-or-replace, delete by id and update by id. A write
 * commits only if its adapter call returns without throwing; otherwise endTransaction rolls it
 * back.
 */
package com.evteza.hellokid.facedb.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evteza.hellokid.facedb.entity.AttendanceEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AttenDao_Impl implements AttenDao {
  // Database handle that every adapter and query in this class runs against; it is fixed at
  // construction.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AttendanceEntity> __insertionAdapterOfAttendanceEntity;

  private final EntityDeletionOrUpdateAdapter<AttendanceEntity> __deletionAdapterOfAttendanceEntity;

  private final EntityDeletionOrUpdateAdapter<AttendanceEntity> __updateAdapterOfAttendanceEntity;

  public AttenDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the eleven columns in the order the INSERT lists them, so each bind position must stay
    // in step with the column list.
    this.__insertionAdapterOfAttendanceEntity = new EntityInsertionAdapter<AttendanceEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so SQLite picks a new rowid. Any other id is
        // kept, and OR REPLACE then overwrites the row that already has it. For example, id 0
        // becomes a fresh id such as 8, while id 5 replaces row 5.
        return "INSERT OR REPLACE INTO `attenlib` (`id`,`ruleId`,`studentId`,`studentName`,`faceFile`,`faceUrl`,`createTime`,`latitude`,`longitude`,`status`,`markText`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttendanceEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.ruleId);
        stmt.bindLong(3, value.studentId);
        // Nullable strings are bound with bindNull, so the column stores SQL NULL instead of null
        // being passed to bindString; the same pattern covers positions 5, 6 and 11.
        if (value.studentName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.studentName);
        }
        if (value.faceFile == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.faceFile);
        }
        if (value.faceUrl == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.faceUrl);
        }
        stmt.bindLong(7, value.createTime);
        stmt.bindDouble(8, value.latitude);
        stmt.bindDouble(9, value.longitude);
        // A status of 1 is the value that getNotSyncAttenCount and getNotSyncAttenList select on.
        stmt.bindLong(10, value.status);
        if (value.markText == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.markText);
        }
      }
    };
    // Only the id is bound, so the other fields of the passed entity have no effect on which row
    // is deleted.
    this.__deletionAdapterOfAttendanceEntity = new EntityDeletionOrUpdateAdapter<AttendanceEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `attenlib` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttendanceEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfAttendanceEntity = new EntityDeletionOrUpdateAdapter<AttendanceEntity>(__db) {
      @Override
      public String createQuery() {
        // The SET list rewrites every column, including id, from the entity. OR ABORT makes a
        // constraint violation throw, and the enclosing transaction is then rolled back.
        return "UPDATE OR ABORT `attenlib` SET `id` = ?,`ruleId` = ?,`studentId` = ?,`studentName` = ?,`faceFile` = ?,`faceUrl` = ?,`createTime` = ?,`latitude` = ?,`longitude` = ?,`status` = ?,`markText` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttendanceEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.ruleId);
        stmt.bindLong(3, value.studentId);
        if (value.studentName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.studentName);
        }
        if (value.faceFile == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.faceFile);
        }
        if (value.faceUrl == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.faceUrl);
        }
        stmt.bindLong(7, value.createTime);
        stmt.bindDouble(8, value.latitude);
        stmt.bindDouble(9, value.longitude);
        stmt.bindLong(10, value.status);
        if (value.markText == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.markText);
        }
        // Parameter 12 is the WHERE id. Both it and parameter 1 come from value.id, so a row's id
        // is written back unchanged.
        stmt.bindLong(12, value.id);
      }
    };
  }

  @Override
  public long insert(final AttendanceEntity attendance) {
    // Room's check that throws if a suspending transaction is in progress; every method here runs
    // this check before it touches the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the row written; for an entity whose id was 0, this is the id SQLite
      // just assigned.
      long _result = __insertionAdapterOfAttendanceEntity.insertAndReturnId(attendance);
      // Marked successful only after the insert returns. If the insert throws, this line is
      // skipped and endTransaction in the finally block rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveAttendanceEntityList(final List<AttendanceEntity> attendanceList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure on any element undoes the
      // elements written before it. An empty list runs no statements.
      __insertionAdapterOfAttendanceEntity.insert(attendanceList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAtten(final AttendanceEntity attendance) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows changed: 1 if a row with that id existed, 0 if not.
      _total += __deletionAdapterOfAttendanceEntity.handle(attendance);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAttendanceEntityList(final List<AttendanceEntity> deletelist) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is deleted by its id within this one transaction. The per-row counts are not
      // returned.
      __deletionAdapterOfAttendanceEntity.handleMultiple(deletelist);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateAttendanceEntity(final AttendanceEntity attendance) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Returns 0 when no row has the entity's id; an update never inserts a missing row.
      _total += __updateAdapterOfAttendanceEntity.handle(attendance);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AttendanceEntity> getAllAttenList() {
    final String _sql = "SELECT * FROM attenlib";
    // Takes a pooled query with no bound arguments; the finally block gives it back with release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if the table lacks a column, so a schema that has drifted fails here and not partway
      // through a row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "studentId");
      final int _cursorIndexOfStudentName = CursorUtil.getColumnIndexOrThrow(_cursor, "studentName");
      final int _cursorIndexOfFaceFile = CursorUtil.getColumnIndexOrThrow(_cursor, "faceFile");
      final int _cursorIndexOfFaceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faceUrl");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfMarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "markText");
      // The list is presized from the cursor's row count. An empty table yields an empty list,
      // never null.
      final List<AttendanceEntity> _result = new ArrayList<AttendanceEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AttendanceEntity _item;
        _item = new AttendanceEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.ruleId = _cursor.getInt(_cursorIndexOfRuleId);
        _item.studentId = _cursor.getInt(_cursorIndexOfStudentId);
        // getString returns null for a NULL column, so text stored as NULL by the insert adapter
        // reads back as null.
        _item.studentName = _cursor.getString(_cursorIndexOfStudentName);
        _item.faceFile = _cursor.getString(_cursorIndexOfFaceFile);
        _item.faceUrl = _cursor.getString(_cursorIndexOfFaceUrl);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.markText = _cursor.getString(_cursorIndexOfMarkText);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping throws, so neither is leaked.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getNotSyncAttenCount() {
    final String _sql = "SELECT COUNT(*) FROM attenlib WHERE status == 1 ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT always produces one row; the branch that returns 0 covers only a cursor that has no
      // first row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AttendanceEntity> getNotSyncAttenList(final long miniId, final int sizes,
      final int offset) {
    final String _sql = "SELECT * FROM attenlib WHERE status == 1 AND id > ? ORDER BY id ASC LIMIT ? OFFSET ? ";
    // Three placeholders: miniId, sizes and offset, bound in that order at positions 1 to 3.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, miniId);
    _argIndex = 2;
    // sizes and offset are widened to long. In SQLite a negative LIMIT means no limit, so a
    // negative sizes returns every matching row past the offset.
    _statement.bindLong(_argIndex, sizes);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "studentId");
      final int _cursorIndexOfStudentName = CursorUtil.getColumnIndexOrThrow(_cursor, "studentName");
      final int _cursorIndexOfFaceFile = CursorUtil.getColumnIndexOrThrow(_cursor, "faceFile");
      final int _cursorIndexOfFaceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faceUrl");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfMarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "markText");
      final List<AttendanceEntity> _result = new ArrayList<AttendanceEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AttendanceEntity _item;
        _item = new AttendanceEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.ruleId = _cursor.getInt(_cursorIndexOfRuleId);
        _item.studentId = _cursor.getInt(_cursorIndexOfStudentId);
        _item.studentName = _cursor.getString(_cursorIndexOfStudentName);
        _item.faceFile = _cursor.getString(_cursorIndexOfFaceFile);
        _item.faceUrl = _cursor.getString(_cursorIndexOfFaceUrl);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.markText = _cursor.getString(_cursorIndexOfMarkText);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getAttenCount() {
    // COUNT(1) counts every row, the same as COUNT(*).
    final String _sql = "SELECT COUNT(1) from attenlib";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AttendanceEntity getAttendanceEntityById(final int id) {
    final String _sql = "SELECT * FROM attenlib WHERE id = ? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is widened to long to match the long id column.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "studentId");
      final int _cursorIndexOfStudentName = CursorUtil.getColumnIndexOrThrow(_cursor, "studentName");
      final int _cursorIndexOfFaceFile = CursorUtil.getColumnIndexOrThrow(_cursor, "faceFile");
      final int _cursorIndexOfFaceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "faceUrl");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfMarkText = CursorUtil.getColumnIndexOrThrow(_cursor, "markText");
      final AttendanceEntity _result;
      // Only the first row is read. With no match the method returns null, so callers must check
      // for null before using the result.
      if(_cursor.moveToFirst()) {
        _result = new AttendanceEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.ruleId = _cursor.getInt(_cursorIndexOfRuleId);
        _result.studentId = _cursor.getInt(_cursorIndexOfStudentId);
        _result.studentName = _cursor.getString(_cursorIndexOfStudentName);
        _result.faceFile = _cursor.getString(_cursorIndexOfFaceFile);
        _result.faceUrl = _cursor.getString(_cursorIndexOfFaceUrl);
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.markText = _cursor.getString(_cursorIndexOfMarkText);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
