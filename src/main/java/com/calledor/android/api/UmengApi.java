/*
 * Forwards page-view and event tracking from the page to MobclickAgent. Calls with an empty url or
 * event are answered with code 1 and logged. lastPage remembers the last page started, so each new
 * page view first ends that page and start/end calls stay paired.
 */
package com.calledor.android.api;

import com.facebook.react.bridge.ReactContext;
import com.umeng.analytics.MobclickAgent;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.tracking.logger.Logger;

public class UmengApi {
    private ReactContext m_context = null;

    private String lastPage;

    public UmengApi(ReactContext context) {
        m_context = context;
    }

    @ApiJsInterface
    public void trackPageView(ApiContext context) {
        String url = context.getStringParameter("url");
        if (url.equals("")) {
            context.setReturn(1, "缺少url参数");
            Logger.Companion.e("Umeng_trackPageView 缺少url参数");
            return;
        }

        // The first call has no previous page, so only onPageStart runs. A repeated url is ended
        // and then started again.
        if (lastPage != null && !lastPage.isEmpty()) {
            MobclickAgent.onPageEnd(lastPage);
        }

        MobclickAgent.onPageStart(url);
        lastPage = url;

        context.setReturn(0, "", "");
    }

    @ApiJsInterface
    public void trackPageEvent(ApiContext context) {
        String event = context.getStringParameter("event");
        if (event.equals("")) {
            context.setReturn(1, "缺少event参数");
            Logger.Companion.e("Umeng_trackPageEvent 缺少event参数");
            return;
        }

        // The event is recorded against the React context, and success is answered at once.
        MobclickAgent.onEvent(m_context, event);
        context.setReturn(0, "", "");
    }
}
