/*
 * Drives the app's /ui/dialog and /system routes through the API module on a live HomeActivity
 * under Robolectric, checking both the answer codes and the effects each route leaves behind:
 * overlays attached to the content view, started activities, clipboard text, stored consent and
 * posted notifications. Each test gets a fresh HomeActivity from openHome. The shared server's
 * "version" record is copied before each test and put back after it, so tests that edit it for
 * forced, current or failing updates do not leak into one another. call returns its answer
 * directly, while post hands back a slot that the callback fills later, which tests poll with
 * waitFor.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.call;
import static com.calledor.android.AppTest.server;
import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.Store;
import com.calledor.android.ui.ShareDialogView;
import com.calledor.android.ui.VersionUpdateView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** /ui/dialog and /system through ApiModule.postMessage, on HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class SystemApiTest {
    /**
     * The home screen under test; cancellingOrHidingTheSheetAnswersNoResult destroys it and stores
     * a new one here, which is why closeHome tears down whatever this holds when the test ends.
     */
    private ActivityController<HomeActivity> m_home;
    /**
     * Deep copy of the server's "version" record taken before each test; a copy is needed because
     * tests change the live object in place with addProperty.
     */
    private JsonObject m_version;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is shared by every test in the class, so it is started once, before any of
        // them.
        AppTest.startServer();
    }

    @Before
    public void openHome() {
        AppTest.reactContext();
        // setup() runs create, start and resume, so the activity is in the foreground and its
        // content view exists for overlay to search.
        m_home = Robolectric.buildActivity(HomeActivity.class).setup();
        m_version = server.data().getAsJsonObject("version").deepCopy();
    }

    @After
    public void closeHome() {
        // Tears down in lifecycle order, pause then stop then destroy.
        m_home.pause().stop().destroy();
        // add replaces the "version" member with the saved copy, undoing any in-place edits the
        // test made.
        server.data().add("version", m_version);
    }

    /**
     * Returns the first direct child of the activity's content frame that has the given type, or
     * null. The share sheet and update prompt are attached there, so null means that overlay is
     * closed; deeper descendants are not searched.
     */
    private <T extends View> T overlay(Class<T> type) {
        ViewGroup content = m_home.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) return type.cast(content.getChildAt(i));
        }
        return null;
    }

    /**
     * Posts with empty arguments and returns a one-element array whose slot the callback fills
     * with the first callback value. The slot stays null until the answer arrives, which lets a
     * test keep hold of a call that only completes on a later user action, such as a tap on the
     * share sheet.
     */
    private ReadableMap[] post(String api) {
        ReadableMap[] answer = new ReadableMap[1];
        AppTest.apiModule().postMessage(api, Arguments.createMap(), values -> answer[0] = (ReadableMap) values[0]);
        return answer;
    }

    @Test
    public void theShareSheetAnswersThePickedPlatform() {
        // The share call does not answer when the sheet opens; its answer arrives only once the
        // sheet is closed one way or another.
        ReadableMap[] answer = post("/ui/dialog/showShareDialog");
        waitFor(() -> overlay(ShareDialogView.class) != null);
        ShareDialogView sheet = overlay(ShareDialogView.class);
        // The firend button must not be both enabled and visible at the same time.
        assertFalse(sheet.findViewById(R.id.firend).isEnabled() && sheet.findViewById(R.id.firend).getVisibility() == View.VISIBLE);

        // A second show while a sheet is open is refused with a message rather than stacking
        // another sheet.
        assertEquals("正在分享中", call("/ui/dialog/showShareDialog", Map.of()).getString("msg"));

        // Picking a platform completes the pending answer with code 0, result true and that
        // platform's name, and takes the sheet off the screen.
        sheet.findViewById(R.id.weibo).performClick();
        assertEquals(0, answer[0].getInt("code"));
        assertTrue(answer[0].getMap("data").getBoolean("result"));
        assertEquals("weibo", answer[0].getMap("data").getString("platform"));
        assertNull(overlay(ShareDialogView.class));
    }

    @Test
    public void cancellingOrHidingTheSheetAnswersNoResult() {
        ReadableMap[] cancelled = post("/ui/dialog/showShareDialog");
        waitFor(() -> overlay(ShareDialogView.class) != null);
        // Cancelling still completes the pending show call, but with result false.
        overlay(ShareDialogView.class).findViewById(R.id.cancel).performClick();
        assertFalse(cancelled[0].getMap("data").getBoolean("result"));

        ReadableMap[] hidden = post("/ui/dialog/showShareDialog");
        waitFor(() -> overlay(ShareDialogView.class) != null);
        // Hiding answers its own call with code 0 and completes the pending show call with result
        // false.
        assertEquals(0, call("/ui/dialog/hideShareDialog", Map.of()).getInt("code"));
        assertFalse(hidden[0].getMap("data").getBoolean("result"));
        assertNull(overlay(ShareDialogView.class));
        // Hiding when no sheet is open answers code 1.
        assertEquals(1, call("/ui/dialog/hideShareDialog", Map.of()).getInt("code"));

        // Without a screen the sheet cannot open; once a screen is back, it opens.
        m_home.pause().stop().destroy();
        // With the activity destroyed there is nowhere to attach the sheet, so show answers code 1
        // at once instead of waiting.
        assertEquals(1, call("/ui/dialog/showShareDialog", Map.of()).getInt("code"));
        // Stored back into the field so closeHome destroys this new activity too.
        m_home = Robolectric.buildActivity(HomeActivity.class).setup();
        post("/ui/dialog/showShareDialog");
        waitFor(() -> overlay(ShareDialogView.class) != null);
    }

    @Test
    public void systemInfoSmsSettingsClipboardAndEnv() {
        ReadableMap info = call("/system/getSystemInfo", Map.of());
        // The reported model is Build.MODEL as seen under Robolectric.
        assertEquals(android.os.Build.MODEL, info.getMap("data").getString("model"));

        // sendSms starts an activity whose data is smsto: plus the number and whose sms_body extra
        // holds the text; without text it answers code 1 and starts nothing checked here.
        assertEquals(0, call("/system/sendSms", Map.of("to", "10086", "text", "你好")).getInt("code"));
        Intent sms = shadowOf(m_home.get()).getNextStartedActivity();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("你好", sms.getStringExtra("sms_body"));
        assertEquals(1, call("/system/sendSms", Map.of("to", "10086")).getInt("code"));

        // setPermission starts an activity whose data is the app's package URI.
        assertEquals(0, call("/system/setPermission", Map.of()).getInt("code"));
        assertEquals("package:com.calledor.android", shadowOf(m_home.get()).getNextStartedActivity().getDataString());

        // A text value set on the clipboard is read back unchanged; a type other than "text" is
        // refused with code 1.
        assertEquals(0, call("/system/setClipboard", Map.of("type", "text", "data", "订单号 42")).getInt("code"));
        assertEquals("订单号 42", call("/system/getClipboard", Map.of()).getMap("data").getString("data"));
        assertEquals(1, call("/system/setClipboard", Map.of("type", "html", "data", "<b>")).getInt("code"));

        // setEnv with no arguments answers 10001, a code separate from the plain failure code 1
        // used elsewhere.
        assertEquals(10001, call("/system/setEnv", Map.of()).getInt("code"));
    }

    @Test
    public void resetPrivacyClearsConsentAndRestartsAtTheSplash() {
        // Consent and a protocol version are stored first so the reset has something to clear.
        Store.set(m_home.get(), Constant.APP_PRIVICY_STATE, "1");
        Store.set(m_home.get(), Constant.USER_PROTOCOL_VERSION, "3");
        // resetPrivacy answers asynchronously, hence post and a wait on its slot.
        ReadableMap[] answer = post("/system/resetPrivacy");
        waitFor(() -> answer[0] != null);
        assertFalse(SplashActivity.isAgreePrivacy());
        // The protocol version is cleared to an empty string.
        assertEquals("", Store.get(m_home.get(), Constant.USER_PROTOCOL_VERSION));
        // Started together, the splash under the browse screen; the last started comes first here.
        assertEquals(BrowseActivity.class.getName(), shadowOf(MainApplication.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), shadowOf(MainApplication.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Last entry of the shadow NotificationManager's list of posted notifications, or null when
     * none has been posted.
     */
    private Notification updateNotification() {
        NotificationManager manager = (NotificationManager) m_home.get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of a null reference, so the
        // equals and startsWith checks in the waits never throw.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aNormalUpdateDownloadsWithProgressAndItsNotificationOpensTheInstaller() throws Exception {
        // checkUpdate answers code 0 right away; the prompt shows up later, hence the wait.
        assertEquals(0, call("/system/checkUpdate", Map.of()).getInt("code"));
        waitFor(() -> overlay(VersionUpdateView.class) != null);
        VersionUpdateView prompt = overlay(VersionUpdateView.class);
        // An ordinary update shows the normalUpdate layout with the release notes from the
        // server's version record.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.normalUpdate).getVisibility());
        assertEquals("修复已知问题，提升稳定性", ((TextView) prompt.findViewById(R.id.textView)).getText().toString());

        // Confirming closes the prompt and starts the download; success is only visible through
        // the notification text, which is polled.
        prompt.findViewById(R.id.normalUpdateConfirm).performClick();
        assertNull(overlay(VersionUpdateView.class));
        waitFor(() -> updateNotification() != null && text(updateNotification()).equals("下载成功，点击安装"));

        // Shown on Android 8+ only in a channel; tapped, it must not be changeable by others (12+).
        assertEquals("notify", updateNotification().getChannelId());
        assertTrue(shadowOf(updateNotification().contentIntent).isImmutable());
        // Firing the notification's pending intent, as a tap would.
        updateNotification().contentIntent.send();
        waitFor(() -> {
            // peek leaves the intent queued so getNextStartedActivity below takes the same one.
            Intent next = shadowOf(m_home.get()).peekNextStartedActivity();
            return next != null && "application/vnd.android.package-archive".equals(next.getType());
        });
        Intent install = shadowOf(m_home.get()).getNextStartedActivity();
        // The package is handed over as a content URI with a read grant and in a new task, so the
        // installer can open the file.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aForcedUpdateOffersOnlyTheUpdate() {
        // A minimum of 9.0.0 makes the prompt show its forced layout and hide the normal one.
        server.data().getAsJsonObject("version").addProperty("minimum", "9.0.0");
        call("/system/checkUpdate", Map.of());
        waitFor(() -> overlay(VersionUpdateView.class) != null);
        VersionUpdateView prompt = overlay(VersionUpdateView.class);
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.forceUpdate).getVisibility());
        assertFalse(prompt.findViewById(R.id.normalUpdate).getVisibility() == View.VISIBLE);
    }

    @Test
    public void noUpdateNoPromptAndAFailedDownloadIsNotified() {
        // With latest at 1.0.0 there is nothing newer, so a toast is shown and no prompt is
        // attached.
        server.data().getAsJsonObject("version").addProperty("latest", "1.0.0");
        call("/system/checkUpdate", Map.of());
        waitFor(() -> "当前是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(overlay(VersionUpdateView.class));

        server.data().getAsJsonObject("version").addProperty("latest", "2.0.0");
        // A newer version whose file the server does not have: the prompt appears, but the
        // confirmed download fails and the notification text begins with the failure prefix.
        server.data().getAsJsonObject("version").addProperty("file", "/static/missing.apk");
        call("/system/checkUpdate", Map.of());
        waitFor(() -> overlay(VersionUpdateView.class) != null);
        overlay(VersionUpdateView.class).findViewById(R.id.normalUpdateConfirm).performClick();
        waitFor(() -> updateNotification() != null && text(updateNotification()).startsWith("更新失败"));
    }
}
