/* Stand-in for the Weibo SDK (com.sina.weibo.sdk): the served SDK loads a native library at registerApp, which does not load on the JVM. No Weibo app is here; a share result comes back as an activity result. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
