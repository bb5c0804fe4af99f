/*
 * Tests of the HTTP layer against the local school API server and a separate MockWebServer. They
 * cover the token interceptor and how HTTP.request splits results into success, server failure,
 * logout and network error. They also cover the HttpData deserializer's handling of data it cannot
 * read, and the form encoding of request beans. Blocking requests run through onWorker.
 * Asynchronous ones are waited on with await, which also drains the main looper where callbacks
 * arrive. The stored net_token is re-encoded to switch between a valid and an expired login, and
 * NativeMsgs counts the EventBus messages that a logout posts.
 */
package com.evteza.hellokid.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evteza.hellokid.KioskTest;
import com.evteza.hellokid.MyApplication;
import com.evteza.hellokid.bean.ActiveCode;
import com.evteza.hellokid.bean.AttenRecords;
import com.evteza.hellokid.bean.AttendanceRecord;
import com.evteza.hellokid.event.NativeMsg;
import com.evteza.hellokid.http.gson.GsonHolder;
import com.evteza.hellokid.http.gson.HttpDataDeserializer;
import com.evteza.hellokid.manager.LocalManager;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Converter;
import retrofit2.converter.gson.MyGsonConverterFactory;

/** The HTTP rules every call to the school's server goes through. */
public class HttpTest extends KioskTest {

    /**
     * EventBus subscriber that collects every NativeMsg posted while it is registered.
     */
    public static class NativeMsgs {
        final List<NativeMsg> got = new ArrayList<>();

        @Subscribe
        public void on(NativeMsg msg) {
            got.add(msg);
        }
    }

    @Test
    public void tokenInterceptorSendsStoredTokenInsteadOfNeedToken() throws Exception {
        // A second server, so the interceptor is seen on a request that is not built through
        // Retrofit.
        MockWebServer other = new MockWebServer();
        other.enqueue(new MockResponse());
        other.start();
        // NeedToken only marks the request. The interceptor must drop it and add the stored token
        // under the token header.
        Request request = new Request.Builder().url(other.url("/")).header("NeedToken", "true").build();
        // execute() blocks, so it runs on a worker. Closing the response releases the connection.
        onWorker(() -> {
            HttpAPI.getHttpClient().newCall(request).execute().close();
            return null;
        });
        RecordedRequest recorded = other.takeRequest();
        assertEquals(TOKEN, recorded.getHeader("token"));
        assertNull(recorded.getHeader("NeedToken"));
        other.shutdown();
    }

