/*
 * Drives the React Native web view the way the app does: the view manager is taken from the React
 * instance's registered managers, a view is created in a set-up HomeActivity, and its Robolectric
 * shadow exposes the clients, the last loaded URL and the last evaluated script. Tests feed it
 * props, page messages, file-chooser and download callbacks, and activity results delivered
 * through the React context. Results come back two ways: as JavaScript evaluated in the page, or
 * as events recorded by the React context, which lastEvent reads. Each test gets a fresh activity
 * and view, destroyed after it, and page URLs come from the shared local server.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.rn.RNCWebViewManager;
import com.calledor.android.webview.RNCWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The web view as React Native drives it: made by the manager from the package, in HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class RNCWebViewTest {
    /**
     * Records the JS calls that events are read from, and is where tests deliver activity results
     * for the view's pickers.
     */
    private ReactApplicationContext m_reactContext;
    /**
     * Kept as a controller so the activity can be paused, resumed and destroyed.
     */
    private ActivityController<HomeActivity> m_home;
    /**
     * Found by type among the registered managers; if none matched it would stay null and
     * createView would throw.
     */
    private RNCWebViewManager m_manager;
    /**
     * Created fresh for each test and given id 7, the id every checked event must carry.
     */
    private RNCWebView m_webView;
    /**
     * Robolectric's view of the web view: its clients, download listener, last loaded URL and last
     * evaluated JavaScript.
     */
    private ShadowWebView m_shadow;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts AppTest's local server once for the class; page URLs here are built from its
        // baseUrl.
        AppTest.startServer();
    }

    @Before
    public void createView() {
        m_reactContext = AppTest.reactContext();
        // setup() runs the activity through create, start and resume, so it can host the view and
        // receive results.
        m_home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Scans every registered view manager; if several were RNCWebViewManager the last one
        // would win.
        for (ViewManager manager : MainApplication.getApplication().getReactNativeHost().getReactInstanceManager().getViewManagers()) {
            if (manager instanceof RNCWebViewManager) m_manager = (RNCWebViewManager) manager;
        }
        // ThemedReactContext pairs the React context with the activity, which is where the view's
        // pickers and permission requests are later seen.
        m_webView = m_manager.createView(new ThemedReactContext(m_reactContext, m_home.get()));
        // Id 7 is the view tag that lastEvent checks on every event.
        m_webView.setId(7);
        m_shadow = shadowOf(m_webView);
    }

    @After
    public void close() {
        // Tears the activity down in lifecycle order so the next test starts with a new one.
        m_home.pause().stop().destroy();
    }

    /** The last event sent to React Native: {event name, data}. */
    private Object[] lastEvent() {
        // As read here, index 0 is the module name, 2 the view id, 3 the event name and 4 the
        // event data.
        List<Object[]> calls = m_reactContext.getJSCalls();
        // Only the newest call is inspected; with no calls yet, get(-1) throws.
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("RCTEventEmitter", call[0]);
        assertEquals(7, call[2]);
        return new Object[]{call[3], call[4]};
    }

    /**
     * Only the mode and accept types carry values; the title, hint and intent are left empty.
     */
    private static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void theSourcePropLoadsItsPage() {
        String page = AppTest.server.baseUrl() + "static/privacy.html";
        // The source prop is a map with uri; updateProperties applies it as React Native would,
        // and the shadow records the URL the view loaded.
        m_manager.updateProperties(m_webView, Arguments.makeNativeMap(Map.of("source", Map.of("uri", page))));
        assertEquals(page, m_shadow.getLastLoadedUrl());
    }

    @Test
    public void aPhotoPickedForAnImageInputReachesThePage() throws Exception {
        // Storage permissions are granted up front so no permission request stands between the
        // chooser and the picker.
        shadowOf(m_home.get().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installs the test media store and adds a 40 by 30 photo for the picker to return.
        MediaStoreProvider.install();
        LocalMedia photo = MediaStoreProvider.addPhoto(40, 30);
        // A one-slot array lets the lambda store what the page receives.
        Uri[][] chosen = new Uri[1][];
        m_shadow.getWebChromeClient().onShowFileChooser(m_webView, uris -> chosen[0] = uris, accepting("image/*"));
        assertEquals(Constant.INTENT_REQUEST_IMAGE, shadowOf(m_home.get()).getNextStartedActivityForResult().requestCode);
        // The picker's result is delivered through the React context with the photo packed by
        // PictureSelector into the result intent.
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_IMAGE, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(List.of(photo))));
        waitFor(() -> chosen[0] != null);
        // The page receives a FileProvider content URI for the photo's real path under the app's
        // provider authority, not the media path itself.
        assertArrayEquals(new Uri[]{FileProvider.getUriForFile(m_home.get(), "com.calledor.android.lib_common.fileProvider",
                new File(photo.getRealPath()))}, chosen[0]);
    }

    @Test
    public void aPageMessageRunsTheApiAndTheAnswerIsEvaluatedInThePage() {
        // A page message is JSON with url, key and data; the key ties the answer to the page's
        // pending callback.
        m_webView.onMessage("{\"url\":\"/system/getSystemInfo\",\"key\":\"k1\",\"data\":{}}");
        // The API answers asynchronously, so the test waits for a script to be evaluated.
        waitFor(() -> m_shadow.getLastEvaluatedJavascript() != null);
        String script = m_shadow.getLastEvaluatedJavascript();
        // The answer goes back by calling the bridge's __invokeCallback with the key and an object
        // holding code and key, followed by a trailing 0 argument.
        assertTrue(script, script.contains("window['CalledorJsBridge']['__invokeCallback'](\"k1\",{"));
        assertTrue(script, script.contains("\"code\":0") && script.contains("\"key\":\"k1\"") && script.endsWith(",0);"));
    }

    @Test
    public void messagesTheBridgeDoesNotAnswerGoToReactNative() {
        // An unknown path is not answered in the page; the whole message goes to React Native as a
        // topMessage event at once, so no wait is needed.
        m_webView.onMessage("{\"url\":\"/nothing/here\",\"key\":\"k2\",\"data\":{}}");
        assertEquals("topMessage", lastEvent()[0]);
        assertEquals("/nothing/here", ((ReadableMap) lastEvent()[1]).getString("url"));

        // A /meta/has query for a path the native registry lacks is still forwarded,
        // asynchronously, so the test waits until the newest event carries key k3.
        m_webView.onMessage("{\"url\":\"/meta/has\",\"key\":\"k3\",\"data\":{\"api\":\"/rn/only\"}}");
        waitFor(() -> "k3".equals(((ReadableMap) lastEvent()[1]).getString("key")));
        assertEquals("/meta/has", ((ReadableMap) lastEvent()[1]).getString("url"));

        // /meta/list is forwarded too, with data already filled with the native paths, here
        // including /system/getSystemInfo.
        m_webView.onMessage("{\"url\":\"/meta/list\",\"key\":\"k4\",\"data\":{}}");
        waitFor(() -> "k4".equals(((ReadableMap) lastEvent()[1]).getString("key")));
        assertTrue(((ReadableMap) lastEvent()[1]).getArray("data").toArrayList().contains("/system/getSystemInfo"));
    }

    @Test
    public void theFileChooserHandsThePickedFileToThePage() {
        Uri[][] chosen = new Uri[1][];
        // A non-image accept type starts a general ACTION_CHOOSER instead of the image picker.
        m_shadow.getWebChromeClient().onShowFileChooser(m_webView, uris -> chosen[0] = uris, accepting("application/pdf"));
        Intent chooser = shadowOf(m_home.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://documents/report.pdf");
        // The picked document arrives as the result intent's data and reaches the callback
        // synchronously, with no wait.
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    @Test
    public void aCancelledOrEmptyPickGivesThePageNothing() {
        // Both slots start as empty arrays, so assertNull proves the callback was called with null
        // rather than never called.
        Uri[][] chosen = {new Uri[0], new Uri[0]};
        m_shadow.getWebChromeClient().onShowFileChooser(m_webView, uris -> chosen[0] = uris, accepting("text/plain"));
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        m_shadow.getWebChromeClient().onShowFileChooser(m_webView, uris -> chosen[1] = uris, accepting("text/plain"));
        // An OK result without an intent also yields null; each chooser request has its own
        // callback, so the second one gets its own slot.
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE, Activity.RESULT_OK, null);
        assertNull(chosen[1]);
    }

    @Test
    public void aDownloadAsksForStorageThenGoesToTheDownloadManager() {
        // The listener fires with an apk URL, an attachment disposition and a length of 4096
        // bytes.
        m_shadow.getDownloadListener().onDownloadStart("http://127.0.0.1/static/app.apk", "ua", "attachment; filename=app.apk",
                "application/octet-stream", 4096);
        // Before anything is downloaded, the activity is asked for write-storage permission alone.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(m_home.get()).getLastRequestedPermission().requestedPermissions);
        // The grant goes to the activity directly with request code 1.
        m_home.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The activity is cycled through pause and resume before the queue is checked; exactly one
        // request is expected by then.
        m_home.pause().resume();
        DownloadManager downloads = (DownloadManager) m_home.get().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The queued request must be for the listener's URL unchanged.
        assertEquals(Uri.parse("http://127.0.0.1/static/app.apk"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void titlesInterceptedUrlsAndTheEndOfHistoryGoToReactNative() {
        // A received title becomes a topReceivedTitle event with the title in its data.
        m_shadow.getWebChromeClient().onReceivedTitle(m_webView, "隐私政策");
        assertEquals("topReceivedTitle", lastEvent()[0]);
        // The event name must also be among the manager's exported direct event types so React
        // Native can deliver it to a handler.
        assertTrue(m_manager.getExportedCustomDirectEventTypeConstants().containsKey(lastEvent()[0]));
        assertEquals("隐私政策", ((ReadableMap) lastEvent()[1]).getString("title"));

        XApplication.getInstance().setInterceptUrlRegExps(Arguments.makeNativeArray(List.of("^myapp://")));
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("myapp://order/1"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A matching main-frame request returns true so the view does not load it, and its URL is
        // sent to React Native instead.
        assertTrue(m_shadow.getWebViewClient().shouldOverrideUrlLoading(m_webView, request));
        assertEquals("myapp://order/1", ((ReadableMap) lastEvent()[1]).getString("url"));

        // The fresh view has no history, so goBack emits topBackToEnd rather than navigating.
        m_manager.receiveCommand(m_webView, "goBack", null);
        assertEquals("topBackToEnd", lastEvent()[0]);
        assertTrue(m_manager.getExportedCustomDirectEventTypeConstants().containsKey(lastEvent()[0]));
    }
}
