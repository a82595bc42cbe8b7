/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> m_values = new ArrayList<>();

    public int size() { return m_values.size(); }
    /**
     * A value that is not a String gives ClassCastException in this stub, where React Native's
     * array throws UnexpectedNativeTypeException instead.
     */
    public String getString(int index) { return (String) m_values.get(index); }
    public Dynamic getDynamic(int index) { return new DynamicValue(m_values.get(index)); }
    public ReadableType getType(int index) { return DynamicValue.typeOf(m_values.get(index)); }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : m_values) {
            list.add(Arguments.toJava(value));
        }
        return list;
    }

    public void pushNull() { m_values.add(null); }
    public void pushBoolean(boolean value) { m_values.add(value); }
    public void pushDouble(double value) { m_values.add(value); }
    public void pushInt(int value) { m_values.add((double) value); }
    public void pushString(String value) { m_values.add(value); }
    public void pushArray(ReadableArray array) { m_values.add(array); }
    public void pushMap(ReadableMap map) { m_values.add(map); }

    @Override
    public String toString() { return toArrayList().toString(); }
}
