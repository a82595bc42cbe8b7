/*
 * Registry entry that pairs an API object with one of its reflected methods and records whether
 * that method was marked asynchronous.
 */
package com.calledor.android.bridge;

import java.lang.reflect.Method;

public class InterfaceMethod {
    public Object m_target;
    public Method m_method;
    public boolean m_isAsyncInterface;

    public InterfaceMethod(Object target, Method method, boolean isAsyncInterface) {
        m_target = target;
        m_method = method;
        m_isAsyncInterface = isAsyncInterface;
    }
}