    @Test
    public void requestGivesDataOrLogoutOrFailure() {
        // Outcomes build up over the four cases below, so each await waits for the list to reach
        // the next size and then reads the newest entry.
        List<Object> outcomes = new ArrayList<>();
        HttpDataCallback<ActiveCode> callback = new HttpDataCallback<ActiveCode>() {
            @Override
            public void onSucceed(ActiveCode data) {
                outcomes.add(data.activationCode);
            }

            @Override
            public void onFailure(HttpData<ActiveCode> httpData) {
                outcomes.add(httpData.getCode());
            }

            @Override
            public void onError(Throwable t) {
                outcomes.add(t.getClass());
            }
        };
        // With the valid stored token, the server answers with data and onSucceed records the
        // activation code.
        HTTP.request(MyApplication.getInstance(), HttpAPI.getCoreService().getActiveCode(), callback);
        await(() -> outcomes.size() == 1);
        assertEquals(ACTIVATION_CODE, outcomes.get(0));

        NativeMsgs msgs = new NativeMsgs();
        EventBus.getDefault().register(msgs);
        // With an expired token, one logout NativeMsg is posted and none of the three callbacks
        // runs, so outcomes stays at size 1. The fourth argument runs when the request is over,
        // which gives await something to wait on.
        LocalManager.getInstance().kv.encode("net_token", "expired");
        boolean[] finished = {false};
        HTTP.request(MyApplication.getInstance(), HttpAPI.getCoreService().getActiveCode(), callback, () -> finished[0] = true);
        await(() -> finished[0]);
        EventBus.getDefault().unregister(msgs);
        assertEquals(1, msgs.got.size());
        assertEquals("logout", msgs.got.get(0).cmd);
        assertEquals(1, outcomes.size());

        LocalManager.getInstance().kv.encode("net_token", TOKEN);
        // Student id -5 is unknown to the server. Its code 70001 arrives through onFailure, not
        // onError.
        AttenRecords unknownStudent = new AttenRecords(Collections.singletonList(new AttendanceRecord(-5, "u", 0)), 1);
        // This callback overrides only onSucceed and onFailure, so HttpDataCallback must already
        // provide onError.
        HTTP.request(MyApplication.getInstance(), HttpAPI.getCoreService().addAttendance(unknownStudent), new HttpDataCallback<Object>() {
            @Override
            public void onSucceed(Object data) {
                outcomes.add("succeeded");
            }

            @Override
            public void onFailure(HttpData<Object> httpData) {
                outcomes.add(httpData.getCode());
            }
        });
        await(() -> outcomes.size() == 2);
        assertEquals(70001, outcomes.get(1));

        // a network error reaches onError and nothing else: no error is left over to crash the app
        List<Throwable> uncaught = new ArrayList<>();
        // Collects any error RxJava would otherwise send to the thread's uncaught handler. The
        // reset in finally restores the default for later tests.
        RxJavaPlugins.setErrorHandler(uncaught::add);
        try {
            networkFailsOnceFor("getActiveCode");
            // getCoreService is called after networkFailsOnceFor, so this request goes through the
            // proxy and gets a ConnectException.
            HTTP.request(MyApplication.getInstance(), HttpAPI.getCoreService().getActiveCode(), callback);
            await(() -> outcomes.size() == 3);
            assertEquals(ConnectException.class, outcomes.get(2));
            assertTrue(uncaught.isEmpty());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void failureWithUnreadableDataStillArrives() {
        // newBuilder works on a copy, so registering the deserializer leaves the shared Gson
        // unchanged.
        Gson gson = GsonHolder.getGson().newBuilder().registerTypeAdapter(HttpData.class, new HttpDataDeserializer()).create();
        Type type = new TypeToken<HttpData<ActiveCode>>() {
        }.getType();
        // With code 500, string data that cannot be read as ActiveCode is dropped, and code and
        // message still arrive.
        HttpData<ActiveCode> failure = gson.fromJson("{\"code\":500,\"message\":\"服务器错误\",\"data\":\"oops\"}", type);
        assertEquals(500, failure.getCode());
        assertEquals("服务器错误", failure.getMessage());
        // With code 200, the same unreadable data is an error and parsing throws.
        assertThrows(RuntimeException.class, () -> gson.fromJson("{\"code\":200,\"message\":\"ok\",\"data\":\"oops\"}", type));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestBeansGoOutAsFormFieldsUnderTheirWireNames() throws Exception {
        // The request converter ignores its annotations and Retrofit argument, so empty arrays and
        // null are enough here.
        Converter<Object, ?> converter = (Converter<Object, ?>) MyGsonConverterFactory.create(GsonHolder.getGson())
                .requestBodyConverter(AttenRecords.class, new Annotation[0], new Annotation[0], null);
        AttendanceRecord record = new AttendanceRecord(3, "http://example/a.jpg", 0);
        FormBody form = (FormBody) converter.convert(new AttenRecords(Collections.singletonList(record), 7));
        // Each field of the bean becomes one form field, in order: the record list as a JSON array
        // string under records, and rule id 7 as the plain text "7" under rule_id.
        assertEquals(2, form.size());
        assertEquals("records", form.name(0));
        assertEquals(3, JsonParser.parseString(form.value(0)).getAsJsonArray().get(0).getAsJsonObject().get("studentId").getAsInt());
        assertEquals("rule_id", form.name(1));
        assertEquals("7", form.value(1));
        assertTrue(form.value(0).contains("http://example/a.jpg"));
    }
}
