// Stand-in for the school's REST API (the server behind CoreService), which can't be had here.
// Serves the app's wire format on a loopback port (okhttp's MockWebServer does the HTTP) and
// answers from what it was sent, kept in memory: uploaded files (served back by URL), registered
// face features, attendance records per rule. Every API call must carry the token it was started
// with.
package schoolapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class SchoolApiServer extends Dispatcher {
    public static final int CODE_OK = 200;
    public static final int CODE_TOKEN_FAILURE = 401;
    public static final int CODE_UNKNOWN_STUDENT = 70001;

    private final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    private final String token;
    private final String activationCode;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> watermarks = new HashMap<>();
    /** studentId -> {studentId, studentName, feature, faceImage} */
    private final Map<Integer, JsonObject> faces = new LinkedHashMap<>();
    /** ruleId -> records as sent, with the student's name */
    private final Map<Integer, List<JsonObject>> records = new HashMap<>();

    public SchoolApiServer(String token, String activationCode) {
        this.token = token;
        this.activationCode = activationCode;
        server.setDispatcher(this);
    }

    /**
     * Starts on a loopback port; the answer is the base URL for HttpAPI.BASE_URL.
     */
    public String start() throws IOException {
        server.start();
        return server.url("/").toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public synchronized String watermarkOf(String url) {
        return watermarks.get(url.substring(url.lastIndexOf('/') + 1));
    }

    public synchronized List<JsonObject> recordsOf(int ruleId) {
        return new ArrayList<>(records.getOrDefault(ruleId, new ArrayList<>()));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            return new MockResponse().setBody(new Buffer().write(files.get(path.substring(7))));
        }
        if (!token.equals(request.getHeader("token"))) {
            return answer(CODE_TOKEN_FAILURE, "登录已过期，请重新登录", null);
        }
        byte[] body = request.getBody().readByteArray();
        String type = String.valueOf(request.getHeader("Content-Type"));
        Map<String, String> form = type.startsWith("multipart/") ? new HashMap<>() : form(new String(body, StandardCharsets.UTF_8));
        switch (path) {
            case "/schoolapi/device/info": {
                JsonObject data = new JsonObject();
                data.addProperty("activationCode", activationCode);
                return answer(CODE_OK, "ok", data);
            }
            case "/schoolapi/upload/file": {
                Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
                String name = files.size() + "_" + System.currentTimeMillis() + ".jpg";
                files.put(name, parts.get("file"));
                if (parts.containsKey("watermark_text")) {
                    watermarks.put(name, new String(parts.get("watermark_text"), StandardCharsets.UTF_8));
                }
                JsonObject data = new JsonObject();
                data.addProperty("url", server.url("/files/" + name).toString());
                return answer(CODE_OK, "ok", data);
            }
            case "/schoolapi/face/add": {
                JsonObject face = new JsonObject();
                int studentId = Integer.parseInt(form.get("studentId"));
                face.addProperty("studentId", studentId);
                face.addProperty("studentName", form.get("studentName"));
                face.addProperty("feature", form.get("feature"));
                face.addProperty("faceImage", form.get("faceImage"));
                faces.put(studentId, face);
                return answer(CODE_OK, "ok", face);
            }
            case "/schoolapi/face/feature_list": {
                int page = Integer.parseInt(form.get("page"));
                int size = Integer.parseInt(form.get("size"));
                List<JsonObject> all = new ArrayList<>(faces.values());
                JsonArray items = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
                    items.add(all.get(i));
                }
                JsonObject pager = new JsonObject();
                pager.add("data", items);
                pager.addProperty("currentPage", page);
                pager.addProperty("perPage", size);
                pager.addProperty("total", all.size());
                pager.addProperty("lastPage", Math.max(1, (all.size() + size - 1) / size));
                pager.addProperty("has_more", page * size < all.size());
                return answer(CODE_OK, "ok", pager);
            }
            case "/schoolapi/attendance/add": {
                int ruleId = Integer.parseInt(form.get("rule_id"));
                JsonArray refused = new JsonArray();
                for (JsonElement element : JsonParser.parseString(form.get("records")).getAsJsonArray()) {
                    JsonObject record = element.getAsJsonObject();
                    JsonObject face = faces.get(record.get("studentId").getAsInt());
                    if (face == null) {
                        refused.add(record);
                    } else {
                        record.add("studentName", face.get("studentName"));
                        records.computeIfAbsent(ruleId, k -> new ArrayList<>()).add(record);
                    }
                }
                // refused records come back as the data; an accepted batch has none
                return refused.size() > 0 ? answer(CODE_UNKNOWN_STUDENT, "学生不存在", refused)
                        : answer(CODE_OK, "ok", null);
            }
            case "/schoolapi/attendance/rule_record_log": {
                JsonArray list = new JsonArray();
                for (JsonObject record : recordsOf(Integer.parseInt(form.get("rule_id")))) {
                    if (record.get("createTime").getAsString().startsWith(form.get("date"))) {
                        JsonObject info = new JsonObject();
                        info.add("studentId", record.get("studentId"));
                        info.add("studentName", record.get("studentName"));
                        info.add("faceImage", record.get("imageUrl"));
                        info.add("createTime", record.get("createTime"));
                        list.add(info);
                    }
                }
                return answer(CODE_OK, "ok", list);
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse answer(int code, String message, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        json.add("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(json));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /**
     * The parts of a multipart/form-data body by their name.
     */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
