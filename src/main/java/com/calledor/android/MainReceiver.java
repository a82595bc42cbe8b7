package com.calledor.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Notify registers it for the notification-listener action; it only logs what arrives.
 */
public class MainReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MainReceiver", "onReceive: " + intent.getAction());
    }
}
