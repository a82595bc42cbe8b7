package com.calledor.android;

import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.Store;
import com.calledor.android.ui.Banner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        AppTest.startServer();
    }

    @Test
    public void agreeingToTheTermsStartsTheAppAndShowsTheGuide() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String terms = ((TextView) dialog.findViewById(R.id.tv_1)).getText().toString();
        assertTrue(terms, terms.contains("《用户服务协议》、《隐私政策》"));

        dialog.findViewById(R.id.tv_agree).performClick();
        assertEquals("3", Store.get(activity, Constant.USER_PROTOCOL_VERSION));
        assertTrue(SplashActivity.isAgreePrivacy());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> activity.getWindow().getDecorView().findViewById(android.R.id.content) != null
                && ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Banner);
    }
}
