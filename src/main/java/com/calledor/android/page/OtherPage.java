/*
 * A single web page screen with a fixed back button on the left of the top menu. The back key and
 * the back button both step back through the page's own history before leaving the screen. A close
 * button, which leaves the screen directly, is added when the web view gains history and removed
 * when it has none, through the history-change callback from ContentView.
 */
package com.calledor.android.page;

import android.content.Context;
import android.content.Intent;

import com.calledor.android.api.NavigationApi;
import com.calledor.android.ui.CrossWebView;
import com.calledor.android.ui.TopMenuView;

public class OtherPage extends ContentView implements Page, TopMenuView.OnClickListener, ContentView.OnHistoryChangeListener {
    String m_backButtonId;
    String m_closeButtonId;

    public OtherPage(Context context, String url) {
        super(context);

        // The id returned by the view is stored and later compared against in onClick.
        m_backButtonId = getTopMenuView().addButton(true, "", "file:///android_asset/shangxiang_button_back_normal.png", "返回", this);
        // An empty string marks that no close button is present at the moment.
        m_closeButtonId = "";
        setOnHistoryChangeListener(this);

        loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.back();
    }

    @Override
    public void onClick(String id) {
        if(id.equals(m_backButtonId)) {
            super.back();
        } else if(!m_closeButtonId.isEmpty() && id.equals(m_closeButtonId)) {
            NavigationApi.back();
        }
    }

    @Override
    public void onChange() {
        CrossWebView webView = getCrossWebView();
        TopMenuView topMenuView = getTopMenuView();
        // Runs on each history change: the close button is added only once while back history
        // exists, and removed and reset to empty once it is gone.
        if(webView.canGoBack()) {
            if (m_closeButtonId.isEmpty()) {
                m_closeButtonId = topMenuView.addButton(true, "", "", "关闭", this);
            }
        } else if (!m_closeButtonId.isEmpty()) {
            topMenuView.removeButton(m_closeButtonId);
            m_closeButtonId = "";
        }
    }
}
