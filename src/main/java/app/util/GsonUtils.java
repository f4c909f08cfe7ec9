/*
 * Wraps one shared Gson instance for parsing and serializing JSON; fromJsonList builds a List type
 * at runtime so Gson creates elements of the given class rather than generic maps.
 */
package app.util;

import com.google.gson.Gson;
import com.google.gson.JsonNull;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public abstract class GsonUtils {
    public static Gson gson = new Gson();

    public static Object fromJson(String content, Class typeOfT) {
        return gson.fromJson(content, (Type) typeOfT);
    }

    public static Object fromJsonType(String content, Type typeOfT) {
        return gson.fromJson(content, typeOfT);
    }

    public static List fromJsonList(String json, Class tClass) {
        return (List) gson.fromJson(json, new ListType(tClass));
    }

    /**
     * Describes List<elementType> with no owner type, e.g. new ListType(User.class) stands for
     * List<User>, which a plain Class cannot express after erasure.
     */
    public static class ListType implements ParameterizedType {
        public Class elementType;

        public ListType(Class elementType) {
            this.elementType = elementType;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{elementType};
        }

        @Override
        public Type getRawType() {
            return List.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }

    /**
     * A null value is serialized as the JSON literal null, so the result is never a null string.
     */
    public static String toJson(Object value) {
        if (value == null) {
            // 防止返回 null
            return gson.toJson(JsonNull.INSTANCE);
        } else {
            return gson.toJson(value);
        }
    }

}
