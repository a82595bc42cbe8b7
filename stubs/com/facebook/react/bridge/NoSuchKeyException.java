/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

/** Reading a key the map does not have, as React Native's maps refuse it. */
public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String name) {
        super(name);
    }
}
