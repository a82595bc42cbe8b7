/*
 * Walks SplashActivity through its start paths against AppTest's local server: the terms dialog on
 * first launch, agreeing or declining, the guide Banner, the splash ad, and failed fetches of the
 * terms or the home settings. The server's JSON data is shared by all tests, so keepData snapshots
 * it before each test and restoreData writes each snapshot key back afterwards; tests that alter a
 * section replace it whole on the live data. Stored consent and guide flags in Store decide which
 * path a launch takes, so consentGiven and the per-version guide key set up the later paths. Work
 * runs on background threads and the main looper, so helpers poll with waitFor and idle the looper
 * before checking the screen. Tests that point the calledor.server property elsewhere restore it
 * in finally.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.call;
import static com.calledor.android.AppTest.server;
import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.SharedUtils;
import com.calledor.android.lib_common.utils.Store;
import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.server.HomePageInfo;
import com.calledor.android.ui.Banner;
import com.calledor.appserver.AppServer;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Robolectric runs the activities and dialogs; ShadowDialog tracks the latest dialog shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Snapshot of the server data from before the test, since tests edit the live object.
     */
    private JsonObject m_originalData;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTest.startServer();
    }

    @Before
    public void keepData() {
        // A deep copy, so later edits to server.data() do not reach the snapshot.
        m_originalData = server.data().deepCopy();
        // MainApplication asks for the home settings as it starts; the splash reads them later.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.equals("/appbase/getHomePageSetting")));
        // Gives the main looper 100 ms so work queued around that request runs before a test
        // launches anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void restoreData() {
        // Only keys in the snapshot are written back; add replaces each one, but a key a test
        // added anew would stay.
        for (String key : m_originalData.keySet()) {
            server.data().add(key, m_originalData.get(key));
        }
    }

    /**
     * setup() runs create, start and resume, so the splash has begun its terms check or navigation
     * on return.
     */
    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static Dialog waitForDialog() {
        // Waits until a dialog exists and is showing, then returns it; after ShadowDialog.reset an
        // earlier dialog no longer counts.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static Intent waitForStarted(Activity activity, Class<?> screen) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] started = new Intent[1];
        // Drains started intents one per poll until one targets the given class; intents for other
        // screens are consumed and dropped.
        waitFor(() -> {
            Intent intent = shadow.getNextStartedActivity();
            // An intent without an explicit component would make getComponent() return null and
            // this line throw.
            if (intent != null && intent.getComponent().getClassName().equals(screen.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static String version() {
        return SystemInfo.getVersion(RuntimeEnvironment.getApplication());
    }

    private static void consentGiven() {
        // Version 3 with privacy state 1 is what tapping agree stores, as the first test shows, so
        // the splash treats consent as given.
        Store.set(RuntimeEnvironment.getApplication(), Constant.USER_PROTOCOL_VERSION, "3");
        Store.set(RuntimeEnvironment.getApplication(), Constant.APP_PRIVICY_STATE, "1");
    }

    @Test
    public void agreeingToTheTermsStartsTheAppAndTheGuideOpensHome() {
        SplashActivity activity = launch();
        Dialog dialog = waitForDialog();
        // tv_1 holds the terms text, which is expected to name both documents together.
        String terms = ((TextView) dialog.findViewById(R.id.tv_1)).getText().toString();
        assertTrue(terms, terms.contains("《用户服务协议》、《隐私政策》"));

        // Agreeing writes the protocol version at once, checked before the looper is advanced.
        dialog.findViewById(R.id.tv_agree).performClick();
        assertEquals("3", Store.get(activity, Constant.USER_PROTOCOL_VERSION));
        assertTrue(SplashActivity.isAgreePrivacy());
        // 600 ms of main-looper time lets the guide Banner replace the dialog as the content view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof Banner);

        ((ViewGroup) content).getChildAt(1).performClick(); // 跳过
        // The guide leads to HomeActivity with withLogin "0", and the guide flag is keyed by app
        // version, so another version would show the guide again.
        Intent home = waitForStarted(activity, HomeActivity.class);
        assertEquals("0", home.getStringExtra("withLogin"));
        assertEquals("true", Store.get(activity, Constant.STORE_HASGUIDE + "_" + version()));

        // The install report goes once, a second later.
        waitFor(() -> SharedUtils.contains("ReportApp"));
        // reduce keeps the last matching request, the report just sent, whose report_type must be
        // 1.
        AppServer.Request report = server.requests().stream()
                .filter(r -> r.path.equals("/Home/Appbase/reportAppData")).reduce((a, b) -> b).get();
        assertEquals("1", report.query.get("report_type"));
    }

    @Test
    public void afterConsentTheAnalyticsSdkStartsAndThePageCountsItsPagesAndEvents() {
        launch();
        // Agreeing is what starts the analytics SDK; idle() runs what was queued so getInitStatus
        // can confirm it.
        waitForDialog().findViewById(R.id.tv_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UMConfigure.getInitStatus());

        // Page views and events answer code 0; an empty url or a missing event is refused with a
        // message naming the missing parameter.
        assertEquals(0, call("/umeng/trackPageView", Map.of("url", "pages/home")).getInt("code"));
        assertEquals(0, call("/umeng/trackPageView", Map.of("url", "pages/order/detail")).getInt("code"));
        assertEquals(0, call("/umeng/trackPageEvent", Map.of("event", "tap_buy")).getInt("code"));
        assertEquals("缺少url参数", call("/umeng/trackPageView", Map.of("url", "")).getString("msg"));
        assertEquals("缺少event参数", call("/umeng/trackPageEvent", Map.of()).getString("msg"));
    }

    @Test
    public void decliningOpensBrowseAndComingBackShowsTheTermsAgain() {
        SplashActivity activity = launch();
        // Declining starts BrowseActivity for a result and leaves privacy unagreed.
        waitForDialog().findViewById(R.id.tv_cancel).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BrowseActivity.class.getName(), browse.intent.getComponent().getClassName());
        assertTrue(!SplashActivity.isAgreePrivacy());

        // BrowseActivity is built from the very intent the splash started, so it sees the same
        // extras.
        BrowseActivity browseActivity = Robolectric.buildActivity(BrowseActivity.class, browse.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) browseActivity.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick(); // 查看隐私政策
        // The click sets RESULT_OK and finishes the browse screen.
        assertEquals(Activity.RESULT_OK, shadowOf(browseActivity).getResultCode());
        assertTrue(browseActivity.isFinishing());

        // Reset first so waitForDialog cannot return the dialog from before the decline.
        ShadowDialog.reset();
        // Feeding the OK result back to the splash brings the terms dialog up again, recognised by
        // tv_1.
        shadowOf(activity).receiveResult(browse.intent, Activity.RESULT_OK, null);
        assertNotNull(waitForDialog().findViewById(R.id.tv_1));
    }

    @Test
    public void aFailedFetchOffersARetry() {
        // An empty protocol list counts as a failed fetch: the dialog has no terms text and shows
        // the retry message instead.
        JsonObject protocol = server.data().getAsJsonObject("protocol").deepCopy();
        protocol.add("protocolList", new JsonArray());
        server.data().add("protocol", protocol);

        launch();
        Dialog dialog = waitForDialog();
        assertNull(dialog.findViewById(R.id.tv_1));
        assertEquals("网络异常，隐私协议获取失败，请重试",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void onAReviewChannelAnAnswerWithoutDataOrJsonStillLeadsToTheTerms() throws Exception {
        // Sets the package's channel meta-data before launch so the splash runs its review-channel
        // path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "XiaomiMarket");
        // Two bad answers: JSON with code 0 but no data, and an HTML page that is not JSON; both
        // must end at the retry message.
        for (String answer : new String[]{"{\"code\":0}", "<html></html>"}) {
            // Port 0 picks a free port, read back from getAddress for the property below.
            HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            bare.createContext("/", exchange -> {
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            bare.start();
            // Points the app's requests at this bare server for the launch that follows.
            System.setProperty("calledor.server", "http://127.0.0.1:" + bare.getAddress().getPort() + "/");
            try {
                // Cleared for each answer so the second pass waits for its own dialog.
                ShadowDialog.reset();
                launch();
                assertEquals(answer, "网络异常，隐私协议获取失败，请重试",
                        ((TextView) waitForDialog().findViewById(android.R.id.message)).getText().toString());
            } finally {
                // Runs even when the assertion fails, so later tests reach the shared server
                // again.
                bare.stop(0);
                System.setProperty("calledor.server", server.baseUrl());
            }
        }
    }

    @Test
    public void homeSettingsWithoutAdOrIconApplyAndAFailedFetchReportsItsCode() {
        // The home setting loses its ad and icon and gains a one-host domain white list, and the
        // fetch must still answer code 0.
        JsonObject setting = server.data().getAsJsonObject("homeSetting").deepCopy();
        setting.remove("adv");
        setting.remove("launch_icon");
        JsonArray domains = new JsonArray();
        domains.add("pay.app-host.example");
        setting.add("domainWhiteList", domains);
        server.data().add("homeSetting", setting);
        int[] code = {-1};
        HomePageInfo.requestSetting(RuntimeEnvironment.getApplication(), (result, msg, data) -> code[0] = result);
        waitFor(() -> code[0] != -1);
        assertEquals(0, code[0]);
        assertEquals(List.of("pay.app-host.example"), HomePageInfo.getSetting().m_domainWhiteListSetting);
        // With adv removed the ad image reads as the empty string rather than null.
        assertEquals("", HomePageInfo.getSetting().m_advSetting.m_image);

        // Nothing is expected to listen on loopback port 1, so the fetch fails and reports
        // ERROR_NETWORK_CODE.
        System.setProperty("calledor.server", "http://127.0.0.1:1/");
        try {
            // Reset to -1 so the wait below sees only the second callback.
            code[0] = -1;
            HomePageInfo.requestSetting(RuntimeEnvironment.getApplication(), (result, msg, data) -> code[0] = result);
            waitFor(() -> code[0] != -1);
            assertEquals(Constant.ERROR_NETWORK_CODE, code[0]);
        } finally {
            System.setProperty("calledor.server", server.baseUrl());
        }
    }

    @Test
    public void aStoredConsentForTheSameVersionGoesStraightOn() {
        // With consent already stored, the launch shows no dialog and goes straight to the guide
        // Banner.
        consentGiven();
        SplashActivity activity = launch();
        waitFor(() -> ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Banner);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void afterTheGuideTheSplashAdCountsDownAndOpensItsPage() {
        consentGiven();
        // The guide is marked seen for this version, so the launch goes to the splash ad.
        Store.set(RuntimeEnvironment.getApplication(), Constant.STORE_HASGUIDE + "_" + version(), "true");
        SplashActivity activity = launch();
        TextView skip = activity.findViewById(R.id.skip);
        waitFor(() -> skip.getVisibility() == View.VISIBLE);
        // The skip label starts at 3, the countdown's first value.
        assertEquals("跳过3", skip.getText().toString());
        // Tapping the ad opens HomeActivity with the ad's page from the server, static/adv.html.
        activity.findViewById(R.id.rl_go_detail).performClick();
        Intent home = waitForStarted(activity, HomeActivity.class);
        assertEquals(server.baseUrl() + "static/adv.html", home.getStringExtra("url"));
    }

    @Test
    public void withoutAnAdTheSplashGoesStraightHome() {
        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        // Edits the in-memory setting, not the server data, so restoreData does not undo it; with
        // no image the splash opens HomeActivity with an empty url extra.
        setting.m_advSetting.m_image = "";
        consentGiven();
        Store.set(RuntimeEnvironment.getApplication(), Constant.STORE_HASGUIDE + "_" + version(), "true");
        SplashActivity activity = launch();
        Intent home = waitForStarted(activity, HomeActivity.class);
        assertEquals("", home.getStringExtra("url"));
    }
}
