/*
 * Checks that Logger collects lines, saves them in shared preferences under indexed keys, and
 * posts them to the log server when its timer fires. Saved copies are removed once the server
 * confirms the post. RxJava's computation scheduler is replaced by a TestScheduler, so the timer
 * fires only when the test advances the clock. The Logger's static timer is cleared by reflection
 * before each init. The upload target follows the calledor.server system property, which the
 * second test points at a throwaway server and every test restores afterwards.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.server;
import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calledor.android.lib_common.utils.SharedUtils;
import com.calledor.android.tracking.logger.Logger;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Logger.e/w/i collect, save after the timer and post to go/SupportTools/logreport. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * Virtual time: nothing scheduled on the computation scheduler runs until advanceTimeBy moves
     * it.
     */
    private final TestScheduler m_clock = new TestScheduler();

    @BeforeClass
    public static void startServer() throws Exception {
        AppTest.startServer();
    }

    @Before
    public void controlTheTimer() throws Exception {
        // Installed before init, so the timer that init arms is scheduled on this clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> m_clock);
        // A timer left by an earlier test's application would never fire in this one.
        Field timer = Logger.class.getDeclaredField("loggerTimer");
        timer.setAccessible(true);
        timer.set(null, null);
        Logger.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void releaseTheTimer() {
        RxJavaPlugins.reset();
        // Restored even when a test fails part way, so later tests post to the shared server.
        System.setProperty("calledor.server", server.baseUrl());
    }

    private static boolean serverHas(String content) {
        // The posted content is the logged text behind a fixed prefix.
        return server.logs().stream().anyMatch(item -> item.get("content").getAsString().equals("【APP运行日志】" + content));
    }

    /** The timer is armed on another thread, so the clock goes on until what it awaits is there. */
    private boolean tenSecondsLater() {
        // Always false, so waitFor keeps polling and the clock advances 10 seconds per poll until
        // the other side holds.
        m_clock.advanceTimeBy(10, TimeUnit.SECONDS);
        return false;
    }

    private static String savedKeys() {
        String keys = SharedUtils.getString("app_state_log_storage_idx");
        // Null, meaning nothing was ever saved, reads as empty; "[]" means every saved copy is
        // gone.
        return keys == null ? "" : keys;
    }

    @Test
    public void logsArePostedAfterTheTimerAndTheSavedCopiesDeleted() {
        Logger.Companion.e("支付失败");
        Logger.Companion.w("网络慢");
        // The left side is checked first, so the clock only moves while the posts are still
        // missing.
        waitFor(() -> serverHas("支付失败") && serverHas("网络慢") || tenSecondsLater());
        waitFor(() -> savedKeys().equals("[]"));
    }

    @Test
    public void aReplyWithoutErrCodeKeepsTheLogsUntilTheNextInit() throws Exception {
        // Port 0 takes any free port; the reply is 200 but its body has no errCode.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        boolean[] busyAnswered = new boolean[1];
        busy.createContext("/", exchange -> {
            busyAnswered[0] = true;
            byte[] body = "{\"errMsg\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        System.setProperty("calledor.server", "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
        try {
            Logger.Companion.i("上传失败的日志");
            waitFor(() -> busyAnswered[0] || tenSecondsLater());
            waitFor(() -> savedKeys().length() > 2);
            // Still saved 300 ms after being saved, so the busy reply did not trigger the
            // deletion.
            Thread.sleep(300);
            assertTrue(savedKeys(), savedKeys().length() > 2);
        } finally {
            busy.stop(0);
        }

        System.setProperty("calledor.server", server.baseUrl());
        // No clock advance is needed after this init: it posts the kept log, and exactly one copy
        // reaches the shared server.
        Logger.init(RuntimeEnvironment.getApplication());
        waitFor(() -> serverHas("上传失败的日志"));
        waitFor(() -> savedKeys().equals("[]"));
        assertEquals(1, server.logs().stream().filter(item -> item.get("content").getAsString().endsWith("上传失败的日志")).count());
    }
}
