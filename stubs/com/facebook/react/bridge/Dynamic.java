/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

public interface Dynamic {
    ReadableType getType();
    boolean isNull();
    int asInt();
    String asString();
    ReadableArray asArray();
}
