/* Stand-in for the Weibo SDK (com.sina.weibo.sdk): the served SDK loads a native library at registerApp, which does not load on the JVM. No Weibo app is here; a share result comes back as an activity result. */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {
    /** The share result's extras: 0 done, 1 cancelled, 2 failed with a message. */
    public static final String RESULT_CODE = "_weibo_resp_errcode";
    public static final String RESULT_MESSAGE = "_weibo_resp_errstr";

    public static IWBAPI createWBAPI(Context context) {
        final Context appContext = context.getApplicationContext();
        return new IWBAPI() {
            private AuthInfo m_authInfo;

            public void registerApp(Context context, AuthInfo authInfo) {
                m_authInfo = authInfo;
            }

            public boolean isWBAppInstalled() {
                try {
                    appContext.getPackageManager().getPackageInfo("com.sina.weibo", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            /** Without the app and its web share there is nothing to open. */
            public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
                if (m_authInfo == null) {
                    throw new IllegalStateException("registerApp must come first");
                }
            }

            public void doResultIntent(Intent data, WbShareCallback callback) {
                if (data == null || !data.hasExtra(RESULT_CODE)) {
                    return;
                }
                switch (data.getIntExtra(RESULT_CODE, -1)) {
                    case 0:
                        callback.onComplete();
                        break;
                    case 1:
                        callback.onCancel();
                        break;
                    default:
                        callback.onError(new UiError(data.getIntExtra(RESULT_CODE, -1), data.getStringExtra(RESULT_MESSAGE), ""));
                }
            }
        };
    }
}
