/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** A map from plain Java values, as JavaScript would hand one over. */
    public static WritableMap makeNativeMap(Map<String, Object> map) {
        WritableMap result = createMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = fromJava(entry.getValue());
            // A value of any type not matched below is stored as its toString() string in this
            // stub, whereas React Native's Arguments throws IllegalArgumentException for a value
            // it cannot convert.
            if (value == null) result.putNull(entry.getKey());
            else if (value instanceof Boolean) result.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Number) result.putDouble(entry.getKey(), ((Number) value).doubleValue());
            else if (value instanceof ReadableMap) result.putMap(entry.getKey(), (ReadableMap) value);
            else if (value instanceof ReadableArray) result.putArray(entry.getKey(), (ReadableArray) value);
            else result.putString(entry.getKey(), value.toString());
        }
        return result;
    }

    public static WritableArray makeNativeArray(List<?> list) {
        WritableArray result = createArray();
        for (Object item : list) {
            Object value = fromJava(item);
            if (value == null) result.pushNull();
            else if (value instanceof Boolean) result.pushBoolean((Boolean) value);
            else if (value instanceof Number) result.pushDouble(((Number) value).doubleValue());
            else if (value instanceof ReadableMap) result.pushMap((ReadableMap) value);
            else if (value instanceof ReadableArray) result.pushArray((ReadableArray) value);
            else result.pushString(value.toString());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJava(Object value) {
        if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
        if (value instanceof List) return makeNativeArray((List<?>) value);
        return value;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }
}
