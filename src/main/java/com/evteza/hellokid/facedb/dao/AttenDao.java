/*
 * Declares the Room reads and writes on the attenlib table of attendance rows. Inserts replace any
 * row with the same key. Deletes and updates match rows by id. Reads cover every row, a total
 * count, a count of rows whose status is 1, a paged read of those rows in id order, and a lookup
 * by id.
 */
package com.evteza.hellokid.facedb.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.evteza.hellokid.facedb.entity.AttendanceEntity;

import java.util.List;

@Dao
public interface AttenDao {
    /**
     * Returns the rowid of the written row. With REPLACE, an existing row that has the same key is
     * deleted first and then the new row is written in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(AttendanceEntity attendance);


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveAttendanceEntityList(List<AttendanceEntity> attendanceList);

    @Delete
    int deleteAtten(AttendanceEntity attendance);

    @Delete
    void deleteAttendanceEntityList(List<AttendanceEntity> deletelist);

    @Update
    int updateAttendanceEntity(AttendanceEntity attendance);

    @Query("SELECT * FROM attenlib")
    List<AttendanceEntity> getAllAttenList();

    @Query("SELECT COUNT(*) FROM attenlib WHERE status == 1 ")
    int getNotSyncAttenCount();

    /**
     * Two paging styles work here. A caller can pass the last id it received as miniId with offset
     * 0, or keep miniId fixed and raise offset by sizes for each page. For example, miniId 100
     * with sizes 50 returns at most 50 rows, all with id 101 or higher.
     */
    @Query("SELECT * FROM attenlib WHERE status == 1 AND id > :miniId ORDER BY id ASC LIMIT :sizes OFFSET :offset ")
    List<AttendanceEntity> getNotSyncAttenList(long miniId,int sizes,int offset);

    @Query("SELECT COUNT(1) from attenlib")
    int getAttenCount();

    @Query("SELECT * FROM attenlib WHERE id = :id limit 1")
    AttendanceEntity getAttendanceEntityById(int id);
}
