/*
 * Posts, updates and cancels system notifications, and sends a tap on one back to the callback
 * given when it was posted. register must run first, because it creates the static id-to-callback
 * map that add, mod and remove all use, and it registers the tap receiver and a MainReceiver on
 * the application context. add takes the next id from a static counter, stores the callback under
 * that id and posts the notification. A tap broadcasts ACTION_NOTIFY carrying that id, and
 * ActionReceiver looks it up to call the callback. unregister drops both receivers.
 */
package com.calledor.android.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calledor.android.MainReceiver;
import com.calledor.android.asm.PrivateInfoHandler;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.util.FinishListener;

import java.util.HashMap;
import java.util.Map;

public class Notify {
    public Notify(Context context) {
        m_context = context;
    }

    /**
     * Each call replaces the map, so callbacks stored before a second call are lost, and it
     * creates new receivers that overwrite the static fields.
     */
    public static void register(Context context) {
        ms_notifyInfo = new HashMap<Integer, NotifyInfo>();

        sReceiver = new ActionReceiver();
        IntentFilter notifyFilter = new IntentFilter();
        PrivateInfoHandler.addAction(notifyFilter, Constant.ACTION_NOTIFY);
        // Taps come from this app's own notifications; the notification-listener action from outside.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver is not exported, so only broadcasts from inside
            // the app reach it, such as the PendingIntent set on each notification.
            context.getApplicationContext().registerReceiver(sReceiver, notifyFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13, a sender must hold the package's ".permission.NOTIFY" permission
            // for the broadcast to be delivered.
            context.getApplicationContext().registerReceiver(sReceiver, notifyFilter, context.getPackageName() + ".permission.NOTIFY", null);
        }

        IntentFilter hostFilter = new IntentFilter();
        PrivateInfoHandler.addAction(hostFilter, "android.service.notification.NotificationListenerService");
        sMainReceiver = new MainReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Exported, so broadcasts from other apps with this action reach MainReceiver.
            context.getApplicationContext().registerReceiver(sMainReceiver, hostFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(sMainReceiver, hostFilter);
        }
    }

    /**
     * The null checks let this run before register has created either receiver.
     */
    public static void unregister(Context context) {
        if (sReceiver != null) {
            context.getApplicationContext().unregisterReceiver(sReceiver);
        }

        if (sMainReceiver != null) {
            context.getApplicationContext().unregisterReceiver(sMainReceiver);
        }
    }

    /**
     * A negative progress shows no bar, and 0 to 100 fills a determinate bar out of 100, so 40
     * draws it 40% full. The small icon is the app's own icon from its ApplicationInfo.
     */
    private Notification createNotify(int id, String title, String msg, int progress, FinishListener<Object> handler) {
        // From Android 8 a notification shows only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created on every build. An existing channel with this id is kept, so
            // the importance set by the first call stays in force.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "通知", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(m_context, CHANNEL_ID);
        int icon = m_context.getApplicationInfo().icon;
        notifyBuilder.setContentTitle(title).setSmallIcon(icon).setContentText(msg);
        if (progress >= 0) {
            notifyBuilder.setProgress(100, progress, false);
        }

        // The "id" extra is the only link from the tap back to the stored callback in
        // ActionReceiver.
        Intent intent = new Intent(Constant.ACTION_NOTIFY);
        intent.putExtra("id", id);
        // one request code per notification, so each keeps its own "id" extra
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context,id,intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifyBuilder.setContentIntent(pendingIntent);

        return notifyBuilder.build();
    }

    /**
     * Returns the new id. Ids are shared across every instance: the first add returns 20010001 and
     * the next returns 20010002.
     */
    public int add(String title, String msg, int progress, FinishListener<Object> handler) {
        NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

        int id = ms_id++;
        Notification notification = createNotify(id, title, msg, progress, handler);

        NotifyInfo notifyInfo = new NotifyInfo();
        notifyInfo.handler = handler;
        notifyInfo.context = m_context;
        ms_notifyInfo.put(id, notifyInfo);

        nm.notify(id, notification);
        return id;
    }

    /**
     * Reposts under the given id and replaces both the shown notification and the stored callback.
     * FLAG_UPDATE_CURRENT makes the reused PendingIntent carry the new extras. ms_id is not
     * touched.
     */
    public void mod(int id, String title, String msg, int progress, FinishListener<Object> handler) {
        NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = createNotify(id, title, msg, progress, handler);
        NotifyInfo notifyInfo = new NotifyInfo();
        notifyInfo.handler = handler;
        notifyInfo.context = m_context;
        ms_notifyInfo.put(id, notifyInfo);

        nm.notify(id, notification);
    }

    /**
     * An unknown id is ignored, both by cancel and by the map removal.
     */
    public void remove(int id) {
        NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
        ms_notifyInfo.remove(id);
    }


    /**
     * The callback and posting context stored for one notification id.
     */
    private static class NotifyInfo
    {
        public Context context;
        public FinishListener<Object> handler;
    }

    private static class ActionReceiver extends BroadcastReceiver {

        public ActionReceiver() {
        }

        @Override
        //收到action，会调用这个onReceive方法
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0. With no entry under that id, the lookup gives null and
            // the tap is ignored.
            int id = intent.getIntExtra("id", 0);
            NotifyInfo info = ms_notifyInfo.get(id);
            if (info == null) return;
            // The entry stays in the map after the call, so each tap on the same notification
            // invokes the callback again.
            info.handler.onFinish(0, "", null);
        }
    }

    private static final String CHANNEL_ID = "notify";
    /**
     * Counter for ids handed out by add, shared by all instances.
     */
    private static int ms_id = 20010001;
    private static ActionReceiver sReceiver;
    private static MainReceiver sMainReceiver;
    /**
     * Null until register runs.
     */
    private static Map<Integer, NotifyInfo> ms_notifyInfo;

    /**
     * Used for system services, for the channel and PendingIntent, and stored into each
     * NotifyInfo.
     */
    private Context m_context;

}
