/*
 * Extends the smtt SDK WebView with JavaScript-enabled settings, a JS bridge that can answer
 * resource requests and confirm dialogs, and optional listeners for title, history, URL,
 * file-chooser, finish and error events. Both public loadUrl(String) and in-page http, https or
 * file navigation go through loadUrlInner, which appends a timestamp query parameter so each load
 * has a distinct URL. m_isLoadError is set by engine errors and suppresses the delayed finish
 * callback. It is cleared by loadUrlInner, reload and goBack. m_isClampedY is updated from the
 * over-scroll and touch hooks, and lets shouldPullRefresh report when the page sits at its top and
 * was pulled past it.
 */
package com.calledor.android.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.calledor.android.util.FinishListener;

import java.util.Date;
import java.util.Map;

import okhttp3.OkHttpClient;

public class CrossWebView extends WebView {
    public interface OnTitleChangeListener {
        public void onChange(String title);
    };

    /**
     * onChange follows each of the other four callbacks, and also fires alone whenever the engine
     * updates its visited history.
     */
    public interface OnHistoryChangeListener {
        public void onChange();
        public void onLoad();
        public void onReload();
        public void onForward();
        public void onBack();
    };

    /**
     * Return true to cancel the navigation; the view then neither loads the URL nor reports
     * history.
     */
    public interface OnUrlLoadingListener {
        public boolean onUrlLoading(String url);
    };

    /**
     * The chooser reports back through finish: code 0 delivers the Uri to the page, any other code
     * cancels the pick with null.
     */
    public interface OnFileChooserListener {
        public void onChoose(FinishListener<Uri> finish, String accept);
    };

    public interface onFinishListener {
        public void onFinish();
    };

    public interface onErrorListener {
        public void onError(int code);
    };

    /**
     * Casts the context to Activity, so this view must be created with an Activity context.
     * History callbacks are posted this way to run on the UI thread.
     */
    private void runOnUiThread(Runnable task) {
        ((Activity)getContext()).runOnUiThread(task);
    }

    private CrossWebViewJsBridge m_jsBridge;

    private OkHttpClient m_httpClient;
    private CrossWebView.OnTitleChangeListener m_titleChangeListener;
    private OnHistoryChangeListener m_historyChangeListener;
    private OnUrlLoadingListener m_urlLoadingListener;
    private OnFileChooserListener m_fileChooseListener;
    private onFinishListener m_finishListener;
    private onErrorListener m_errorListener;
    /**
     * True while the last over-scroll hit the vertical limit. It is cleared when the finger lifts
     * and on each new load, reload or back step.
     */
    private boolean m_isClampedY;
    /**
     * Once true, a pending finish callback is dropped; it stays true until the next load, reload
     * or back step.
     */
    private boolean m_isLoadError;

    public CrossWebView(Context context) {
        super(context);
        initialize();
    }

    public CrossWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        m_httpClient = new OkHttpClient();
        m_jsBridge = new CrossWebViewJsBridge(this);
        m_isClampedY = false;
        m_isLoadError = false;

