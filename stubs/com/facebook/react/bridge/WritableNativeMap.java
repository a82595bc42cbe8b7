/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds plain Java values: Boolean, Double, String, maps and arrays of the same. */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> m_values = new LinkedHashMap<>();

    public boolean hasKey(String name) { return m_values.containsKey(name); }
    public boolean isNull(String name) { return value(name) == null; }
    /**
     * A typed getter on a value of another type gives ClassCastException in this stub, where React
     * Native's map throws UnexpectedNativeTypeException.
     */
    public boolean getBoolean(String name) { return (Boolean) value(name); }
    public int getInt(String name) { return ((Number) value(name)).intValue(); }
    public String getString(String name) { return (String) value(name); }
    public ReadableArray getArray(String name) { return (ReadableArray) value(name); }
    public ReadableMap getMap(String name) { return (ReadableMap) value(name); }
    public Dynamic getDynamic(String name) { return new DynamicValue(value(name)); }
    public ReadableType getType(String name) { return DynamicValue.typeOf(value(name)); }

    private Object value(String name) {
        if (!m_values.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return m_values.get(name);
    }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : m_values.entrySet()) {
            map.put(entry.getKey(), Arguments.toJava(entry.getValue()));
        }
        return map;
    }

    public void putNull(String key) { m_values.put(key, null); }
    public void putBoolean(String key, boolean value) { m_values.put(key, value); }
    public void putDouble(String key, double value) { m_values.put(key, value); }
    public void putInt(String key, int value) { m_values.put(key, (double) value); }
    public void putString(String key, String value) { m_values.put(key, value); }
    public void putArray(String key, ReadableArray value) { m_values.put(key, value); }
    public void putMap(String key, ReadableMap value) { m_values.put(key, value); }

    @Override
    public String toString() { return toHashMap().toString(); }
}
