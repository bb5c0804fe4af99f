/*
 * Sends attendance records to the server and keeps a local copy of each one so failed sends can be
 * retried. A new record goes through three steps on a worker thread: upload its face image, post
 * the record with the returned image URL, then save it with a status that shows the result. The
 * retry pass pages through unsynced rows and repeats only the missing steps, reusing a saved image
 * URL. Its optional Runnable always runs when the pass ends.
 */
package com.evteza.hellokid.utils;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.idl.face.main.utils.ThreadUtils;
import com.evteza.hellokid.bean.AttenRecords;
import com.evteza.hellokid.bean.AttendanceRecord;
import com.evteza.hellokid.facedb.DB;
import com.evteza.hellokid.facedb.entity.AttendanceEntity;
import com.evteza.hellokid.http.HTTP;
import com.evteza.hellokid.http.HttpAPI;
import com.evteza.hellokid.http.HttpData;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public class AttenUtils {
    private static final String TAG = "AttenUtils";

    private AttenUtils() {
    }

    public static void uploadNewAttendance(final AttendanceEntity attendance) {
        // All network calls below are blocking, so the whole sequence runs on a worker thread and
        // the caller returns at once.
        ThreadUtils.runOnWorker(() -> {
            try {
                // 1. 上传图片
                String imageUrl = HTTP.uploadImageSync(new File(attendance.faceFile),attendance.markText);

                if (!TextUtils.isEmpty(imageUrl)) {
                    // 2. 上传记录
                    AttendanceRecord record = new AttendanceRecord(attendance.studentId,imageUrl,attendance.createTime);
                    record.setLocation(attendance.latitude,attendance.longitude);
                    AttenRecords body = new AttenRecords(Collections.singletonList(record),attendance.ruleId);

                    // execute() blocks until the server responds; an I/O failure here jumps to the
                    // IOException handler.
                    Response<HttpData<Object>> response = HttpAPI.getCoreService().addAttendanceSync(body).execute();
                    // 3. 处理响应
                    if (response.isSuccessful() && response.body() != null && response.body().isSucceed()) {
                        attendance.faceUrl = imageUrl;
                        attendance.status = 2; // 已上传
                        DB.get().attenDao().insert(attendance);
                    } else {
                        // The image URL is kept even on failure, so a retry posts the record again
                        // without re-uploading the image.
                        attendance.faceUrl = imageUrl;
                        // Only code 70001 with non-null data marks the record -1; any other
                        // failure keeps its initial status so the retry pass can try again.
                        if (response.body() != null && response.body().getData() != null && response.body().getCode() == 70001) {
                            Cat.i(TAG, "upnew" + response.body().getMessage() + "/" + attendance);
                            attendance.status = -1; // 上传失败
                        }
                        DB.get().attenDao().insert(attendance);
                    }
                } else {
                    // 图片上传失败，直接入库
                    DB.get().attenDao().insert(attendance);
                }
            } catch (IOException e) {
                // 网络异常，直接入库，稍后补传
                Log.e(TAG, "uploadNewAttendance: ", e);
                // Network errors still save the record so it is not lost.
                DB.get().attenDao().insert(attendance);
            } catch (Exception e) {
                // Any other exception skips the insert entirely, so that record is not kept
                // locally.
                Log.e(TAG, "uploadNewAttendance: ", e);
            }
        });
    }

    public static void uploadNotSyncAttendance(final Runnable runnable) {
        ThreadUtils.runOnWorker(() -> {
            try {
                // Cursor for paging: each query passes the id of the last row already handled, a
                // page size of 20 and 0.
                long lastId = 0;
                while (true) {
                    // The loop ends only when a query returns null or an empty page.
                    List<AttendanceEntity> attendanceEntities = DB.get().attenDao().getNotSyncAttenList(lastId, 20, 0);
                    if (attendanceEntities == null || attendanceEntities.isEmpty()) break;

                    Log.i(TAG, "uploadNotSyncAttendance: " + attendanceEntities.size());
                    for (AttendanceEntity attendance : attendanceEntities) {
                        // Advanced before any network call, so a row that fails here is not
                        // fetched again in this pass but stays unsynced for the next one.
                        lastId = attendance.id;
                        // Rows with no saved image URL need the image uploaded first; rows with
                        // one skip straight to posting the record.
                        if (TextUtils.isEmpty(attendance.faceUrl)) {
                            String imageUrl = HTTP.uploadImageSync(new File(attendance.faceFile),attendance.markText);
                            // If the image upload fails again, nothing is written and the row is
                            // left as it was.
                            if (!TextUtils.isEmpty(imageUrl)) {
                                AttendanceRecord record = new AttendanceRecord(attendance.studentId, imageUrl, attendance.createTime);
                                record.setLocation(attendance.latitude,attendance.longitude);
                                AttenRecords body = new AttenRecords(Collections.singletonList(record),attendance.ruleId);
                                Response<HttpData<Object>> response = HttpAPI.getCoreService().addAttendanceSync(body).execute();
                                if (response.isSuccessful() && response.body() != null && response.body().isSucceed()) {
                                    attendance.faceUrl = imageUrl;
                                    attendance.status = 2; // 已上传
                                    DB.get().attenDao().updateAttendanceEntity(attendance);
                                } else {
                                    // Saves the new image URL even when posting fails, so the next
                                    // pass skips the image upload.
                                    attendance.faceUrl = imageUrl;
                                    if (response.body() != null && response.body().getData() != null && response.body().getCode() == 70001) {
                                        Cat.i(TAG, "upnot" + response.body().getMessage() + "/" + attendance);
                                        attendance.status = -1; // 上传失败
                                    }
                                    DB.get().attenDao().updateAttendanceEntity(attendance);
                                }
                            }
                        } else {
                            // Reuses the saved URL; the local image file is not read again.
                            AttendanceRecord record = new AttendanceRecord(attendance.studentId, attendance.faceUrl,attendance.createTime);
                            record.setLocation(attendance.latitude,attendance.longitude);
                            AttenRecords body = new AttenRecords(Collections.singletonList(record),attendance.ruleId);

                            Response<HttpData<Object>> response = HttpAPI.getCoreService().addAttendanceSync(body).execute();
                            if (response.isSuccessful() && response.body() != null && response.body().isSucceed()) {
                                attendance.status = 2; // 已上传
                                DB.get().attenDao().updateAttendanceEntity(attendance);
                            } else if (response.body() != null && response.body().getData() != null && response.body().getCode() == 70001) {
                                Cat.i(TAG, "upnot" + response.body().getMessage() + "/" + attendance);
                                attendance.status = -1; // 上传失败
                                DB.get().attenDao().updateAttendanceEntity(attendance);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // One exception stops the whole pass; the rows not reached stay unsynced.
                Cat.e(TAG, "uploadNotSyncAttendance", e);
            } finally {
                // Runs on the worker thread after every pass, whether it finished or was stopped
                // by an exception.
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }
}
