/*
 * Exercises the permission helper's singleton from a real HomeActivity. Each test asks for one or
 * more permission groups and plays the user's answer back through Activity's own result dispatch.
 * Every listener callback is recorded in m_outcome. Groups are asked one at a time with a hint
 * dialog shown meanwhile, a result under another request code is not acted on, and a very quick
 * refusal leads to the settings dialog. Two of these rules depend on time: the hint appears only
 * after the main looper idles, and the quick-refusal check uses the wall clock.
 */
package com.calledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.meldara.support.permission.PmManager;
import com.meldara.support.permission.R;
import com.meldara.support.permission.common.PermissionData;
import com.meldara.support.permission.dialog.PermissionLocationDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** PmManager asked from HomeActivity, which hands it the results as the app does. */
@RunWith(RobolectricTestRunner.class)
public class PmManagerTest {
    /**
     * Used both for asking and for answering; CODE + 1 checks that a foreign result is ignored.
     */
    private static final int CODE = 0x2799;
    private ActivityController<HomeActivity> m_home;
    /**
     * One entry per callback, so comparing lists checks both what was reported and how many times.
     */
    private final List<String> m_outcome = new ArrayList<>();
    private final PmManager.OnListener m_listener = new PmManager.OnListener() {
        public void onSuccess() {
            m_outcome.add("success");
        }

        public void onFailure(ArrayList<String> failPermissions) {
            m_outcome.add("failure " + failPermissions);
        }
    };

    @Before
    public void openHome() {
        // Called for its effect: the shared React context is in place before HomeActivity is
        // created.
        AppTest.reactContext();
        m_home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @After
    public void closeHome() {
        m_home.pause().stop().destroy();
    }

    private void apply(PermissionData... groups) {
        PmManager.Companion.single().permissionApply(m_home.get(), "", CODE, groups, m_listener);
    }

    /** The user's answer, handed back as Android hands it: the activity then takes new requests again. */
    private void answer(int code, String permission, int grant) {
        // The extras carry the names and results that Activity's result dispatch reads.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        try {
            // The method is not public, so it is reached by reflection; invoking it delivers
            // onRequestPermissionsResult the way the platform does.
            Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(m_home.get(), code, result);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of passing silently.
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Dialog dialog, int id) {
        // Assumes the view with this id is a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void askedGroupsAreReportedOnceWithTheHintShownMeanwhile() {
        apply(PermissionData.CAMERA, PermissionData.AUDIO);
        // Only the first group, the camera, is asked; audio waits until the camera is answered.
        assertEquals(Manifest.permission.CAMERA, shadowOf(m_home.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The hint is shown on a delay, so the looper is idled 400 ms before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(PermissionData.CAMERA.getTitle(), text(hint, R.id.tv_title));

        answer(CODE, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertFalse(hint.isShowing());
        // No outcome yet, because a group is still unanswered.
        assertTrue(m_outcome.isEmpty());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(m_home.get()).getLastRequestedPermission().requestedPermissions[0]);
        answer(CODE, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("success"), m_outcome);
    }

    @Test
    public void aGrantedGroupGoesStraightOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PmManager.Companion.single().hasPermissions(m_home.get(), PermissionData.CAMERA));
        // True only when every group asked about is granted.
        assertFalse(PmManager.Companion.single().hasPermissions(m_home.get(), PermissionData.CAMERA, PermissionData.AUDIO));
        apply(PermissionData.CAMERA);
        assertEquals(List.of("success"), m_outcome);
        // An already granted group is reported as success without any request being made.
        assertNull(shadowOf(m_home.get()).getLastRequestedPermission());
    }

    @Test
    public void aDenialReportsTheFailedPermissionsAndAQuickOneOffersSettings() {
        apply(PermissionData.CAMERA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        sleep(350); // the quick-refusal rule reads the wall clock
        answer(CODE, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("failure [" + Manifest.permission.CAMERA + "]"), m_outcome);
        // A refusal that took longer than the quick-refusal threshold gives only the failure, with
        // no reminder dialog.
        assertFalse(text(ShadowDialog.getLatestDialog(), R.id.tv_title).equals("授权提醒"));

        // Refused without a prompt (denied before, "don't ask again"): the answer is immediate.
        apply(PermissionData.CAMERA);
        // Answered straight away, with no idling or sleeping first, so it counts as a quick
        // refusal.
        answer(CODE, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        Dialog attention = ShadowDialog.getLatestDialog();
        assertEquals("授权提醒", text(attention, R.id.tv_title));
        attention.findViewById(R.id.tv_setting).performClick();
        // The settings button opens this app's details page and closes the dialog.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(m_home.get()).getNextStartedActivity().getAction());
        assertFalse(attention.isShowing());
    }

    @Test
    public void anInterruptedRequestCountsAsRefused() {
        apply(PermissionData.CAMERA);
        // Empty arrays, as Android sends when a request is interrupted, report the asked
        // permission as failed.
        m_home.get().onRequestPermissionsResult(CODE, new String[0], new int[0]);
        assertEquals(List.of("failure [" + Manifest.permission.CAMERA + "]"), m_outcome);
    }

    @Test
    public void aResultForAnotherRequestIsIgnored() {
        apply(PermissionData.CAMERA);
        // Ignored: only a result under CODE counts.
        answer(CODE + 1, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertTrue(m_outcome.isEmpty());
        answer(CODE, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // A repeated answer adds nothing; success is reported once.
        answer(CODE, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("success"), m_outcome);
    }

    @Test
    public void theLocationDialogHasBackAndSettingsButtons() {
        List<String> clicks = new ArrayList<>();
        PermissionLocationDialog dialog = new PermissionLocationDialog(m_home.get(), "位置权限", "用于推荐附近门店", "暂不", "去设置");
        dialog.show();
        assertEquals("去设置", text(dialog, R.id.tv_setting));
        dialog.findViewById(R.id.tv_setting).performClick();
        // With no listener set, the settings button leaves the dialog open.
        assertTrue(dialog.isShowing());
        dialog.onSettingListener(v -> clicks.add("setting"));
        dialog.findViewById(R.id.tv_setting).performClick();
        assertEquals(List.of("setting"), clicks);
        // The back button closes the dialog.
        dialog.findViewById(R.id.tv_back).performClick();
        assertFalse(dialog.isShowing());
    }
}
