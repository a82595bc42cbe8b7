/*
 * Declares static native methods implemented in a native library; apart from add, each takes an
 * int op and variadic arguments, differing only in return type.
 */
package com.dx.mobile.risk.a;

/**
 * 本地方法入口，类名与方法名由本地库绑定，不可更改。<br/>
 */
public class Fjbchaeg {

    /**
     * Calling any of these before the native library has been loaded and bound throws
     * UnsatisfiedLinkError.
     */
    public static native boolean add(Object... args);

    public static native byte b(int op, Object... args);

    public static native char c(int op, Object... args);

    public static native double d(int op, Object... args);

    public static native float f(int op, Object... args);

    public static native int i(int op, Object... args);

    public static native long j(int op, Object... args);

    public static native Object l(int op, Object... args);

    public static native short s(int op, Object... args);

    public static native void v(int op, Object... args);

    public static native boolean z(int op, Object... args);

}
