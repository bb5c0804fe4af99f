/*
 * Turns a JSON element into an HttpData result through the shared Gson and logs any result that
 * reports failure. If that parse throws on a JSON object, it parses again without the data field
 * and returns the second result only when it reports failure; otherwise the first exception is
 * rethrown.
 */
package com.evteza.hellokid.http.gson;

import com.evteza.hellokid.http.HttpData;
import com.evteza.hellokid.utils.AppUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * <pre>
 *     desc   : GSON 数据格式化解析
 * </pre>
 */
public class HttpDataDeserializer implements JsonDeserializer<HttpData<?>> {

    @Override
    public HttpData<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            HttpData<?> fromJson = GsonHolder.getGson().fromJson(json, typeOfT);
            if (fromJson != null && !fromJson.isSucceed()) {
                AppUtils.localLogE("httperror:" + fromJson);
            }
            return fromJson;
        } catch (Exception e) {
            // Input that is not an object has no data field to drop, so the original error is
            // rethrown unchanged.
            if (!json.isJsonObject()) {
                throw e;
            }
            // 去掉data字段后再解析一次，只接受失败的结果
            JsonElement copy = json.deepCopy();
            copy.getAsJsonObject().remove("data");
            // A null or succeeded retry result ends up in the inner catch, either through the null
            // dereference or the explicit throw, and both rethrow the first exception.
            try {
                HttpData<?> fromJson = GsonHolder.getGson().fromJson(copy, typeOfT);
                if (fromJson.isSucceed()) {
                    AppUtils.localLogE("errjson:" + json);
                    throw e;
                }
                return fromJson;
            } catch (Exception ignored) {
                throw e;
            }
        }
    }
}
