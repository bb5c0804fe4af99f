/*
 * Declares the school server endpoints as a Retrofit interface. Every method POSTs to a path under
 * `schoolapi/` and carries the NeedToken marker header, which TokenInterceptor replaces with the
 * stored token. Methods that return Observable are meant to go through HTTP.request, which
 * schedules them and unwraps HttpData. Methods that return Call are executed on the caller's own
 * thread. All responses come wrapped in HttpData.
 */
package com.evteza.hellokid.http;

import com.evteza.hellokid.bean.ActiveCode;
import com.evteza.hellokid.bean.AttenRecords;
import com.evteza.hellokid.bean.AttendanceInfo;
import com.evteza.hellokid.bean.FeatureUpload;
import com.evteza.hellokid.bean.ImgUrl;
import com.evteza.hellokid.bean.ReqFaceFeature;
import com.evteza.hellokid.facedb.entity.FaceEntity;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CoreService {
    /**
     * 获取设备信息
     */
    @POST("schoolapi/device/info")
    @Headers(TokenInterceptor.HEADER_TOKEN_NEED)
    Observable<HttpData<ActiveCode>> getActiveCode(
    );



    /**
     * Sent form-encoded as the fields `rule_id` and `date`; the date format is passed through as
     * given.
     */
    @POST("schoolapi/attendance/rule_record_log")
    @FormUrlEncoded
    @Headers(TokenInterceptor.HEADER_TOKEN_NEED)
    Observable<HttpData<List<AttendanceInfo>>> getAttendanceList(@Field("rule_id") int rule_id,
                                                                 @Field("date") String date
    );

    /**
     * Takes one prebuilt multipart part, as HTTP.uploadImage builds it under the form name "file".
     */
    @Multipart
    @POST("schoolapi/upload/file")
    @Headers(TokenInterceptor.HEADER_TOKEN_NEED)
    Observable<HttpData<ImgUrl>> uploadFile(@Part MultipartBody.Part file
    );

    /**
     * Same path as uploadFile but takes a whole request body, so the caller can add extra form
     * parts such as the watermark text in HTTP.uploadImageSync.
     */
    @POST("schoolapi/upload/file")
    @Headers(TokenInterceptor.HEADER_TOKEN_NEED)
    Call<HttpData<ImgUrl>> uploadFileSync(@Body RequestBody requestBody
    );


    @POST("schoolapi/face/add")
    @Headers(TokenInterceptor.HEADER_TOKEN_NEED)
    Observable<HttpData<Object>> uploadFaceFeature(@Body FeatureUpload featureUpload
    );

    /**
     * Returns one page of face features wrapped in Pager; the request object chooses the page.
     */
    @POST("schoolapi/face/feature_list")
    @Headers(TokenInterceptor.HEADER_TOKEN_NEED)
    Observable<HttpData<Pager<FaceEntity>>> getFeatureList(@Body ReqFaceFeature reqFaceFeature
    );

    @POST("schoolapi/attendance/add")
    @Headers(TokenInterceptor.HEADER_TOKEN_NEED)
    Observable<HttpData<Object>> addAttendance(@Body AttenRecords attenRecords);


    /**
     * Blocking twin of addAttendance on the same path; the caller runs execute() and handles the
     * Response directly.
     */
    @POST("schoolapi/attendance/add")
    @Headers(TokenInterceptor.HEADER_TOKEN_NEED)
    Call<HttpData<Object>> addAttendanceSync(@Body AttenRecords attenRecords);


}
