/*
 * Shows a web page whose address comes from the launching intent's "url" extra, under a top bar
 * that holds a back button, an optional close button and a title. The web view's listeners drive
 * the bar. Title changes are copied into it, and load errors replace the title with a message.
 * History changes add the close button while the page can go back and remove it when it cannot.
 */
package com.calledor.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.jaeger.library.StatusBarUtil;
import com.calledor.android.ui.TopMenuView;
import com.calledor.android.util.ColorUtil;
import com.calledor.android.util.Helper;
import com.calledor.android.ui.CrossWebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebActivity extends Activity implements TopMenuView.OnClickListener {
    TopMenuView m_topMenuView;
    String m_backButtonId;
    /**
     * Empty while no close button is shown; onClick and onChange use that to tell whether one
     * exists.
     */
    String m_closeButtonId;

    CrossWebView m_webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Helper.statusBarLightMode(this);
        // Dark status-bar icons exist from API 23 (M), so the bar is white there and grey on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtil.setColorNoTranslucent(this, 0xFFFFFFFF);
        } else {
            StatusBarUtil.setColorNoTranslucent(this, ColorUtil.hexToInt("#cccccc"));
        }

        setContentView(R.layout.activity_webview);
        m_topMenuView = findViewById(R.id.topMenuView);
        m_topMenuView.setBackgroundColor(0xFFFFFFFF);
        m_backButtonId = m_topMenuView.addButton(true, "", "file:///android_asset/shangxiang_button_back_normal.png", "返回", 0xFF000000, this);
        m_closeButtonId = "";

        m_webView = findViewById(R.id.crossWebView);
        // Listeners are attached before loadUrl so events from the first page are not missed.
        initialize();

        String url = getIntent().getStringExtra("url");
        m_webView.loadUrl(url);
    }

    private void initialize() {
        m_webView.setOnHistoryChangeListener(new CrossWebView.OnHistoryChangeListener() {
            @Override
            public void onLoad() {
                refreshConfig();
            }

            @Override
            public void onForward() {
                refreshConfig();
            }

            @Override
            public void onBack() {
                refreshConfig();
            }

            @Override
            public void onReload() {
                refreshConfig();
            }

            @Override
            public void onChange() {
                WebActivity.this.onChange();
            }
        });
        m_webView.setOnTitleChangeListener(new CrossWebView.OnTitleChangeListener() {
            @Override
            public void onChange(String title) {
                m_topMenuView.setTitle(title);
            }
        });
        m_webView.setOnErrorListener(new CrossWebView.onErrorListener() {
            @Override
            public void onError(int errorCode) {
                // The page could not load: the title bar tells why, as the web shell's error view did.
                if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT
                        || errorCode == WebViewClient.ERROR_IO || errorCode == WebViewClient.ERROR_UNKNOWN) {
                    // Connection, host lookup, timeout, IO and unknown codes get the network
                    // message, for example ERROR_HOST_LOOKUP; any other code gets the busy
                    // message.
                    m_topMenuView.setTitle("您的网络好像不太给力，请稍后再试");
                } else {
                    m_topMenuView.setTitle("系统繁忙，请稍后再试");
                }
            }
        });
    }

    @Override
    public void onClick(String buttonId) {
        // Back steps through web history first and closes the activity only when nothing is left
        // to go back to.
        if (buttonId.equals(m_backButtonId)) {
            if (m_webView.canGoBack()) {
                m_webView.goBack();
            } else {
                finish();
            }
        } else if (!m_closeButtonId.isEmpty() && buttonId.equals(m_closeButtonId)) {
            finish();
        }
    }

    private void onChange() {
        // Keeps a close button present exactly while the page can go back: after moving from a
        // first page to a second, canGoBack is true and one button is added; going back to the
        // first removes it and resets the id to empty, so the next forward move adds a new one.
        if (m_webView.canGoBack()) {
            if (m_closeButtonId.isEmpty()) {
                m_closeButtonId = m_topMenuView.addButton(true, "", "", "关闭", 0xFF000000, this);
            }
        } else {
            if (!m_closeButtonId.isEmpty()) {
                m_topMenuView.removeButton(m_closeButtonId);
                m_closeButtonId = "";
            }
        }
    }

    private void refreshConfig() {

    }
}
