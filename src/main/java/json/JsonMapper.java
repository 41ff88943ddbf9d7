/*
 * Wraps one Gson instance per mapper. toJson serializes fields, and the fromJson overloads parse
 * into a plain class or a generic Type.
 */
package json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Objects to JSON text and back (Gson's field mapping).
 */
public class JsonMapper {

    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
