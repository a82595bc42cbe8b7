/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

/** A Dynamic over one plain Java value of a map or an array. */
class DynamicValue implements Dynamic {
    private final Object m_value;

    DynamicValue(Object value) {
        m_value = value;
    }

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof ReadableMap) return ReadableType.Map;
        if (value instanceof ReadableArray) return ReadableType.Array;
        return ReadableType.String;
    }

    public ReadableType getType() { return typeOf(m_value); }
    public boolean isNull() { return m_value == null; }
    public int asInt() { return ((Number) m_value).intValue(); }
    public String asString() { return (String) m_value; }
    public ReadableArray asArray() { return (ReadableArray) m_value; }
}
