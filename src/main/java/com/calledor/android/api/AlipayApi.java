/*
 * Exposes an Alipay payment call to the JS bridge. It checks for an order string, runs the Alipay
 * SDK payment on a new thread, and answers the bridge context with the SDK's result map or an
 * error.
 */
package com.calledor.android.api;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.tracking.logger.Logger;

import java.util.Map;

/**
 * 支付宝
 */
public class AlipayApi {
    private ReactContext m_context;

    public AlipayApi(ReactContext context) {
        m_context = context;
    }

    @ApiJsInterface
    public void pay(final ApiContext context) {
        final String orderInfo = context.getStringParameter("orderInfo");
        // An empty orderInfo is answered with code 1 before any thread is started.
        if (orderInfo.equals("")) {
            context.setReturn(1, "缺少orderInfo参数");
            Logger.Companion.e("alipay_pay 缺少orderInfo参数");
            return;
        }

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // payV2 is a blocking call, so it runs on its own thread; it is given the
                    // current React activity to show the payment screens.
                    PayTask alipay = new PayTask(m_context.getCurrentActivity());
                    Map<String, String> map = alipay.payV2(orderInfo, true);

                    WritableMap ret = Arguments.createMap();
                    // Every entry of the SDK's result map is copied as a string, so the caller
                    // gets the same keys with code 0; an exception instead gives code 1 with its
                    // message as data.
                    for (String key : map.keySet()) {
                        ret.putString(key, map.get(key));
                    }

                    context.setReturn(0, "", ret);
                } catch (Exception e) {
                    context.setReturn(1, "", e.getMessage());
                    Logger.Companion.e("alipay_pay 异常：" + e.getMessage());
                }
            }
        };
        Thread payThread = new Thread(runnable);
        payThread.start();
    }
}
