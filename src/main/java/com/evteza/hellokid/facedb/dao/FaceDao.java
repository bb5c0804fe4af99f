/*
 * Declares the Room reads and writes on the facelib table of face records. Inserts replace any row
 * with the same key. Deletes and updates match rows by primary key. The remaining methods read
 * every row, count the rows, look up one row by id and delete every row.
 */
package com.evteza.hellokid.facedb.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.evteza.hellokid.facedb.entity.FaceEntity;

import java.util.List;

@Dao
public interface FaceDao {
    /**
     * Returns the rowid of the row written; with REPLACE, a row that has the same key is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(FaceEntity faceEntity);


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveFaceEntityList(List<FaceEntity> faceEntityList);

    @Delete
    int deleteFace(FaceEntity faceEntity);

    @Delete
    void deleteFaceEntitys(List<FaceEntity> deletelist);

    /**
     * Returns the number of rows changed, which is 0 when no row matches the entity's key.
     */
    @Update
    int updateFaceEntity(FaceEntity faceEntity);

    @Query("SELECT * FROM facelib")
    List<FaceEntity> getAllFaces();

    @Query("SELECT COUNT(1) from facelib")
    int getFaceCount();

    /**
     * 总之数据库中的属性名要对应和驼峰命名的属性名表面上一样
     */
    @Query("SELECT * FROM facelib WHERE id = :id limit 1")
    FaceEntity getFaceEntityById(int id);

    /**
     * Empties facelib with no condition and returns the number of rows removed; on an empty table
     * that number is 0.
     */
    @Query("DELETE FROM facelib")
    int deleteAll();

}
