package com.evteza.hellokid.facedb;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.evteza.hellokid.MyApplication;
import com.evteza.hellokid.facedb.dao.AttenDao;
import com.evteza.hellokid.facedb.dao.FaceDao;
import com.evteza.hellokid.facedb.entity.AttendanceEntity;
import com.evteza.hellokid.facedb.entity.FaceEntity;

/**
 * The app's one database: facelib (face features) and attenlib (attendance records). Room finds
 * DB_Impl by name; queries must run off the main thread.
 */
@Database(entities = {FaceEntity.class, AttendanceEntity.class}, version = 1, exportSchema = false)
public abstract class DB extends RoomDatabase {
    private static final String DB_NAME = "facedb";
    private static volatile DB instance;

    public static DB get() {
        if (instance == null) {
            synchronized (DB.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(MyApplication.getInstance(), DB.class, DB_NAME).build();
                }
            }
        }
        return instance;
    }

    public abstract FaceDao faceDao();

    public abstract AttenDao attenDao();
}
