/*
 * Drives the /visit, /file and /device routes and the PrivateInfoHandler gate on a HomeActivity
 * under Robolectric, checking the report sent to the shared server, the intent a downloaded
 * spreadsheet is opened with, one answer per fingerprint request, and that network details are
 * refused without consent or while the app is in the background. Constant.appCount is reset before
 * each activity starts, so the foreground count reflects only this test's activity; closeHome
 * destroys the activity only if it is not already destroyed.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.call;
import static com.calledor.android.AppTest.server;
import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.calledor.android.asm.PrivateInfoHandler;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.Store;
import com.calledor.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VisitFileDeviceApiTest {
    private ActivityController<HomeActivity> m_home;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTest.startServer();
    }

    @Before
    public void openHome() {
        Constant.appCount = 0; // a new process has no activity started yet
        AppTest.reactContext();
        m_home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @After
    public void closeHome() {
        if (!m_home.get().isDestroyed()) m_home.pause().stop().destroy();
    }

    @Test
    public void aRegisteredUserIsReportedToTheServer() {
        assertEquals(0, call("/visit/userRegister", Map.of("xid", "u-1001")).getInt("code"));
        // The report is sent asynchronously; the wait ends once the server has logged a request
        // whose uid query parameter is the registered id.
        waitFor(() -> server.requests().stream().anyMatch(r -> "u-1001".equals(r.query.get("uid"))));
        AppServer.Request report = server.requests().stream().filter(r -> "u-1001".equals(r.query.get("uid"))).findFirst().get();
        assertEquals("/Home/Appbase/reportAppData", report.path);
        // The registration goes to the reportAppData path with report_type 2.
        assertEquals("2", report.query.get("report_type"));

        assertEquals(0, call("/visit/onPageStart", Map.of("pageName", "home")).getInt("code"));
        assertEquals(0, call("/visit/onPageEnd", Map.of("pageName", "home")).getInt("code"));
    }

    @Test
    public void aRemoteSpreadsheetIsDownloadedAndOpened() {
        // Storage write permission is granted before the call, as the download here is expected to
        // succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file served is app.apk, yet it is opened with the spreadsheet MIME type: the type
        // does not follow the file's extension.
        ReadableMap answer = call("/file/showExcel", Map.of("path", server.baseUrl() + "static/app.apk"));
        assertEquals(0, answer.getInt("code"));
        Intent view = shadowOf(m_home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        // The file is handed to the viewer through the app's FileProvider authority, and the URI
        // path ends with the downloaded file's name.
        assertEquals("com.calledor.android.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/app.apk"));

        // A file the server does not have answers code 1.
        assertEquals(1, call("/file/showExcel", Map.of("path", server.baseUrl() + "static/missing.xls")).getInt("code"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no spreadsheet viewer
        // With activity resolution checked and no viewer present, starting the viewer fails and
        // the route answers code 1 even though the download works.
        assertEquals(1, call("/file/showExcel", Map.of("path", server.baseUrl() + "static/app.apk")).getInt("code"));
        // No path at all answers code 1.
        assertEquals(1, call("/file/showExcel", Map.of()).getInt("code"));
    }

    @Test
    public void eachFingerprintCallGetsItsOwnAnswer() {
        List<ReadableMap> first = new ArrayList<>();
        List<ReadableMap> second = new ArrayList<>();
        // Two requests to the same route are posted back to back, each with its own callback.
        AppTest.apiModule().postMessage("/device/dxFingerprint", Arguments.createMap(), values -> first.add((ReadableMap) values[0]));
        AppTest.apiModule().postMessage("/device/dxFingerprint", Arguments.createMap(), values -> second.add((ReadableMap) values[0]));
        // The wait ends after two answers in total; then each callback must hold exactly one, so
        // neither caller got both answers or none.
        waitFor(() -> first.size() + second.size() >= 2);
        assertEquals(1, first.size());
        assertEquals(1, second.size());
        assertEquals(0, first.get(0).getInt("code"));
        // The fingerprint is a 32-character string.
        assertEquals(32, first.get(0).getString("data").length());
    }

    @Test
    public void deviceDetailsAreHandedOutOnlyAfterConsentAndInTheForeground() throws Exception {
        // An empty privacy state means no consent, so network details are refused and the
        // running-process list comes back empty.
        Store.set(RuntimeEnvironment.getApplication(), Constant.APP_PRIVICY_STATE, "");
        assertRefused();
        assertTrue(PrivateInfoHandler.getRunningAppProcesses(
                (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).isEmpty());

        Store.set(RuntimeEnvironment.getApplication(), Constant.APP_PRIVICY_STATE, "1");
        // With consent and the activity in the foreground the call returns without throwing.
        PrivateInfoHandler.getNetworkInterfaces();

        // Pausing and stopping the only activity counts as background, where details are refused
        // again even with consent.
        m_home.pause().stop();
        assertTrue(Constant.isAppInBackground());
        assertRefused();
        // Back in the foreground, appCount is non-zero and the call succeeds once more.
        m_home.start().resume();
        assertNotEquals(0, Constant.appCount);
        PrivateInfoHandler.getNetworkInterfaces();
    }

    /**
     * Passes only when getNetworkInterfaces throws SocketException, the form a refusal takes; a
     * normal return fails the test.
     */
    private static void assertRefused() {
        try {
            PrivateInfoHandler.getNetworkInterfaces();
            fail("network interfaces handed out");
        } catch (SocketException expected) {
        }
    }
}
