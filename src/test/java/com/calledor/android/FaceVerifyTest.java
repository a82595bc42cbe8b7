/*
 * Checks face verification from two sides. Through ApiModule, with a live HomeActivity, it checks
 * the provider list, each provider's answer, the answers for missing arguments and an unknown
 * provider, and a denied camera. Directly against the e-sign SDK and its H5Activity, it checks
 * init's key and licence checks, loading a page and closing it on return links, granting the
 * camera to a page after a trip to settings, and the agreement page's decline and file chooser.
 * Each test opens HomeActivity on the React context from AppTest and destroys it afterwards.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.call;
import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.belretra.facesdk.EsignSDK;
import com.belretra.facesdk.H5Activity;
import com.belretra.facesdk.data.Config;
import com.belretra.facesdk.jsbridge.BridgeWebView;
import com.belretra.facesdk.net.response.FaceResultResponse;
import com.belretra.facesdk.net.response.InitResponse;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.calledor.android.lib_common.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** /faceVerify through ApiModule.postMessage on HomeActivity, the e-sign SDK and its H5 container. */
@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {
    /**
     * The home that each test runs against; the camera request from ApiModule lands on this
     * activity.
     */
    private ActivityController<HomeActivity> m_home;

    @Before
    public void openHome() {
        // The React context is built before the activity, so HomeActivity attaches to the same
        // host that ApiModule calls go through.
        AppTest.reactContext();
        m_home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @After
    public void closeHome() {
        m_home.pause().stop().destroy();
    }

    private static ReadableMap face(Map<String, Object> args) {
        // call runs the main looper until faceService gives its single answer, or fails after ten
        // seconds.
        return call("/faceVerify/faceService", args);
    }

    @Test
    public void eachProviderAnswersWhatItsServiceReports() {
        // The provider list comes back in this fixed order.
        assertEquals(List.of("FACEID", "TENCENT", "ESIGN"), call("/faceVerify/getSupportList", Map.of()).getArray("data").toArrayList());
        // The camera is granted first, so each provider gets past the permission step to its own
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ReadableMap tencent = face(Map.of("provider", "TENCENT", "userId", "u1", "orderNo", "o1", "faceId", "f1", "nonceStr", "n1", "sign", "s1"));
        // Each provider answers with the code its own service reports rather than a common one, so
        // a caller has to branch on the provider.
        assertEquals(41000, tencent.getInt("code"));
        assertEquals(4200, face(Map.of("provider", "FACEID", "faceToken", "biz-1")).getInt("code"));
        ReadableMap esign = face(Map.of("provider", "ESIGN", "faceToken", "auth-1"));
        // ESIGN fails at SDK init, and its answer carries the same message that a direct init
        // gives in the third test for a key and licence it rejects.
        assertEquals(10000001, esign.getInt("code"));
        assertEquals("key或lincese异常", esign.getString("msg"));
    }

    @Test
    public void missingArgumentsAnUnknownProviderAndADeniedCameraAreAnswered() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The message names the missing argument: userId for TENCENT and faceToken for ESIGN.
        assertEquals("缺少userId参数", face(Map.of("provider", "TENCENT")).getString("msg"));
        assertEquals("缺少faceToken参数", face(Map.of("provider", "ESIGN")).getString("msg"));
        // An unknown provider gets code 1001.
        assertEquals(1001, face(Map.of("provider", "ALIPAY")).getInt("code"));

        List<ReadableMap> faceId = new ArrayList<>();
        // This call is made by hand so that the looper can keep running after the first answer and
        // the number of answers can be counted.
        AppTest.apiModule().postMessage("/faceVerify/faceService", Arguments.makeNativeMap(Map.of("provider", "FACEID")),
                values -> faceId.add((ReadableMap) values[0]));
        waitFor(() -> !faceId.isEmpty());
        // Idling once more gives any second callback a chance to arrive; the assert that follows
        // requires exactly one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, faceId.size());
        assertEquals(1001, faceId.get(0).getInt("code"));

        // With the camera denied, the next call asks HomeActivity for the permission and waits.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ReadableMap[] denied = new ReadableMap[1];
        AppTest.apiModule().postMessage("/faceVerify/faceService", Arguments.makeNativeMap(Map.of("provider", "TENCENT")),
                values -> denied[0] = (ReadableMap) values[0]);
        // The test waits until the request reaches the activity, then feeds it a denial under the
        // face API's request code.
        waitFor(() -> shadowOf(m_home.get()).getLastRequestedPermission() != null);
        m_home.get().onRequestPermissionsResult(Constant.INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The answer arrives during onRequestPermissionsResult itself, because nothing runs the
        // looper between that call and this assert.
        assertEquals(10001, denied[0].getInt("code"));
    }

    @Test
    public void theSdkChecksItsKeyAndLicenceAndWantsInitFirst() {
        // The SDK is a single process-wide instance, reached through its companion object.
        EsignSDK sdk = EsignSDK.Companion.getInstance();
        InitResponse[] init = new InitResponse[1];
        Config empty = new Config();
        empty.setKey("");
        empty.setLicense("");
        // init reports through the callback before it returns, which is why init[0] can be read on
        // the very next line.
        sdk.init(m_home.get(), empty, result -> init[0] = result);
        assertFalse(init[0].getSuccess());
        assertEquals("key或lincese不能为空", init[0].getMsg());

        Config bad = new Config();
        bad.setKey("t_0123456789abcdef");
        bad.setLicense("t_bm90IGEgbGljZW5jZQ==");
        // A key and licence that are present but invalid pass the empty check and fail the next
        // one, with a different message.
        sdk.init(m_home.get(), bad, result -> init[0] = result);
        assertEquals("key或lincese异常", init[0].getMsg());

        FaceResultResponse[] face = new FaceResultResponse[1];
        // faceVerify still reports that init has not been done, so a failed init leaves the SDK
        // uninitialised.
        sdk.faceVerify("auth-1", result -> face[0] = result);
        assertEquals("请先调用init方法初始化SDK", face[0].getMsg());
    }

    private H5Activity openH5(Intent intent) {
        // setup runs create, start and resume, so the page has already loaded its URL when this
        // returns.
        return Robolectric.buildActivity(H5Activity.class, intent).setup().get();
    }

    @Test
    public void theH5ContainerLoadsThePageAndClosesOnItsReturnLinks() {
        H5Activity page = openH5(new Intent(RuntimeEnvironment.getApplication(), H5Activity.class).putExtra("url", "https://h5.app-host.example/sign"));
        BridgeWebView webView = page.findViewById(com.calledor.android.R.id.webview);
        assertEquals("https://h5.app-host.example/sign", shadowOf(webView).getLastLoadedUrl());

        // A return link with tsignCode=0 is handled by the client itself: it returns true, shows
        // the signing result in a toast and finishes the page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "esign://demo/signBack?tsignCode=0"));
        assertEquals("签署结果： 签署成功", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());

        // A return link that arrives as the launch intent's data, rather than as a url extra, also
        // closes the page at once.
        H5Activity verified = openH5(new Intent(Intent.ACTION_VIEW, Uri.parse("esign://demo/realBack?status=true")));
        assertTrue(verified.isFinishing());
    }

    @Test
    public void aPagesCameraRequestIsGrantedOnceTheUserTurnsTheCameraOnInSettings() {
        H5Activity page = openH5(new Intent(RuntimeEnvironment.getApplication(), H5Activity.class).putExtra("url", "https://h5.app-host.example/sign"));
        BridgeWebView webView = page.findViewById(com.calledor.android.R.id.webview);
        // The camera is denied for the app, so the page's camera request has to go through the
        // runtime permission flow.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        boolean[] granted = {false};
        // This request asks only for video capture and records whether grant is called.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://h5.app-host.example"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() {}
        });
        // Taking the permission request off the queue leaves the settings screen as the next
        // started activity to read.
        shadowOf(page).getNextStartedActivityForResult(); // the system's permission request
        // A denial under H5Activity's own request code makes it show a dialog that offers the
        // app's settings screen.
        page.onRequestPermissionsResult(H5Activity.PERMISSION_QUEST_TRTC_CAMERA_VERIFY,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", page.getPackageName(), null));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.AppInfo";
        // An app that handles the settings intent is registered before the button is pressed.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(settings, settingsApp);
        // Pressing the positive button leads H5Activity to start the settings screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Coming back, even with RESULT_CANCELED, makes the page check the camera again; because
        // it is now granted, the page's request is granted.
        shadowOf(page).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertTrue(granted[0]);
    }

    @Test
    public void theAgreementPageIsDeclinedThroughItsNotificationHandlerAndOffersAFileChooser() {
        // The face_agreement scene is passed along with the URL.
        H5Activity page = openH5(new Intent(RuntimeEnvironment.getApplication(), H5Activity.class)
                .putExtra("url", "https://h5.app-host.example/agreement").putExtra("h5Scene", "face_agreement"));
        BridgeWebView webView = page.findViewById(com.calledor.android.R.id.webview);

        ResolveInfo documents = new ResolveInfo();
        documents.activityInfo = new ActivityInfo();
        documents.activityInfo.packageName = "com.android.documentsui";
        documents.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        // A document picker is registered for the open-any-file intent, so the chooser has
        // something to offer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), documents);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // onShowFileChooser returns true to take the request, and starts a system chooser for a
        // result.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> {}, params));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(page).getNextStartedActivityForResult().intent.getAction());

        // A bridge message from the page to the notification handler, whose JSON data holds action
        // reject, closes the agreement page.
        webView.onMessage("{\"handlerName\":\"notification\",\"data\":\"{\\\"action\\\":\\\"reject\\\"}\",\"callbackId\":\"cb1\"}");
        assertTrue(page.isFinishing());
    }
}
