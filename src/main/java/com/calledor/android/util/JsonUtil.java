package com.calledor.android.util;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts fastjson objects into React Native bridge maps, recursing into nested lists, Java
 * arrays, Maps and Bundles.
 */
public class JsonUtil {
    /**
     * A null json yields an empty map, never null.
     */
    public static WritableMap toWritableMap(JSONObject json) {
        WritableNativeMap map = new WritableNativeMap();

        if (json == null)
            return map;

        Set<String> keys = json.keySet();
        for (String key : keys) {
            addEntry(map, key, json.get(key));
        }

        return map;
    }

    /**
     * Values are normalised first. Integer stays an int, and other Numbers go through putDouble.
     * Any type not listed, such as a Date, throws IllegalArgumentException and aborts the whole
     * conversion.
     */
    private static void addEntry(WritableNativeMap map, String key, Object obj) {
        obj = makeNativeObject(obj);
        // A null value becomes an explicit null entry rather than a missing key.
        if (obj == null) {
            map.putNull(key);
        } else if (obj instanceof Boolean) {
            map.putBoolean(key, (Boolean) obj);
        } else if (obj instanceof Integer) {
            map.putInt(key, (Integer) obj);
        } else if (obj instanceof Number) {
            map.putDouble(key, ((Number) obj).doubleValue());
        } else if (obj instanceof String) {
            map.putString(key, (String) obj);
        } else if (obj instanceof WritableNativeArray) {
            map.putArray(key, (WritableNativeArray) obj);
        } else if (obj instanceof WritableNativeMap) {
            map.putMap(key, (WritableNativeMap) obj);
        } else {
            throw new IllegalArgumentException("Could not convert " + obj.getClass());
        }
    }

    /**
     * Translates an object into one suitable for passing across the React Native bridge
     * @param obj The object to translate
     * @return An appropriate object to be used with React Native (Bridged obj)
     */
    private static Object makeNativeObject(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Float || obj instanceof Long || obj instanceof Byte || obj instanceof Short) {
            return new Double(((Number) obj).doubleValue());
        } else if (obj.getClass().isArray()) {
            return makeNativeArray(obj);
        } else if (obj instanceof List) {
            return makeNativeArray((List) obj);
        } else if (obj instanceof Map) {
            return makeNativeMap((Map) obj);
        } else if (obj instanceof Bundle) {
            return makeNativeMap((Bundle) obj);
        }
        return obj;
    }

    /**
     * Create a WritableNativeArray from a List of Objects,
     * ensuring that any nested objects are translated suitably to bridge
     * @param list the list to translate
     * @return the list, with any sub-objects translated
     */
    private static WritableNativeArray makeNativeArray(List list) {
        WritableNativeArray array = new WritableNativeArray();

        if (list == null)
            return array;

        // After normalisation, Float, Long, Byte and Short elements arrive here as Double; other
        // Numbers, such as fastjson's BigDecimal, are pushed as doubles too.
        for (Object obj : list) {
            obj = makeNativeObject(obj);
            if (obj == null) {
                array.pushNull();
            } else if (obj instanceof Boolean) {
                array.pushBoolean((Boolean) obj);
            } else if (obj instanceof Integer) {
                array.pushInt((Integer) obj);
            } else if (obj instanceof Number) {
                array.pushDouble(((Number) obj).doubleValue());
            } else if (obj instanceof String) {
                array.pushString((String) obj);
            } else if (obj instanceof WritableNativeArray) {
                array.pushArray((WritableNativeArray) obj);
            } else if (obj instanceof WritableNativeMap) {
                array.pushMap((WritableNativeMap) obj);
            } else {
                throw new IllegalArgumentException("Could not convert " + obj.getClass());
            }
        }
        return array;
    }

    /**
     * Create a WritableNativeArray from an actual array,
     * ensuring that any nested objects are translated suitably to bridge
     * @param array The array to translate
     * @return the list, with any sub-objects translated
     */
    private static <T> WritableNativeArray makeNativeArray(final Object array) {
        if (array == null) {
            return new WritableNativeArray();
        } else {
            // A read-only List view over the array, so the elements are not copied into a new
            // collection.
            return makeNativeArray(new AbstractList() {
                @Override
                public int size() {
                    return Array.getLength(array);
                }
                @Override
                public Object get(int index) {
                    return Array.get(array, index);
                }
            });
        }
    }

    /**
     * Create a WritableNativeMap from a Map,
     * ensuring that any nested objects are translated suitably to bridge
     * @param map The java.util.Map to translate
     * @return the map, with any sub-objects translated
     */
    private static WritableNativeMap makeNativeMap(Map<String, Object> map) {
        WritableNativeMap nativeMap = new WritableNativeMap();

        if (map == null)
            return nativeMap;

        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            addEntry(nativeMap, entry.getKey(), entry.getValue());
        }

        return nativeMap;
    }

    /**
     * Create a WritableNativeMap from a Bundle,
     * ensuring that any nested objects are translated suitably to bridge
     * @param bundle The android.os.Bundle to translate
     * @return the map, with any sub-objects translated
     */
    private static WritableNativeMap makeNativeMap(Bundle bundle) {
        WritableNativeMap writableNativeMap = new WritableNativeMap();
        if (bundle == null)
            return writableNativeMap;

        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            // Bundle values go through the same conversion as map values, so an unsupported type
            // throws here too.
            Object obj = bundle.get(key);
            addEntry(writableNativeMap, key, obj);
        }

        return writableNativeMap;
    }
}
