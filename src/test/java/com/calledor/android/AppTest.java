package com.calledor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calledor.appserver.AppServer;

import androidx.core.content.FileProvider;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.calledor.android.rn.RNCApiModule;
import com.calledor.android.rn.RNRootViewPreLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server for a test class, and waiting for the app's network answers on the main
 * looper.
 */
public class AppTest {
    public static AppServer server;

    /** Starts a fresh server and points the app at it; call from @BeforeClass. */
    public static AppServer startServer() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new AppServer(0);
        System.setProperty("calledor.server", server.start());
        return server;
    }

    private static MainApplication ms_hostApplication;

    /**
     * The React context of the app's host, made as the splash screen's preload makes it. The app
     * keeps one host for its process; each test has its own application, so what was kept for an
     * earlier test's application is dropped first.
     */
    public static ReactApplicationContext reactContext() {
        if (ms_hostApplication != MainApplication.getApplication()) {
            ms_hostApplication = MainApplication.getApplication();
            try {
                Field host = SplashActivity.class.getDeclaredField("mReactNativeHost");
                host.setAccessible(true);
                host.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            RNRootViewPreLoader.CACHE = null;
            // FileProvider keeps each authority's folders for the process; each test has its own.
            try {
                Field folders = FileProvider.class.getDeclaredField("sCache");
                folders.setAccessible(true);
                ((Map<?, ?>) folders.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        ReactInstanceManager manager = MainApplication.getApplication().getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        return (ReactApplicationContext) manager.getCurrentReactContext();
    }

    /** NativeModules.ApiModule, as React Native's JavaScript reaches it. */
    public static RNCApiModule apiModule() {
        return (RNCApiModule) reactContext().getNativeModule("ApiModule");
    }

    /** ApiModule.postMessage(api, args, callback), waiting for the one answer. */
    public static ReadableMap call(String api, Map<String, Object> args) {
        List<ReadableMap> answers = new ArrayList<>();
        apiModule().postMessage(api, Arguments.makeNativeMap(args), values -> answers.add((ReadableMap) values[0]));
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds; fails
     * after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
