package com.calledor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calledor.appserver.AppServer;

import java.io.IOException;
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
