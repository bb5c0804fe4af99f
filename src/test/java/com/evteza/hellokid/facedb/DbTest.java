/*
 * Tests the face and attendance tables through their DAOs, each run on a worker through onWorker,
 * since database calls block. Each test empties its table first. The attendance test checks
 * generated ids, the unsynced count and list, update by id, and that inserting an existing id
 * replaces the row. The face test checks that a second insert for the same student replaces the
 * first. record and face build minimal rows.
 */
package com.evteza.hellokid.facedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evteza.hellokid.KioskTest;
import com.evteza.hellokid.facedb.dao.AttenDao;
import com.evteza.hellokid.facedb.dao.FaceDao;
import com.evteza.hellokid.facedb.entity.AttendanceEntity;
import com.evteza.hellokid.facedb.entity.FaceEntity;

import org.junit.Test;

import java.util.List;

/** The tables the face library (7) and attendance (8, 11) keep their state in. */
public class DbTest extends KioskTest {

    @Test
    public void attendanceRowsGetIdsAndPageByStatus() {
        onWorker(() -> {
            AttenDao dao = DB.get().attenDao();
            // Removes rows left by earlier tests, so counts start from this test's own rows.
            dao.deleteAttendanceEntityList(dao.getAllAttenList());
            // With id 0 the database assigns the id, so first and second come back positive and
            // increasing.
            long first = dao.insert(record(0, 1));
            long second = dao.insert(record(0, 1));
            dao.insert(record(0, 2));
            assertTrue(first > 0 && second > first);
            // Rows with status 1 count as not synced and the status 2 row does not, so two of the
            // three rows count.
            assertEquals(2, dao.getNotSyncAttenCount());

            // first itself is excluded from the list, and the status 2 row is not unsynced, so
            // only second is returned.
            List<AttendanceEntity> afterFirst = dao.getNotSyncAttenList(first, 20, 0);
            assertEquals(1, afterFirst.size());
            assertEquals(second, afterFirst.get(0).id);

            // insert returns a long, but this lookup takes an int, hence the cast.
            AttendanceEntity stored = dao.getAttendanceEntityById((int) first);
            stored.status = 2;
            stored.faceUrl = "http://example/face.jpg";
            assertEquals(1, dao.updateAttendanceEntity(stored));
            assertEquals("http://example/face.jpg", dao.getAttendanceEntityById((int) first).faceUrl);

            // Inserting with second's existing id replaces that row and returns the same id. With
            // status -1 no row is left unsynced, and the total stays 3.
            assertEquals(second, dao.insert(record(second, -1)));
            assertEquals(0, dao.getNotSyncAttenCount());
            assertEquals(3, dao.getAttenCount());
            // An unknown id gives null rather than an exception.
            assertNull(dao.getAttendanceEntityById(Integer.MAX_VALUE));
            return null;
        });
    }

    @Test
    public void facesReplaceByStudentAndClear() {
        onWorker(() -> {
            FaceDao dao = DB.get().faceDao();
            dao.deleteAll();
            dao.insert(face(7, "小红"));
            // Same student 7 again: the row is replaced, so there are two faces, not three, and
            // the later name is kept.
            dao.insert(face(7, "小红红"));
            dao.insert(face(8, "小明"));
            assertEquals(2, dao.getFaceCount());
            assertEquals("小红红", dao.getFaceEntityById(7).getStudentName());
            assertEquals("AAEC", dao.getFaceEntityById(7).getValue());
            // deleteAll returns the number of rows it removed.
            assertEquals(2, dao.deleteAll());
            assertTrue(dao.getAllFaces().isEmpty());
            return null;
        });
    }

    private static AttendanceEntity record(long id, int status) {
        AttendanceEntity entity = new AttendanceEntity();
        entity.id = id;
        entity.ruleId = 1;
        entity.studentId = 7;
        entity.status = status;
        return entity;
    }

    private static FaceEntity face(int studentId, String name) {
        FaceEntity face = new FaceEntity();
        face.setStudentId(studentId);
        face.setStudentName(name);
        face.setValue("AAEC");
        return face;
    }
}
