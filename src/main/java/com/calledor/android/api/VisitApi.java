/*
 * Passes page timing calls from the page to StatService and sends a registration report to the
 * server through ReportAppData. Every method answers success with code 0, and the report's result
 * is dropped by an empty listener.
 */
package com.calledor.android.api;

import android.content.Context;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.facebook.react.bridge.ReactContext;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.server.ReportAppData;
import com.calledor.android.util.FinishListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitApi {
    private ReactContext m_context = null;
    public VisitApi(ReactContext context) {
        m_context = context;
    }

    private String lastPage;

    @ApiJsInterface
    public void userRegister(ApiContext context) {
        Log.d("AppDebug", "userRegister");
        JSONObject info = new JSONObject();
        try {
            // A JSONException here is only printed; the call still answers success.
            String uid = context.getStringParameter("xid");
            info.put("xid", uid);
            info.put("androidId", SystemInfo.getAndroidId(m_context));

            Log.e("visit", "Visit Action Register xid:" + uid);
            upReportData(m_context, uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        context.setReturn(0, "","");
    }

    @ApiJsInterface
    public void onPageStart(ApiContext context) {
        String pageName = context.getStringParameter("pageName");
        // Page names are passed through unchanged, so pairing onPageStart and onPageEnd calls for
        // the same name is up to the page.
        StatService.onPageStart(m_context, pageName);

        context.setReturn(0, "","");
    }

    @ApiJsInterface
    public void onPageEnd(ApiContext context) {
        String pageName = context.getStringParameter("pageName");
        StatService.onPageEnd(m_context, pageName);

        context.setReturn(0, "","");
    }

    /**
     * Sends xid with ReportAppData.REPORT_SIGN. The callback is empty, so the page never learns
     * whether the report succeeded.
     */
    private void upReportData(final Context context, String xid) {
        ReportAppData.upReportAppData(context, xid, ReportAppData.REPORT_SIGN, new FinishListener<String>() {
            @Override
            public void onFinish(int result, String msg, String data) {
            }
        });
    }
}
