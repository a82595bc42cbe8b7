/*
 * Tests HomeActivity with the React context and preloaded root view made the same way the splash
 * screen makes them. It checks that a home shows the preloaded root and ties the React context to
 * its own lifecycle. It also checks that NavigationApi.autoGo either starts a home or sends the
 * URL to an open one, and that a permission result reaches the API call that asked for it. Every
 * home built in a test is kept so that it can be destroyed afterwards.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.calledor.android.api.NavigationApi;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.rn.RNRootViewPreLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The context whose recorded JavaScript calls are read back to check what HomeActivity sent.
     */
    private ReactApplicationContext m_reactContext;
    /**
     * Every home built by home(), so that closeHomes can destroy any a test left running.
     */
    private final List<ActivityController<HomeActivity>> m_homes = new ArrayList<>();

    @Before
    public void preload() {
        // What SplashActivity.initSDK does first after consent.
        m_reactContext = AppTest.reactContext();
        // Builds and caches the root view for the bundle module; HomeActivity then shows this
        // view, as the first test checks.
        RNRootViewPreLoader.preLoad(RuntimeEnvironment.getApplication(), new Bundle(), Constant.REACT_NATIVE_BUNDLE_MODULE);
    }

    @After
    public void closeHomes() {
        for (ActivityController<HomeActivity> home : m_homes) {
            // A home the test already destroyed is skipped, so its lifecycle is not run a second
            // time.
            if (!home.get().isDestroyed()) home.pause().stop().destroy();
        }
    }

    private ActivityController<HomeActivity> home(Intent intent) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        m_homes.add(home);
        return home;
    }

    private ReadableMap lastNativeMessage() {
        List<Object[]> calls = m_reactContext.getJSCalls();
        // Each recorded call holds the method name at index 2 and its argument at index 3; only
        // the latest call is read.
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("nativeMessage", call[2]);
        return (ReadableMap) call[3];
    }

    @Test
    public void homeShowsThePreloadedRootAndPassesTheLifecycleOn() {
        // Read before the home opens, so the activity can be checked for showing this same
        // instance.
        ReactRootView preloaded = RNRootViewPreLoader.CACHE.get(Constant.REACT_NATIVE_BUNDLE_MODULE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("withLogin", "1").putExtra("url", "https://www.app-host.example/user");
        ActivityController<HomeActivity> controller = home(intent);
        HomeActivity activity = controller.get();

        // The content view's first child is the preloaded root itself, not a copy.
        assertSame(preloaded, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // Creating the home makes it React's current activity.
        assertSame(activity, m_reactContext.getCurrentActivity());
        // The intent's url and withLogin extras are sent to JavaScript as nativeMessage.
        assertEquals("https://www.app-host.example/user", lastNativeMessage().getString("url"));
        assertEquals("1", lastNativeMessage().getString("withLogin"));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the home clears the current activity and removes the root from the preload
        // cache.
        assertNull(m_reactContext.getCurrentActivity());
        assertNull(RNRootViewPreLoader.CACHE.get(Constant.REACT_NATIVE_BUNDLE_MODULE));
    }

    @Test
    public void autoGoOpensTheUrlInTheOldestHomeOrStartsOne() {
        // With no home open, autoGo starts one and passes the URL as an extra.
        NavigationApi.autoGo("https://www.app-host.example/cold");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.app-host.example/cold", started.getStringExtra("url"));

        // The home is opened from the very intent that autoGo started, so autoGo finds it on the
        // next call.
        ActivityController<HomeActivity> controller = home(started);
        NavigationApi.autoGo("https://www.app-host.example/warm");
        // With a home open, the URL reaches JavaScript as a nativeMessage.
        assertEquals("https://www.app-host.example/warm", lastNativeMessage().getString("url"));
    }

    @Test
    public void permissionResultsReachTheApisThatAskedForThem() throws Exception {
        // A fresh server supplies the file that showExcel is asked to fetch.
        AppTest.startServer();
        // A null intent opens a home with no extras.
        ActivityController<HomeActivity> controller = home(null);
        ReadableMap[] answer = new ReadableMap[1];
        AppTest.apiModule().postMessage("/file/showExcel",
                Arguments.makeNativeMap(Map.of("path", AppTest.server.baseUrl() + "static/app.apk")),
                values -> answer[0] = (ReadableMap) values[0]);
        // The call is waiting on the storage permission, and the loop returns once the home has
        // been asked for it.
        waitFor(() -> shadowOf(controller.get()).getLastRequestedPermission() != null);
        // Back from the settings screen still without it: the call asks again and stays answerable.
        AppTest.reactContext().onActivityResult(controller.get(), Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL, Activity.RESULT_CANCELED, null);
        // -1 is PERMISSION_DENIED.
        controller.get().onRequestPermissionsResult(Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        waitFor(() -> answer[0] != null);
        // The denial is answered with code 1, through the callback that has been waiting since the
        // call began.
        assertEquals(1, answer[0].getInt("code"));
    }
}
