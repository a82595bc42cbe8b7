/*
 * createViewInstance gives each web view a client, a chrome client and a download listener. These
 * rely on the package set by setPackage, whose module handles file choosing, download requests and
 * permission checks, so setPackage has to run before a page opens a chooser or starts a download.
 * Page titles and running out of back history reach JavaScript as direct events. Intercepted urls
 * reach it as messages instead of loading.
 */
package com.calledor.android.rn;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.calledor.android.XApplication;
import com.calledor.android.events.TopBackToEndEvent;
import com.calledor.android.events.TopReceivedTitleEvent;
import com.calledor.android.webview.RNCWebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the React Native web views, loads the page of their source prop and joins each to the
 * module (file chooser, downloads), to its bridge and to the events React Native listens for.
 * Urls matching the intercept rules are left to React Native.
 */
public class RNCWebViewManager extends ViewManager<RNCWebView, Object> {

    private final ReactApplicationContext m_reactContext;
    /**
     * Null until setPackage is called; getPackage is only read when a file chooser or a download
     * starts.
     */
    private RNCWebViewPackage m_package;

    public RNCWebViewManager(ReactApplicationContext reactContext) {
        m_reactContext = reactContext;
    }

    public void setPackage(RNCWebViewPackage webViewPackage) {
        m_package = webViewPackage;
    }

    public RNCWebViewPackage getPackage() {
        return m_package;
    }

    @Override
    public String getName() {
        return "RNCWebView";
    }

    @Override
    protected RNCWebView createViewInstance(ThemedReactContext reactContext) {
        final RNCWebView webView = new RNCWebView(reactContext);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (XApplication.getInstance().shouldUrlIntercept(url)) {
                    WritableMap data = Arguments.createMap();
                    data.putString("url", url);
                    webView.dispatchMessage(data);
                    // Returning true stops the web view from loading the url itself; React Native
                    // decides what to do from the message.
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                WritableMap data = Arguments.createMap();
                data.putString("title", title);
                webView.dispatchEvent(new TopReceivedTitleEvent(webView.getId(), data));
            }

            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // Returning true commits to calling filePathCallback. Code 0 hands over the chosen
                // uris, and any other code gives null, which ends the choice with nothing picked.
                // Multiple mode is sent to the module as 1 and single mode as 0.
                getPackage().getModule().onFileChooserListener.onChoose(
                        (code, msg, uris) -> filePathCallback.onReceiveValue(code == 0 ? uris : null),
                        params.getAcceptTypes(),
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE ? 1 : 0,
                        params.isCaptureEnabled());
                return true;
            }
        });
        // Runs when the page leads to content the web view hands off as a download.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            RNCWebViewModule module = getPackage().getModule();
            // guessFileName builds a name from the url, the Content-Disposition header and the
            // mime type; for example, a url ending in report.pdf gives report.pdf.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            // The page's own user agent is sent, so the server sees the same client that requested
            // the page.
            request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // The request is stored on the module before the check, and the download starts here
            // only when grantFileDownloaderPermissions returns true.
            module.setDownloadRequest(request);
            if (module.grantFileDownloaderPermissions()) {
                module.downloadFile();
            }
        });
        return webView;
    }

    /** The page, {uri}, as React Native's web view component hands it. */
    @ReactProp(name = "source")
    public void setSource(RNCWebView webView, ReadableMap source) {
        // A source without a uri key loads nothing.
        if (source != null && source.hasKey("uri")) {
            webView.loadUrl(source.getString("uri"));
        }
    }

    /** The events React Native does not know by itself; "topMessage" is its own. */
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        Map<String, Object> events = new HashMap<>();
        // Each entry maps the native event name to the prop that JavaScript sets, so
        // onReceivedTitle and onBackToEnd receive these events.
        events.put(TopReceivedTitleEvent.EVENT_NAME, Collections.singletonMap("registrationName", "onReceivedTitle"));
        events.put(TopBackToEndEvent.EVENT_NAME, Collections.singletonMap("registrationName", "onBackToEnd"));
        return events;
    }

    /** "goBack": back in the page's history; at its start React Native is told instead. */
    @Override
    public void receiveCommand(RNCWebView webView, String commandId, ReadableArray args) {
        // Any other command is ignored.
        if ("goBack".equals(commandId)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // At the first page nothing is navigated, and the event is sent with an empty map.
                webView.dispatchEvent(new TopBackToEndEvent(webView.getId(), Arguments.createMap()));
            }
        }
    }
}
