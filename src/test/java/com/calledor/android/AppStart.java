/*
 * Builds SplashActivity through its full startup and waits for the first dialog it shows. It then
 * prints that dialog's text and both buttons, followed by every request path the local AppServer
 * received. A run therefore shows both the screen that startup reaches and what it fetched on the
 * way.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.waitFor;

import android.app.Dialog;
import android.widget.TextView;

import com.calledor.appserver.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does (MainApplication, then the launcher SplashActivity) against the
 * stand-in server, and prints the screen it reaches: README, "Start the app".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started before any activity, so the server address the app reads is
        // already set.
        System.out.println("server: " + AppTest.startServer().baseUrl());
    }

    @Test
    public void start() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog depends on work on the main looper, so the looper is run until the dialog
        // shows; waitFor fails after ten seconds.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView terms = dialog.findViewById(R.id.tv_1);
        System.out.println("screen: " + activity.getClass().getSimpleName() + ", privacy dialog");
        // A dialog that has no tv_1 view is reported as the retry dialog instead of the terms.
        System.out.println(terms == null ? "(retry dialog)" : terms.getText());
        System.out.println("[" + ((TextView) dialog.findViewById(R.id.tv_cancel)).getText() + "] ["
                + ((TextView) dialog.findViewById(R.id.tv_agree)).getText() + "]");
        for (AppServer.Request request : AppTest.server.requests()) {
            System.out.println("server received: " + request.path);
        }
    }
}
