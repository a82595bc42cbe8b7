/*
 * Exercises the React Native API module under Robolectric: routed calls through postMessage, the
 * /meta registry queries, the exported constants, and the cookie, storage, URL-intercept and
 * soft-input methods that settle a Promise. Calls go either through AppTest.call, which returns
 * the single answer map, or straight to the module with a callback or a JsPromise that records
 * what it settled with. Answer maps carry an integer code, which these tests read as 0 for success
 * and 1 for an unknown or failing API, with data or msg beside it. Asynchronous results are polled
 * with AppTest.waitFor, so each assertion runs only after the module has answered.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.call;
import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.rn.RNCApiModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric supplies the application, window and cookie store the module works against, so no
 * device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class RNCApiModuleTest {

    /** A Promise standing for JavaScript's: what it was resolved with, or "reject:code". */
    static class JsPromise implements Promise {
        /**
         * Holds each settled value in order; a reject is stored as "reject:" plus its code, so
         * resolves and rejects compare with one assertEquals, e.g. code 10001 becomes
         * "reject:10001".
         */
        final List<Object> settled = new ArrayList<>();

        public void resolve(Object value) {
            settled.add(value);
        }

        /**
         * The message is dropped; only the code is kept for comparison.
         */
        public void reject(String code, String message) {
            settled.add("reject:" + code);
        }

        /**
         * Polls until something has settled and returns the first value, so a later second settle
         * would not change what a test sees.
         */
        Object await() {
            waitFor(() -> !settled.isEmpty());
            return settled.get(0);
        }
    }

    @Test
    public void postMessageReachesTheRegisteredApiAndAnswersOnce() {
        // Every argument array the callback receives is kept, so the size check below shows the
        // callback ran exactly once.
        List<Object[]> answers = new ArrayList<>();
        // Called on the module directly rather than through AppTest.call so the number of callback
        // invocations can itself be checked.
        AppTest.apiModule().postMessage("/system/getSystemInfo", Arguments.createMap(), answers::add);
        waitFor(() -> !answers.isEmpty());
        assertEquals(1, answers.size());
        // The first callback argument is the answer map, expected to hold code 0 and a data map
        // whose keys include model.
        ReadableMap answer = (ReadableMap) answers.get(0)[0];
        assertEquals(0, answer.getInt("code"));
        assertTrue(answer.getMap("data").hasKey("model"));
    }

    @Test
    public void unknownAndThrowingApisAnswerCodeOne() {
        // An unregistered path answers code 1 with the not-found message rather than failing
        // silently.
        ReadableMap unknown = call("/nothing/here", Map.of());
        assertEquals(1, unknown.getInt("code"));
        assertEquals("没有找到指定的api", unknown.getString("msg"));

        // A route that throws, here the open-app route with no app installed under Robolectric, is
        // expected to answer code 1 with the thrown message as msg.
        ReadableMap thrown = call("/weixin/openApp", Map.of());
        assertEquals(1, thrown.getInt("code"));
        assertEquals("微信未安装", thrown.getString("msg"));
    }

    @Test
    public void metaAnswersFromTheRegistry() {
        // /meta/has reads the api field and answers a boolean in data; with the field absent it
        // answers code 1 instead of false.
        assertTrue(call("/meta/has", Map.of("api", "/weixin/share")).getBoolean("data"));
        assertFalse(call("/meta/has", Map.of("api", "/weixin/nothing")).getBoolean("data"));
        assertEquals(1, call("/meta/has", Map.of()).getInt("code"));
        // /meta/list answers all registered paths as an array in data.
        assertTrue(call("/meta/list", Map.of()).getArray("data").toArrayList().contains("/faceVerify/faceService"));
    }

    @Test
    public void constantsNameTheReleaseVersionAndUserAgent() {
        // VERSION is compared with SystemInfo.getVersion on the same application rather than a
        // literal, so both sides come from one source.
        Map<String, Object> constants = AppTest.apiModule().getConstants();
        assertEquals("release", constants.get("ENV"));
        assertEquals(SystemInfo.getVersion(RuntimeEnvironment.getApplication()), constants.get("VERSION"));
        assertTrue(((String) constants.get("USER_AGENT")).contains("MUCID/"));
    }

    @Test
    public void cookiesAreSetAndRead() {
        RNCApiModule module = AppTest.apiModule();
        // The cookie's domain below matches this URL's host, so the cookies set are the ones read
        // back for it.
        String url = "https://www.app-host.example/";
        JsPromise set = new JsPromise();
        // A complete cookie map of name, value, expires, path and domain; success resolves with
        // the empty string.
        module.setCookie(url, Arguments.makeNativeMap(Map.of("name", "token", "value", "t1", "expires",
                "Wed, 21 Oct 2037 07:28:00 GMT", "path", "/", "domain", "www.app-host.example")), set);
        assertEquals("", set.await());

        JsPromise fromResponse = new JsPromise();
        // One header value holding two cookies split by a comma: a=1 with an Expires date that
        // itself contains a comma, and b=2, so both must survive the split.
        module.setCookiesFromResponse(url, "a=1; Expires=Wed, 21 Oct 2037 07:28:00 GMT; path=/, b=2; path=/", fromResponse);
        assertEquals("", fromResponse.await());

        JsPromise get = new JsPromise();
        module.getCookie(url, get);
        String cookies = (String) get.await();
        assertTrue(cookies, cookies.contains("token=t1") && cookies.contains("a=1") && cookies.contains("b=2"));
        // The read-back string holds name=value pairs only; attributes such as the expiry date
        // must not appear.
        assertFalse(cookies, cookies.contains("21 Oct"));

        JsPromise incomplete = new JsPromise();
        // A map with only a name has no value, and the promise rejects with code 10001.
        module.setCookie(url, Arguments.makeNativeMap(Map.of("name", "c")), incomplete);
        assertEquals("reject:10001", incomplete.await());
    }

    @Test
    public void storageKeepsValuesByKey() {
        RNCApiModule module = AppTest.apiModule();
        JsPromise set = new JsPromise();
        // setStorage resolves with null; getStorage resolves the stored string unchanged, and a
        // key never set also resolves null rather than rejecting.
        module.setStorage("profile", "{\"name\":\"a\"}", set);
        assertNull(set.await());
        JsPromise get = new JsPromise();
        module.getStorage("profile", get);
        assertEquals("{\"name\":\"a\"}", get.await());
        JsPromise missing = new JsPromise();
        module.getStorage("nothing", missing);
        assertNull(missing.await());
    }

    @Test
    public void interceptRulesAndSoftInputModeApply() {
        RNCApiModule module = AppTest.apiModule();
        JsPromise rule = new JsPromise();
        // The rule is a regular expression string; once the promise settles, XApplication tests
        // URLs against it, so a pay. host matches and the app host does not.
        module.setInterceptUrlRule(Arguments.makeNativeArray(List.of("^https://pay\\.")), rule);
        rule.await();
        assertTrue(XApplication.getInstance().shouldUrlIntercept("https://pay.example/order"));
        assertFalse(XApplication.getInstance().shouldUrlIntercept("https://www.app-host.example/"));

        // The HomeActivity is set up first so there is a window for setSoftInputMode to change.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        JsPromise mode = new JsPromise();
        module.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, mode);
        mode.await();
        // softInputMode also carries state bits, so it is masked with SOFT_INPUT_MASK_ADJUST and
        // only the adjust part is compared.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                home.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }
}
