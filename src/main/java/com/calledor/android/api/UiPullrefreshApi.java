/*
 * Exposes two bridge calls that flip the pull-to-refresh flag on the owning ContentView on or off.
 * Each call answers the caller at once with code 0 and an empty message.
 */
package com.calledor.android.api;

import com.calledor.android.page.ContentView;
import com.calledor.android.ui.CrossWebViewJsContext;
import com.calledor.android.ui.CrossWebViewJsInterface;

public class UiPullrefreshApi {

    private ContentView m_contentView;

    public UiPullrefreshApi(ContentView contentView) {
        m_contentView = contentView;
    }

    @CrossWebViewJsInterface
    public void enable(CrossWebViewJsContext context) {
        m_contentView.enablePullRefresh();
        context.setReturn(0, "", null);
    }

    @CrossWebViewJsInterface
    public void disable(CrossWebViewJsContext context) {
        m_contentView.disablePullRefresh();
        context.setReturn(0, "", null);
    }
}
