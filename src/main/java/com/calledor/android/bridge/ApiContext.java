/*
 * Wraps one call's arguments and reply path for bridge API methods. The getters read a value under
 * a key, flatten arrays and turn read errors into empty results. Each setReturn overload packs a
 * code, a message and optional data into a map with code, msg and data keys, and the subclass's
 * setReturn(WritableMap) delivers that map. BaseJsBridge sets the async flag before it invokes an
 * API method with this object.
 */
package com.calledor.android.bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

// 对外 api 的内部抽象
public abstract class ApiContext {

    /**
     * May be null; every getter then falls into its caught exception and returns its empty result.
     */
    ReadableMap m_argv;
    /**
     * Set in BaseJsBridge.invokeInnerBridge from the registration's annotation; WebViewJsBridge
     * passes it to the page as 1 or 0.
     */
    boolean m_isAsyncInterface;

    public ApiContext(ReadableMap argv) {
        this.m_argv = argv;
    }

    public void setIsAsync(boolean asyncInterface) {
        m_isAsyncInterface = asyncInterface;
    }

    /**
     * A non-array value becomes a one-element list and an array yields its elements in order
     * without null entries; any exception while reading gives an empty list instead of a failure.
     */
    public List<Dynamic> getParameters(String key) {

        try {
            List<Dynamic> ret = new ArrayList<>();

            Dynamic dynamic = m_argv.getDynamic(key);
            if (dynamic.getType() != ReadableType.Array) {
                ret.add(dynamic);
            } else {
                ReadableArray array = dynamic.asArray();
                for(int i = 0; i != array.size(); i++) {
                    Dynamic value = array.getDynamic(i);
                    if (value != null) {

                        ret.add(value);
                    }
                }
            }

            return ret;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Because the catch wraps the whole loop, one element that throws while converting discards
     * the strings already gathered and the result is an empty list.
     */
    public List<String> getStringParameters(String key) {

        try {
            List<String> ret = new ArrayList<>();

            Dynamic dynamic = m_argv.getDynamic(key);
            if (dynamic.getType() != ReadableType.Array) {
                ret.add(dynamic.asString());
            } else {
                ReadableArray array = dynamic.asArray();
                for(int i = 0; i != array.size(); i++) {
                    Dynamic value = array.getDynamic(i);
                    String v = value.asString();
                    if (v != null) {
                        ret.add(v);
                    }
                }
            }

            return ret;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Takes the first value, so an array argument gives its first element; null when nothing could
     * be read.
     */
    public Dynamic getParameter(String key) {

        List<Dynamic> parameters = getParameters(key);
        if (parameters == null || parameters.size() == 0) {
            return null;
        }

        return parameters.get(0);
    }

    /**
     * Returns "" when nothing was read, so callers such as /meta/has test for "" and not null;
     * e.g. {"api": ["/a", "/b"]} gives "/a".
     */
    public String getStringParameter(String key) {

        List<String> parameters = getStringParameters(key);
        if (parameters == null || parameters.size() == 0) {
            return "";
        }

        return parameters.get(0);
    }

    /**
     * A null message becomes "" here and in every overload; this form stores an explicit null
     * under data.
     */
    public void setReturn(int code, String message) {
        if (message == null) {
            message = "";
        }

        WritableMap map = Arguments.createMap();

        map.putInt("code", code);
        map.putString("msg", message);
        map.putNull("data");
        setReturn(map);
    }

    public void setReturn(int code, String message, Boolean data) {
        if (message == null) {
            message = "";
        }

        WritableMap map = Arguments.createMap();

        map.putInt("code", code);
        map.putString("msg", message);
        map.putBoolean("data", data);
        setReturn(map);
    }

    public void setReturn(int code, String message, Integer data) {
        if (message == null) {
            message = "";
        }

        WritableMap map = Arguments.createMap();

        map.putInt("code", code);
        map.putString("msg", message);
        map.putInt("data", data);
        setReturn(map);
    }

    /**
     * Stored as a double, so a Long 5 arrives as 5.0; Integer arguments bind to the Integer
     * overload and stay integral.
     */
    public void setReturn(int code, String message, Number data) {
        if (message == null) {
            message = "";
        }

        WritableMap map = Arguments.createMap();

        map.putInt("code", code);
        map.putString("msg", message);
        map.putDouble("data", data.doubleValue());
        setReturn(map);
    }

    public void setReturn(int code, String message, String data) {
        if (message == null) {
            message = "";
        }

        WritableMap map = Arguments.createMap();

        map.putInt("code", code);
        map.putString("msg", message);
        map.putString("data", data);
        setReturn(map);
    }

    public void setReturn(int code, String message, WritableMap data) {
        if (message == null) {
            message = "";
        }

        WritableMap map = Arguments.createMap();

        map.putInt("code", code);
        map.putString("msg", message);
        map.putMap("data", data);
        setReturn(map);
    }

    public void setReturn(int code, String message, WritableArray data) {
        if (message == null) {
            message = "";
        }

        WritableMap map = Arguments.createMap();

        map.putInt("code", code);
        map.putString("msg", message);
        map.putArray("data", data);
        setReturn(map);
    }

    protected abstract void setReturn(WritableMap map);

}