        setWebViewClientExtension(new CrossWebViewEventHandler(this));
        setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (m_historyChangeListener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_historyChangeListener.onChange();
                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri urlInfo = Uri.parse(url);
                boolean cancel = false;
                if (urlInfo.getScheme().equals("http") || urlInfo.getScheme().equals("https") || urlInfo.getScheme().equals("file")) {
                    if (m_urlLoadingListener != null) {
                        cancel = m_urlLoadingListener.onUrlLoading(url);
                    }
                    if (!cancel) {
                        loadUrlInner(url);
                        if (m_historyChangeListener != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_historyChangeListener.onForward();
                                    m_historyChangeListener.onChange();
                                }
                            });
                        }
                    }
                    // Also true when the listener did not cancel, because loadUrlInner has already
                    // started the load and the engine must not load the URL a second time.
                    cancel = true;
                }

                return cancel;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // All three overloads send the URL to the bridge; a null response lets the engine
                // fetch the resource normally.
                return m_jsBridge.shouldInterceptLoadRequest(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return m_jsBridge.shouldInterceptLoadRequest(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request, Bundle bundle) {
                return m_jsBridge.shouldInterceptLoadRequest(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The finish callback waits 300 ms and checks m_isLoadError again, so an error
                // reported shortly after onPageFinished still suppresses it.
                if (!m_isLoadError) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!m_isLoadError && m_finishListener != null) {
                                m_finishListener.onFinish();
                            }
                        }
                    }, 300);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                m_isLoadError = true;
                if (m_errorListener != null) {
                    m_errorListener.onError(errorCode);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void openFileChooser(final ValueCallback<Uri> callback, final String acceptType, String capture) {
                if (m_fileChooseListener != null) {
                    m_fileChooseListener.onChoose(new FinishListener<Uri>() {
                        @Override
                        public void onFinish(int code, String msg, Uri data) {
                            if (code != 0) {
                                callback.onReceiveValue(null);
                            } else {
                                callback.onReceiveValue(data);
                            }
                        }
                    }, acceptType);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (m_fileChooseListener != null) {
                    // Only the first accept type is passed on, and at most one Uri is returned,
                    // wrapped in a one-element array.
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();
                    m_fileChooseListener.onChoose(new FinishListener<Uri>() {
                        @Override
                        public void onFinish(int code, String msg, Uri data) {
                            if (code != 0) {
                                filePathCallback.onReceiveValue(null);
                            } else {
                                filePathCallback.onReceiveValue(new Uri[]{data});
                            }
                        }
                    }, acceptTypes[0]);
                }

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
                // If the bridge handles the message, the dialog is confirmed with no UI shown, and
                // true tells the engine it was handled; otherwise the default dialog runs.
                boolean isHandle = m_jsBridge.onJsConfirm(message);
                boolean result;
                if (isHandle) {
                    jsResult.confirm();
                    result = true;
                } else {
                    result = super.onJsConfirm(webView, url, message, jsResult);
                }
                return result;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (m_titleChangeListener != null) {
                    m_titleChangeListener.onChange(title);
                }
            }
        });

        // Stays empty if the package lookup throws, so the user agent then ends with
        // "MucCalledor/" and no version.
        String version = "";
        try {
            String pkName = getContext().getPackageName();
            version = getContext().getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Appends the app name and version to the engine's own user agent, so servers can tell
        // requests from this view apart from a plain browser.
        webSetting.setUserAgent(webSetting.getUserAgentString() + " MucCalledor/" + version);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Forwards to the bridge, which owns all registered interfaces.
     */
    public void importJavascriptInterface(String interfaceName, Object object) {
        m_jsBridge.importJavascriptInterface(interfaceName, object);
    }

    public void setOnTitleChangeListener(OnTitleChangeListener listener) {
        m_titleChangeListener = listener;
    }

    public void setOnHistoryChangeListener(OnHistoryChangeListener listener) {
        m_historyChangeListener = listener;
    }

    public void setOnUrlLoadingListener(OnUrlLoadingListener listener) {
        m_urlLoadingListener = listener;
    }

    public void setOnFileChooserListener(OnFileChooserListener listener) {
        m_fileChooseListener = listener;
    }

    public void setOnFinishListener(onFinishListener listener) {
        m_finishListener = listener;
    }

    public void setOnErrorListener(onErrorListener listener) {
        m_errorListener = listener;
    }

    /**
     * Runs script by loading a javascript: URL through super.loadUrl, which skips the timestamp,
     * the flag reset and the history callbacks of this class's loadUrl.
     */
    public void evaluateJavascript(String script) {
        super.loadUrl("javascript:" + script);
    }

    private void loadUrlInner(String url) {
        if (null == url) {
            return;
        }

        // Because https also starts with http, every URL that begins with http or file passes this
        // check.
        if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("file")) {
            return;
        }

        // A fresh load starts with no recorded error or clamp, so that an earlier page's state
        // does not block its finish callback or trigger a pull refresh.
        m_isLoadError = false;
        m_isClampedY = false;

        if (null != url) {
            Date d = new Date();
            // The parameter goes before any fragment, so the server sees it and the anchor stays.
            int fragmentStart = url.indexOf('#') < 0 ? url.length() : url.indexOf('#');
            String fragment = url.substring(fragmentStart);
            url = url.substring(0, fragmentStart);
            if (!url.contains("?")) {
                url = url + "?";
            } else {
                url = url + "&";
            }
            // getTime is milliseconds since the epoch, so two loads in different milliseconds get
            // different URLs.
            url = url + "_crossapinocache=" + d.getTime() + fragment;
        } else {
            url = "";
        }

        Log.d("CrossWebView", "loadUrl " + url);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        loadUrlInner(url);

        if (m_historyChangeListener != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_historyChangeListener.onLoad();
                    m_historyChangeListener.onChange();
                }
            });
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> map) {
        super.loadUrl(url, map);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void reload() {
        // Flags are cleared before the engine reloads, so that an error from the earlier attempt
        // does not suppress this load's finish callback.
        m_isLoadError = false;
        m_isClampedY = false;

        super.reload();

        if (m_historyChangeListener != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_historyChangeListener.onReload();
                    m_historyChangeListener.onChange();
                }
            });
        }
    }

    @Override
    public void goBack() {
        // Same reset as reload, so the page reached by going back starts without a stale error or
        // clamp.
        m_isLoadError = false;
        m_isClampedY = false;

        super.goBack();

        if (m_historyChangeListener != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_historyChangeListener.onBack();
                    m_historyChangeListener.onChange();
                }
            });
        }
    }

    /**
     * Each tbs_ hook forwards to the matching super_ method. Only the over-scroll and touch hooks
     * also update m_isClampedY.
     */
    public boolean tbs_dispatchTouchEvent(MotionEvent e, View view) {
        return super_dispatchTouchEvent(e);
    }

    public boolean tbs_onInterceptTouchEvent(MotionEvent e, View unused) {
        return super_onInterceptTouchEvent(e);
    }

    protected void tbs_onScrollChanged(int l, int t, int oldl, int oldt, View view) {
        super_onScrollChanged(l, t, oldl, oldt);
    }

    protected void tbs_onOverScrolled(int scrollX, int scrollY,
                                      boolean clampedX, boolean clampedY, View view) {
        // Records on each over-scroll whether the vertical scroll was clamped at a limit.
        if (clampedY) {
            m_isClampedY = true;
        } else {
            m_isClampedY = false;
        }
        super_onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    protected void tbs_computeScroll(View view) {
        super_computeScroll();
    }

    protected boolean tbs_overScrollBy(int deltaX, int deltaY,
                                       int scrollX, int scrollY,
                                       int scrollRangeX, int scrollRangeY,
                                       int maxOverScrollX, int maxOverScrollY,
                                       boolean isTouchEvent, View view) {
        return super_overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    protected boolean tbs_onTouchEvent(MotionEvent event, View view) {
        // Lifting the finger ends the pull, so a later shouldPullRefresh call returns false until
        // the page is over-scrolled again.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            m_isClampedY = false;
        }
        return super_onTouchEvent(event);
    }

    /**
     * True only when the page is scrolled to the very top and the latest over-scroll was clamped
     * vertically with no finger lift since. For example, scrollY 0 after a downward drag past the
     * top gives true.
     */
    public boolean shouldPullRefresh() {
        return getWebScrollY() == 0 && m_isClampedY;
    }
}
