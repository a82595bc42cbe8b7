/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): the served SDK's payV2 waits for the
 * Alipay app or its web cashier, neither of which can answer here, so it never returns. This one
 * answers at once that the order was not paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Alipay's "order not paid" status. */
    public static final String NOT_PAID = "4000";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", NOT_PAID);
        result.put("result", "");
        result.put("memo", "订单支付失败");
        return result;
    }
}
