/*
 * Reports an app event for a user to the app host, typed REPORT_OPEN "1" or REPORT_SIGN "2",
 * together with the market channel and user agent. The reply is turned into a listener status.
 */
package com.calledor.android.server;

import android.content.Context;
import android.util.Log;

import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.lib_common.utils.UserAgent;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Network;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportAppData {
    public static final String SharedKey = "ReportApp";
    public static final String REPORT_OPEN = "1";
    public static final String REPORT_SIGN = "2";

    public static void upReportAppData(Context ctx, String uid, String type,
                                       FinishListener<String> listener) {
        try {
            String market = SystemInfo.getMarket(ctx);
            //生成user - agent
            String userAgent = UserAgent.getUserAgent(ctx);

            HashMap<String, String> params = new HashMap<>();
            // imei and oaid are sent as empty strings.
            params.put("imei", "");
            params.put("oaid", "");
            params.put("ua", userAgent);
            params.put("report_chn", market);
            params.put("report_type", type);
            params.put("uid", uid);

            Log.d("Dragon", "report_chn = " + market);
            Log.d("Dragon", "params = " + params);

            Network.getJsonAsync(ctx, "https://www.app-host.example/Home/Appbase/reportAppData", params, new FinishListener<JSONObject>() {
                @Override
                public void onFinish(int code, String msg, JSONObject data) {
                    try {
                        // A transport failure passes its code and message on unchanged, with null
                        // data.
                        if (code != 0) {
                            listener.onFinish(code, msg, null);
                        } else {
                            Log.d("Dragon", data.toString());
                            // A non-zero server code throws a plain Exception, which the second
                            // catch turns into code 1 with a fixed message, dropping the server
                            // msg. A null data on code 0 ends there too.
                            if (data.getInt("code") != 0) {
                                throw new Exception(data.getString("msg"));
                            }
                            // Success carries the literal "String" as data, not the server reply.
                            listener.onFinish(0, "", "String");

                        }
                    } catch (JSONException e) {
                        Log.d("Dragon", "接口异常：" + e.getMessage());
                        listener.onFinish(1, "接口异常：" + e.getMessage(), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Dragon", "解析版本更新接口数据失败");
                        listener.onFinish(1, "解析版本更新接口数据失败", null);
                    }
                }
            });
        } catch (Exception e) {
            // Synchronous failures, such as reading the market or user agent, report code 1 with
            // the exception message.
            e.printStackTrace();
            Log.e("Dragon", "error = " + e.getMessage());
            listener.onFinish(1, e.getMessage(), null);
        }
    }
}
