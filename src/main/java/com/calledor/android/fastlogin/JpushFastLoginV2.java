/*
 * Implements IFastLogin over JVerificationInterface, where code 0 means success. Every public
 * method returns early on API level O. preLogin and login answer 10002 when _state fails, and
 * otherwise call the SDK with a 10000 timeout. The SDK success codes 7000 and 6000 are remapped to
 * 0.
 */
package com.calledor.android.fastlogin;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.calledor.android.util.FinishListener;

import org.json.JSONObject;

public class JpushFastLoginV2 implements IFastLogin {
    private static String TAG = "JpushFastLoginV2";

    @Override
    public void state(final Context context, final FinishListener<Integer> finishListener) {
        // Only API level O is excluded, since the check is an equality and not a range. It is
        // reported as unavailable, 0, rather than as an error.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            finishListener.onFinish(0, "", 0);
            return;
        }
        finishListener.onFinish(0, "", this._state(context) ? 1 : 0);
    }

    @Override
    public void preLogin(final Context context, final FinishListener<WritableMap> finishListener) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            finishListener.onFinish(10001, "当前环境不支持", null);
            return;
        }
        // A failing _state skips the SDK call entirely, so the listener is answered synchronously
        // with 10002.
        if (!this._state(context)) {
            finishListener.onFinish(10002, "当前网络环境不支持", null);
            return;
        }
        final int TIME_OUT = 10000;
        JVerificationInterface.preLogin(context, TIME_OUT, new PreLoginListener() {
            @Override
            public void onResult(int code, String message, String operatorType, String mobile, JSONObject data) {
                Log.e(TAG, "[" + code + "]message=" + message);
                // On success, operatorType and mobile go into a map reported with code 0. Any
                // other SDK code is forwarded unchanged with a null map, so callers must
                // null-check the result.
                if (code == 7000) {//code==7000 时，预登陆成功
                    WritableMap map = Arguments.createMap();
                    map.putString("operatorType", operatorType);
                    map.putString("mobile", mobile);
                    finishListener.onFinish(0, message, map);
                } else {
                    finishListener.onFinish(code, message, null);
                }
            }
        });
    }

    @Override
    public void login(final Context context, final boolean isCurrentView, final FinishListener<String> finishListener) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            finishListener.onFinish(10001, "当前环境不支持", "");
            return;
        }
        if (!this._state(context)) {
            finishListener.onFinish(10002, "当前网络环境不支持", "");
            return;
        }
        final int TIME_OUT = 10000;
        JVerificationInterface.loginAuth(context, TIME_OUT, new VerifyListener() {
            @Override
            public void onResult(int code, String content, String operator, JSONObject data) {
                // On 6000, content becomes the result with an empty message. Otherwise content
                // becomes the message and the result is an empty string, not null.
                if (code == 6000) {
                    Log.d(TAG, "code=" + code + " ,operator=" + operator);
                    finishListener.onFinish(0, "", content);
                } else {
                    Log.d(TAG, "code=" + code + ", message=" + content);
                    finishListener.onFinish(code, content, "");
                }
            }
        });
    }

    @Override
    public void clear(final Context context, final FinishListener<WritableMap> finishListener) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            finishListener.onFinish(0, "", null);
            return;
        }
        // clear skips the _state check, so the cache-clearing call is made and success is reported
        // even when _state would be false.
        JVerificationInterface.clearPreLoginCache(context);
        finishListener.onFinish(0, "", null);
    }

    /**
     * Both conditions must hold, and the && keeps checkVerifyEnable from running when
     * isInitSuccess is false.
     */
    private boolean _state(final Context context) {
        return JVerificationInterface.isInitSuccess() && JVerificationInterface.checkVerifyEnable(context);
    }
}
