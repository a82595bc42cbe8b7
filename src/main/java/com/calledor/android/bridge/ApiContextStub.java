/*
 * Adapts the result map to a FinishListener by passing its code, msg and data to onFinish; an
 * exception while reading the map or inside the listener is printed and dropped, so the caller
 * gets no result.
 */
package com.calledor.android.bridge;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.calledor.android.util.FinishListener;

public class ApiContextStub extends ApiContext {

    private FinishListener<Dynamic> m_callback;

    public ApiContextStub(ReadableMap argv, FinishListener<Dynamic> callback) {
        super(argv);
        m_callback = callback;
    }

    @Override
    public void setReturn(WritableMap map)
    {
        try {

            int code = map.getInt("code");
            String msg = map.getString("msg");
            Dynamic data = map.getDynamic("data");

            m_callback.onFinish(code, msg, data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
