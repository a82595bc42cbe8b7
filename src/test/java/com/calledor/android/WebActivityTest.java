/*
 * Exercises WebActivity's title bar and navigation buttons over its CrossWebView, reaching the
 * WebView inside it through Robolectric's ShadowWebView. Each test calls the registered
 * WebViewClient or WebChromeClient callbacks itself and pushes history entries onto the shadow,
 * then checks the title text, the last loaded URL, the number of left-side buttons and whether the
 * activity is finishing. The activity is opened on user.html from the shared test server, which is
 * started once for the class.
 */
package com.calledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.android.ui.CrossWebView;
import com.calledor.android.ui.CrossWebViewEventHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Without the X5 core, its web view runs on the system one, whose page events Robolectric does not
 * make: the test hands them to the X5 clients as the system web view would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private WebActivity m_activity;
    private WebView m_page;
    private ShadowWebView m_shadow;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTest.startServer();
    }

    @Before
    public void open() {
        // The page to open is passed in the "url" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", AppTest.server.baseUrl() + "static/user.html");
        m_activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The WebView is the first child of the crossWebView container.
        m_page = (WebView) ((ViewGroup) m_activity.findViewById(R.id.crossWebView)).getChildAt(0);
        m_shadow = shadowOf(m_page);
    }

    private LinearLayout leftButtons() {
        // Holds the back button and, while there is history, a close button, so its child count
        // shows whether close is present.
        return m_activity.findViewById(R.id.leftLayout);
    }

    private String title() {
        return ((TextView) m_activity.findViewById(R.id.centerTitle)).getText().toString();
    }

    @Test
    public void thePageLoadsAndItsTitleShows() {
        // startsWith because the loader may append a query string to the URL it was given.
        assertTrue(m_shadow.getLastLoadedUrl().startsWith(AppTest.server.baseUrl() + "static/user.html"));
        // A title reported by the page is shown in the centre of the title bar.
        m_shadow.getWebChromeClient().onReceivedTitle(m_page, "用户服务协议");
        assertEquals("用户服务协议", title());
        m_shadow.getWebViewClient().onPageFinished(m_page, m_shadow.getLastLoadedUrl());
        // The main looper is run 300 ms ahead so anything posted after the page finishes runs; the
        // activity must still be open afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(m_activity.isFinishing());
    }

    @Test
    public void aLoadErrorShowsInTheTitleBar() {
        // Error code -2 (host lookup) shows the network message in the title, while -12 (bad URL)
        // shows the busy message.
        m_shadow.getWebViewClient().onReceivedError(m_page, -2, "host lookup", "http://127.0.0.1/static/user.html");
        assertEquals("您的网络好像不太给力，请稍后再试", title());
        m_shadow.getWebViewClient().onReceivedError(m_page, -12, "bad url", "http://127.0.0.1/static/user.html");
        assertEquals("系统繁忙，请稍后再试", title());
    }

    @Test
    public void aLinkKeepsItsAnchorAfterTheNoCacheParameterAndAFileLinkLoads() {
        // The activity loads the link itself, adding a _crossapinocache query parameter ahead of
        // the fragment, so the path and the #part2 anchor both survive.
        m_shadow.getWebViewClient().shouldOverrideUrlLoading(m_page, AppTest.server.baseUrl() + "static/privacy.html#part2");
        Uri loaded = Uri.parse(m_shadow.getLastLoadedUrl());
        assertEquals("/static/privacy.html", loaded.getPath());
        assertEquals("part2", loaded.getFragment());
        assertNotNull(loaded.getQueryParameter("_crossapinocache"));

        // A local asset link gets the same parameter and is loaded as well.
        m_shadow.getWebViewClient().shouldOverrideUrlLoading(m_page, "file:///android_asset/help.html");
        assertTrue(m_shadow.getLastLoadedUrl().startsWith("file:///android_asset/help.html?_crossapinocache="));
    }

    @Test
    public void backStepsThroughHistoryAndCloseShowsOnlyWhileThereIsHistory() {
        // With no history only the back button is shown.
        assertEquals(1, leftButtons().getChildCount());
        m_shadow.pushEntryToHistory("http://127.0.0.1/static/user.html");
        m_shadow.pushEntryToHistory("http://127.0.0.1/static/privacy.html");
        // After two history entries and a history update, a close button is added next to back.
        m_shadow.getWebViewClient().doUpdateVisitedHistory(m_page, "http://127.0.0.1/static/privacy.html", false);
        assertEquals(2, leftButtons().getChildCount());

        // Back with history steps back in the page instead of finishing the activity.
        leftButtons().getChildAt(0).performClick(); // 返回
        assertFalse(m_activity.isFinishing());
        assertEquals(1, m_shadow.getGoBackInvocations());
        // Once history is updated back to the first page, the close button is removed.
        m_shadow.getWebViewClient().doUpdateVisitedHistory(m_page, "http://127.0.0.1/static/user.html", false);
        assertEquals(1, leftButtons().getChildCount());

        // The second back press finishes the activity.
        leftButtons().getChildAt(0).performClick();
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void closeLeavesThePageWithHistory() {
        m_shadow.pushEntryToHistory("http://127.0.0.1/static/user.html");
        m_shadow.pushEntryToHistory("http://127.0.0.1/static/privacy.html");
        m_shadow.getWebViewClient().doUpdateVisitedHistory(m_page, "http://127.0.0.1/static/privacy.html", false);
        // Child 1 is the close button, which finishes the activity even while there is page
        // history.
        leftButtons().getChildAt(1).performClick(); // 关闭
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void overscrollAtTheTopArmsPullToRefreshUntilTheFingerLifts() {
        CrossWebView webView = m_activity.findViewById(R.id.crossWebView);
        // The handler is built directly over the activity's CrossWebView.
        CrossWebViewEventHandler handler = new CrossWebViewEventHandler(webView);
        // An overscroll at scroll position 0 with the vertical scroll clamped, which is the top of
        // the page, arms pull-to-refresh.
        handler.onOverScrolled(0, 0, false, true, webView);
        assertTrue(webView.shouldPullRefresh());
        // Lifting the finger with ACTION_UP disarms it again.
        handler.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0), webView);
        assertFalse(webView.shouldPullRefresh());
    }
}
