/*
 * Exposes the fast-login operations state, preLogin, login and clear to the JavaScript bridge by
 * forwarding each call to a JpushFastLoginV2 instance made in the constructor. Each operation
 * stores its ApiContext in a field of its own before the call. Its FinishListener replies through
 * that field, logs any non-zero code, and then sets the field to null. So each stored context gets
 * at most one reply, and a listener that finds the field already null sends nothing.
 */
package com.calledor.android.api;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.fastlogin.IFastLogin;
import com.calledor.android.fastlogin.JpushFastLoginV2;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.util.FinishListener;

public class FastLoginApi {
    private static String TAG = "FastLoginApi";

    private ReactContext m_context = null;

    /**
     * A new call replaces the stored context of the same kind, so while one is still pending the
     * first listener to finish replies to the newest context and later listeners of that kind find
     * null.
     */
    private ApiContext m_stateContext = null;
    private ApiContext m_clearContext = null;
    private ApiContext m_lastPreLoginContext = null;
    private ApiContext m_lastLoginContext = null;

    private IFastLogin fastLogin = null;

    public FastLoginApi(ReactContext context) {
        this.m_context = context;
        fastLogin = new JpushFastLoginV2();
    }

    @ApiJsInterface
    public void state(ApiContext lastContext) {
        // The context is stored before calling fastLogin, so a listener that fires synchronously
        // inside the call still finds it.
        this.m_stateContext = lastContext;
        fastLogin.state(m_context, new FinishListener<Integer>() {
            @Override
            public void onFinish(int errorCode, String message, Integer data) {
                if (m_stateContext != null) {
                    // The Integer from the fast-login implementation goes to the caller unchanged,
                    // with the code and message.
                    m_stateContext.setReturn(errorCode, message, data);
                    if (errorCode != 0) {
                        Logger.Companion.e("fastLoginV2_state 执行异常： code:" + errorCode + " msg:" + message);
                    }
                    // Clearing after the reply makes any further onFinish on this listener do
                    // nothing.
                    m_stateContext = null;
                }
            }
        });
    }

    @ApiJsInterface
    public void preLogin(ApiContext lastContext) {
        this.m_lastPreLoginContext = lastContext;
        fastLogin.preLogin(m_context, new FinishListener<WritableMap>() {
            @Override
            public void onFinish(int errorCode, String message, WritableMap data) {
                if (m_lastPreLoginContext != null) {
                    m_lastPreLoginContext.setReturn(errorCode, message, data);
                    if (errorCode != 0) {
                        Logger.Companion.e("fastLoginV2_preLogin 执行异常： code:" + errorCode + " msg:" + message);
                    }
                    m_lastPreLoginContext = null;
                }
            }
        });
    }

    @ApiJsInterface
    public void login(ApiContext lastContext) {
        this.m_lastLoginContext = lastContext;
        Dynamic dynamic = lastContext.getParameter("autoFinish");
        // autoFinish defaults to true: a missing or null parameter gives true, 0 gives false, and
        // any other number, say 2, gives true.
        boolean autoFinish = dynamic == null || dynamic.isNull() || dynamic.asInt() != 0;

        fastLogin.login(m_context, autoFinish, new FinishListener<String>() {
            @Override
            public void onFinish(int errorCode, String message, String data) {
                if (m_lastLoginContext != null) {
                    m_lastLoginContext.setReturn(errorCode, message, data);
                    if (errorCode != 0) {
                        Logger.Companion.e("fastLoginV2_login 执行异常： code:" + errorCode + " msg:" + message);
                    }
                    m_lastLoginContext = null;
                }
            }
        });
    }

    @ApiJsInterface
    public void clear(ApiContext lastContext) {
        // clear parks its context in its own field, so a pending state call keeps its reply.
        this.m_clearContext = lastContext;
        fastLogin.clear(m_context, new FinishListener<WritableMap>() {
            @Override
            public void onFinish(int errorCode, String message, WritableMap data) {
                if (m_clearContext != null) {
                    m_clearContext.setReturn(errorCode, message, data);
                    if (errorCode != 0) {
                        Logger.Companion.e("fastLoginV2_clear 执行异常： code:" + errorCode + " msg:" + message);
                    }
                    m_clearContext = null;
                }
            }
        });
    }

}
