package com.dx.mobile.risk.a;

/**
 * Entry points into the native library, one per return type; the first
 * argument selects the native routine to run.
 */
public class Fdlockkf {

    /**
     * Calls throw UnsatisfiedLinkError unless the native library is loaded and this method is
     * bound; primitive variants return without boxing.
     */
    public native static Object l(int entityId, Object... args);

    public native static char c(int entityId, Object... args);

    public native static short s(int entityId, Object... args);

    public native static int i(int entityId, Object... args);

    public native static long j(int entityId, Object... args);

    public native static float f(int entityId, Object... args);

    public native static double d(int entityId, Object... args);

    public native static void v(int entityId, Object... args);

    public native static byte b(int entityId, Object... args);

    public native static boolean z(int entityId, Object... args);

    /**
     * Unlike the others, this takes no routine selector; every argument is passed to native code.
     */
    public native static boolean add(Object... args);
}
