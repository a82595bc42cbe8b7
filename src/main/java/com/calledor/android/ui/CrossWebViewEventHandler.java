/*
 * Forwards each of the seven touch and scroll hooks that the X5 core raises to the CrossWebView's
 * method of the same name with a tbs_ prefix. Every argument goes through unchanged, including the
 * view the event came from. Any boolean answer comes straight back from CrossWebView, so all
 * handling decisions are made there.
 */
package com.calledor.android.ui;

import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;

/**
 * The X5 client extension: hands the scroll and touch hooks to CrossWebView's tbs_* methods, which
 * keep the state that pull-to-refresh reads.
 */
public class CrossWebViewEventHandler extends ProxyWebViewClientExtension {
    /**
     * Set once, so a handler only ever serves the web view it was built for.
     */
    private final CrossWebView m_webView;

    public CrossWebViewEventHandler(CrossWebView webView) {
        m_webView = webView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event, View view) {
        // The returned value tells X5 whether the event was consumed; this class adds no decision
        // of its own.
        return m_webView.tbs_dispatchTouchEvent(event, view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event, View view) {
        return m_webView.tbs_onInterceptTouchEvent(event, view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, View view) {
        return m_webView.tbs_onTouchEvent(event, view);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt, View view) {
        m_webView.tbs_onScrollChanged(l, t, oldl, oldt, view);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
        m_webView.tbs_onOverScrolled(scrollX, scrollY, clampedX, clampedY, view);
    }

    @Override
    public void computeScroll(View view) {
        m_webView.tbs_computeScroll(view);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
        return m_webView.tbs_overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent, view);
    }
}
