/*
 * Covers the share, payment, push and one-tap sign-in routes as a page would call them, with a
 * HomeActivity set up for each test and the shared local server running. Most routes answer in one
 * step through AppTest.call; the Weibo share is instead posted with a callback and completed by
 * feeding its result to the activity's onActivityResult. Under Robolectric no sharing app is
 * installed, so the tests pin the not-installed answers, the result the payment SDK gives for an
 * order, and the push service's state across stop, alias and tag calls. Answers are read as maps
 * with code, msg and data.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.call;
import static com.calledor.android.AppTest.server;
import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.wxapi.WXEntryActivity;
import com.calledor.android.wxapi.WXPayEntryActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** WeChat, Alipay, Weibo, push and one-tap sign-in through ApiModule.postMessage, on HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class SharePayPushLoginApiTest {
    /**
     * A new controller per test; closeHome destroys it so activities do not pile up between tests.
     */
    private ActivityController<HomeActivity> m_home;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTest.startServer();
    }

    @Before
    public void openHome() {
        // Makes sure the React context exists before HomeActivity is set up.
        AppTest.reactContext();
        m_home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @After
    public void closeHome() {
        m_home.pause().stop().destroy();
    }

    @Test
    public void withoutWeChatEveryCallAnswersNotInstalledAndTheEntryScreensClose() {
        assertFalse(call("/weixin/isInstall", Map.of()).getBoolean("data"));
        // Each route gets the same url argument, and every one must answer code 1 with the
        // not-installed message; the api name labels any failure.
        for (String api : List.of("openApp", "auth", "share", "pay", "miniProgramPay", "openWeb", "openMiniProgram")) {
            ReadableMap answer = call("/weixin/" + api, Map.of("url", "https://www.app-host.example/"));
            assertEquals(api, 1, answer.getInt("code"));
            assertEquals(api, "微信未安装", answer.getString("msg"));
        }
        // An intent that is not WeChat's is handed to the SDK, which ignores it; the screen closes.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void alipayAnswersTheResultOfTheOrder() {
        // An order string the SDK cannot pay still answers code 0 with resultStatus 4000 in data;
        // only a call without orderInfo answers code 1.
        ReadableMap answer = call("/alipay/pay", Map.of("orderInfo", "app_id=2021&biz_content=%7B%7D&sign=x"));
        assertEquals(0, answer.getInt("code"));
        assertEquals("4000", answer.getMap("data").getString("resultStatus"));
        assertEquals(1, call("/alipay/pay", Map.of()).getInt("code"));
    }

    /**
     * Posts a webpage share whose thumbnail comes from the server; the callback stores the answer
     * map in a one-slot array for weiboReturns to poll.
     */
    private ReadableMap[] shareToWeibo() {
        ReadableMap[] answer = new ReadableMap[1];
        AppTest.apiModule().postMessage("/weibo/share", Arguments.makeNativeMap(Map.of("type", "webpage", "title", "活动",
                "url", "https://www.app-host.example/a", "text", "快来看", "thumb", server.baseUrl() + "static/adv.png")),
                values -> answer[0] = (ReadableMap) values[0]);
        return answer;
    }

    /** Weibo's share screen answers; until the share is pending (its thumbnail loads first) nothing takes it. */
    private void weiboReturns(ReadableMap[] answer, int code, String message) {
        // The result intent carries the code and message as the extras WBAPIFactory names.
        Intent result = new Intent().putExtra(WBAPIFactory.RESULT_CODE, code).putExtra(WBAPIFactory.RESULT_MESSAGE, message);
        // Each poll resends the same result with request code 10001, and the loop ends once the
        // callback has stored an answer.
        waitFor(() -> {
            m_home.get().onActivityResult(10001, Activity.RESULT_OK, result);
            return answer[0] != null;
        });
    }

    @Test
    public void aWeiboShareAnswersWhenItsResultComesBack() {
        assertFalse(call("/weibo/isInstall", Map.of()).getBoolean("data"));

        ReadableMap[] done = shareToWeibo();
        // Result code 0 answers code 0, code 1 answers ERROR_USER_CANCEL_CODE, and code 2 passes
        // through unchanged with its message as msg.
        weiboReturns(done, 0, "");
        assertEquals(0, done[0].getInt("code"));

        ReadableMap[] cancelled = shareToWeibo();
        weiboReturns(cancelled, 1, "");
        assertEquals(Constant.ERROR_USER_CANCEL_CODE, cancelled[0].getInt("code"));

        ReadableMap[] failed = shareToWeibo();
        weiboReturns(failed, 2, "网络错误");
        assertEquals(2, failed[0].getInt("code"));
        assertEquals("网络错误", failed[0].getString("msg"));

        // A share with only a type of text fails at once with code 1, without needing a result.
        assertEquals(1, call("/weibo/share", Map.of("type", "text")).getInt("code"));
    }

    @Test
    public void pushCanBeStoppedAndAliasAndTagsNeedItRunning() {
        // disablePush answers code 0 and isPushEnabled then reports false.
        assertEquals(0, call("/jpush/disablePush", Map.of()).getInt("code"));
        assertFalse(call("/jpush/isPushEnabled", Map.of()).getBoolean("data"));

        // setAlias while push is stopped answers code 1 with the stopped-service message.
        ReadableMap stopped = call("/jpush/setAlias", Map.of("alias", "user-7"));
        assertEquals(1, stopped.getInt("code"));
        assertEquals("请先开启推送服务", stopped.getString("msg"));
        assertTrue(call("/jpush/isPushEnabled", Map.of()).getBoolean("data"));

        // The registration id is checked only by its length, 32 characters.
        assertEquals(32, call("/jpush/getRegistrationId", Map.of()).getString("data").length());
        assertEquals(0, call("/jpush/setAlias", Map.of("alias", "user-7")).getInt("code"));
        assertEquals("user-7", JPushInterface.getAlias());
        // Tags go in as a list with a duplicate and come out as a set, so vip is stored once.
        assertEquals(0, call("/jpush/setTags", Map.of("tags", List.of("vip", "beijing", "vip"))).getInt("code"));
        assertEquals(Set.of("vip", "beijing"), JPushInterface.getTags());
        assertEquals(0, call("/jpush/enablePush", Map.of()).getInt("code"));
    }

    @Test
    public void oneTapSignInIsNotAvailable() {
        // The state route answers 0 in data; preLogin and login both answer code 10002, login with
        // an empty data string, while clear still answers 0.
        assertEquals(0, call("/fastLoginV2/state", Map.of()).getInt("data"));
        assertEquals(10002, call("/fastLoginV2/preLogin", Map.of()).getInt("code"));
        ReadableMap login = call("/fastLoginV2/login", Map.of("autoFinish", 1));
        assertEquals(10002, login.getInt("code"));
        assertEquals("", login.getString("data"));
        assertEquals(0, call("/fastLoginV2/clear", Map.of()).getInt("code"));
    }
}
