/*
 * Holds one process-wide list of regular expressions, set from a React Native array, and tells
 * whether a URL matches any of them.
 */
package com.calledor.android;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;

import java.util.regex.Pattern;

public class XApplication {
    private XApplication() {
    }

    public static XApplication getInstance() {
        // The holder class is initialized on the first call, so every call returns the same
        // instance.
        return SingletonClassInstance.instance;
    }

    private static class SingletonClassInstance {
        private static final XApplication instance = new XApplication();
    }

    ReadableArray m_interceptUrlRegExps;

    public void setInterceptUrlRegExps(ReadableArray interceptUrlRegExps) {
        m_interceptUrlRegExps = interceptUrlRegExps;
    }

    public boolean shouldUrlIntercept(String url) {
        if (m_interceptUrlRegExps == null || m_interceptUrlRegExps.size() == 0) {
            return false;
        }

        int size = m_interceptUrlRegExps.size();
        for (int i = 0; i < size; i++) {
            if (m_interceptUrlRegExps.getType(i) != ReadableType.String) {
                continue;
            }

            String regex = m_interceptUrlRegExps.getString(i);
            // Patterns are compiled on each call and matched with find, so a partial match counts:
            // the pattern pay hits the path /order/pay/1. An invalid pattern throws
            // PatternSyntaxException out of this method.
            if (Pattern.compile(regex).matcher(url).find()) {
                return true;
            }
        }

        return false;
    }
}
