/*
 * Turns an object into a URL-encoded form request body by reading its fields through reflection,
 * inherited ones included, and adding one name/value pair for each field it keeps. A field's name
 * comes from its HttpRename value or else from the Gson naming strategy. Its value is sent as-is
 * for a String and as Gson JSON otherwise.
 */
package retrofit2.converter.gson;

import android.util.Log;

import com.evteza.hellokid.http.annotation.HttpIgnore;
import com.evteza.hellokid.http.annotation.HttpRename;
import com.evteza.hellokid.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

public class FormRequestBodyConverter<T> implements Converter<T, RequestBody> {
  private static final String TAG = "FormRequest";
  private static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final Gson gson;

  FormRequestBodyConverter(Gson gson) {
    this.gson = gson;
  }

  @Override public RequestBody convert(T value) throws IOException {
    return buildRequest(value);
  }

  private RequestBody buildRequest(T objValue) {
    FormBody.Builder builder = new FormBody.Builder();
    List<Field> fields = new ArrayList<>();
    Class<?> tempClass = objValue.getClass();
    do {
      // Inserting each superclass's fields at index 0 puts ancestor fields ahead of subclass
      // fields in the form; the loop stops at Object, so Object's fields are never read.
      fields.addAll(0, Arrays.asList(tempClass.getDeclaredFields()));
      tempClass = tempClass.getSuperclass();
    } while (tempClass != null && !Object.class.equals(tempClass));

    for (Field field : fields) {
      field.setAccessible(true);
      int modifiers = field.getModifiers();
      // Only fields that are both static and final are skipped; a static non-final field is still
      // sent.
      if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
        continue;
      }

      try {
        Object itemObj = field.get(objValue);

        String name;
        HttpRename annotationRename = field.getAnnotation(HttpRename.class);
        if (annotationRename != null) {
          name = annotationRename.value();
        } else {
          name = gson.fieldNamingStrategy().translateName(field);//获取变量名
          // Skips outer-instance references such as this$0 and fields named Companion, but only
          // when the field has no HttpRename.
          if (name.matches("this\\$\\d+") || "Companion".equals(name)) {
            continue;
          }
        }

        if (field.isAnnotationPresent(HttpIgnore.class)) {
          continue;
        }

        Expose expose = field.getAnnotation(Expose.class);
        if (expose != null && !expose.serialize()) {
          continue;  //标注为不序列化的字段跳过
        }

        if (itemObj == null) {
          continue; //属性为空不处理
        }

        String valueString;
        if (itemObj instanceof String) {
          valueString = (String) itemObj;
        } else {
          // A number 5 is sent as 5 and a list as [1,2], while a String is sent without JSON
          // quotes.
          valueString = gson.toJson(itemObj);
        }
        builder.add(name, valueString);
        Log.i(TAG, "buildRequest: " + name);
      } catch (Exception e) {
        // A failing field is logged and left out; the loop goes on to add the rest.
        AppUtils.localLogE("http error" + e);
      }
    }
    return builder.build();
  }
}
