/*
 * Exposes a device-fingerprint call to the JS bridge. It asks the DXRisk SDK for a token on a new
 * thread, passing the service address, backup switching and a 2000 ms wait. It then answers the
 * caller's context with the token.
 */
package com.calledor.android.api;

import com.dx.mobile.risk.DXRisk;
import com.facebook.react.bridge.ReactContext;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.tracking.logger.Logger;

import java.util.HashMap;

/**
 * 指纹
 */
public class DeviceApi {
    private ReactContext m_context;
    private ApiContext m_deviceContext;

    public DeviceApi(ReactContext context) {
        m_context = context;
    }

    @ApiJsInterface
    public void dxFingerprint(final ApiContext context) {
        m_deviceContext = context;
        // getToken answers the context passed in here, not the stored field.
        getToken(context);
    }

    /**
     * 指纹调用
     */
    private void getToken(final ApiContext deviceContext) {

        Runnable runnable = () -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                // 设置服务地址
                params.put("KEY_URL", Constant.FINGER_URL);
                // 设置切换备份地址
                params.put("KEY_BACKUP", "VALUE_ENABLE_BACKUP");
                // 设置初始化之后的等待时间，单位：毫秒
                params.put("KEY_DELAY_MS_TIME", "2000");
                String token = DXRisk.getToken(Constant.FINGER_APP_ID, params);

                // A successful call returns the token as data with code 0 and an empty message.
                deviceContext.setReturn(0, "", token);
            } catch (Exception e) {
                // Failures use code 10001 with the exception message as the message and an empty
                // string as data.
                deviceContext.setReturn(10001, e.getMessage(), "");
                Logger.Companion.e("device_getToken 异常：" + e.getMessage());
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }
}
