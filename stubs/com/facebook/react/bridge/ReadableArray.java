/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();
    String getString(int index);
    Dynamic getDynamic(int index);
    ReadableType getType(int index);
    ArrayList<Object> toArrayList();
}
