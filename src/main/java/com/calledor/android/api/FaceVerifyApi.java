/*
 * Runs face verification for the JS bridge through one of three SDK providers, chosen by the
 * call's "provider" parameter. faceService first checks the camera permission and asks for it when
 * it is missing. Only once the permission is present does it read the provider and dispatch;
 * getSupportList reports the provider names. The pending call is kept in m_faceVerifyContext, and
 * each path that replies sets it to null afterwards; the SDK callbacks check that it is still
 * non-null before answering. Only one request is tracked at a time, so a second faceService call
 * made while one is pending replaces the stored context.
 */
package com.calledor.android.api;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.meldara.support.permission.PmManager;
import com.meldara.support.permission.common.PermissionData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.util.Config;
import com.calledor.android.util.FinishListener;
import com.calledor.android.wbCloudFaceLive.FaceVerify;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸核身
 */
public class FaceVerifyApi {

    private ReactContext m_context;
    /**
     * The bridge call still waiting for an answer, or null once it has been answered.
     */
    private ApiContext m_faceVerifyContext;

    public FaceVerifyApi(ReactContext context) {
        m_context = context;
    }

    @ApiJsInterface
    public void faceService(final ApiContext context) {
        m_faceVerifyContext = context;

        // Only CAMERA is checked; when it is missing the call is answered later by the permission
        // listener, not here.
        boolean isHasPermissions = PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.CAMERA});
        if (!isHasPermissions) {
            permission();
            Logger.Companion.w("faceVerify_faceService 人脸核身需要相机");
        } else {
            String faceVerifyProvider = m_faceVerifyContext.getStringParameter("provider");
            disposeFace(faceVerifyProvider);
        }
    }

    /**
     * 权限申请
     */
    private void permission() {
        // onSuccess re-reads provider from the stored context and continues as if the permission
        // had already been present.
        PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "人脸核身需要相机",
                Constant.INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO,
                new PermissionData[]{PermissionData.CAMERA}, new PmManager.OnListener() {
            @Override
            public void onSuccess() {
                String faceVerifyProvider = m_faceVerifyContext.getStringParameter("provider");
                disposeFace(faceVerifyProvider);
            }

            @Override
            public void onFailure(@NonNull ArrayList<String> permissions) {
                // A refusal shows a toast and answers 10001; the null check keeps a context that
                // was already answered from getting a second reply.
                Toast.makeText(m_context.getApplicationContext(), "人脸核身需要相机", Toast.LENGTH_SHORT).show();
                if (m_faceVerifyContext != null) {
                    Logger.Companion.w("faceVerify_permission 人脸核身需要相机");
                    m_faceVerifyContext.setReturn(10001, "人脸核身需要相机");
                    m_faceVerifyContext = null;
                }
            }
        });
    }

    /**
     * 人脸核身处理
     *
     * @param provider
     */
    private void disposeFace(String provider) {
        Log.d("dragon_face", "m_faceVerifyContext：" + provider);
        // Expects one of the names listed by getSupportList; any other value is answered 1001.
        switch (provider) {
            // Names are compared exactly, so a lowercase faceid falls to the default branch.
            case "FACEID":
                _faceIdService();
                break;
            case "TENCENT":
                // 腾讯
                _faceService();
                break;
            case "ESIGN":
                _esignFaceService();
                break;
            default:
                m_faceVerifyContext.setReturn(1001, "不支持的provider参数");
                m_faceVerifyContext = null;
                break;
        }
    }

    /**
     * 人脸核身-腾讯
     */
    private void _faceService() {
        if (m_faceVerifyContext == null) {
            return;
        }

        // The five order parameters come from the call, while the app id and licence come from
        // Config and the mode is fixed to GRADE.
        final String userId = m_faceVerifyContext.getStringParameter("userId");
        final String orderNo = m_faceVerifyContext.getStringParameter("orderNo");
        final String faceId = m_faceVerifyContext.getStringParameter("faceId");
        final String nonceStr = m_faceVerifyContext.getStringParameter("nonceStr");
        final String sign = m_faceVerifyContext.getStringParameter("sign");
        final String appId = Config.get("sdk_faceverify_appid");
        final FaceVerifyStatus.Mode faceVerifyType = FaceVerifyStatus.Mode.GRADE;
        final String keyLicence = Config.get("sdk_faceverify_keylicence");

        // Parameters are checked in the order userId, orderNo, faceId, nonceStr, sign; the first
        // empty one is answered with 1001 and ends the call. So with userId set and orderNo empty,
        // only orderNo is reported and faceId is never checked.
        if (userId.equals("")) {
            m_faceVerifyContext.setReturn(1001, "缺少userId参数");
            Logger.Companion.e("faceVerify_faceService 缺少userId参数");
            m_faceVerifyContext = null;
            return;
        }

        if (orderNo.equals("")) {
            m_faceVerifyContext.setReturn(1001, "缺少orderNo参数");
            Logger.Companion.e("faceVerify_faceService 缺少orderNo参数");
            m_faceVerifyContext = null;
            return;
        }

        if (faceId.equals("")) {
            m_faceVerifyContext.setReturn(1001, "缺少faceId参数");
            Logger.Companion.e("faceVerify_faceService 缺少faceId参数");
            m_faceVerifyContext = null;
            return;
        }

        if (nonceStr.equals("")) {
            m_faceVerifyContext.setReturn(1001, "缺少nonceStr参数");
            Logger.Companion.e("faceVerify_faceService 缺少nonceStr参数");
            m_faceVerifyContext = null;
            return;
        }

        if (sign.equals("")) {
            m_faceVerifyContext.setReturn(1001, "缺少sign参数");
            Logger.Companion.e("faceVerify_faceService 缺少sign参数");
            m_faceVerifyContext = null;
            return;
        }

        // The SDK takes its arguments as appId, orderNo, sign, faceId, nonceStr, userId, which
        // differs from the order they are read above.
        FaceVerify.wbFaceVerify(m_context.getCurrentActivity(), appId, orderNo, sign, faceId, nonceStr, userId, faceVerifyType, keyLicence, new FinishListener<WritableMap>() {
            @Override
            public void onFinish(int code, String msg, WritableMap result) {
                // The SDK's code, message and result map are passed through unchanged; only
                // non-zero codes are logged. The context is then cleared, so a later callback
                // cannot reply again.
                if (m_faceVerifyContext != null) {
                    m_faceVerifyContext.setReturn(code, msg, result);
                    if (code != 0) {
                        Logger.Companion.e("faceVerify_faceService 执行异常： code:" + code + " msg:" + msg);
                    }
                    m_faceVerifyContext = null;
                }
            }
        });
    }

    /**
     * 人脸核身-FACEID
     */
    private void _faceIdService() {
        if (m_faceVerifyContext == null) {
            return;
        }

        // FACEID needs only faceToken, and unlike the other two providers this SDK call is given
        // the React context rather than the current activity.
        final String faceToken = m_faceVerifyContext.getStringParameter("faceToken");
        if (faceToken.equals("")) {
            m_faceVerifyContext.setReturn(1001, "缺少faceToken参数");
            Logger.Companion.w("faceVerify_faceIdService 缺少faceToken参数");
            m_faceVerifyContext = null;
            return;
        }

        FaceVerify.megFaceVerify(m_context, faceToken, new FinishListener<WritableMap>() {
            @Override
            public void onFinish(int code, String msg, WritableMap result) {
                if (m_faceVerifyContext != null) {
                    // Same pass-through and clearing as the TENCENT callback.
                    m_faceVerifyContext.setReturn(code, msg, result);
                    if (code != 0) {
                        Logger.Companion.e("faceVerify_faceIdService 执行异常： code:" + code + " msg:" + msg);
                    }
                    m_faceVerifyContext = null;
                }
            }
        });
    }

    // 获取人脸核身类型列表
    @ApiJsInterface
    public void getSupportList(final ApiContext context) {
        Log.d("david", "getSupportList");

        // The names are pushed in the same spellings the disposeFace switch accepts, so adding a
        // provider means changing both places. The answer is given at once with code 0 and does
        // not touch the pending context.
        WritableArray ret = Arguments.createArray();
        ret.pushString("FACEID");
        ret.pushString("TENCENT");
        ret.pushString("ESIGN");

        context.setReturn(0, "", ret);
    }

    /**
     * 人脸核身-ESIGN
     */
    private void _esignFaceService() {
        if (m_faceVerifyContext == null) {
            return;
        }

        String key = m_faceVerifyContext.getStringParameter("key");
        String license = m_faceVerifyContext.getStringParameter("license");
        String faceToken = m_faceVerifyContext.getStringParameter("faceToken");

        // TextUtils.isEmpty treats null and the empty string alike, so a missing key or license is
        // replaced by the fixed value here before the checks below.
        if (TextUtils.isEmpty(key))
            key = "YOUR_ESIGN_KEY";
        if (TextUtils.isEmpty(license))
            license = "YOUR_ESIGN_LICENSE";

        if (key.equals("")) {
            m_faceVerifyContext.setReturn(1001, "缺少key参数");
            Logger.Companion.w("faceVerify_esignFaceService 缺少key参数");
            m_faceVerifyContext = null;
            return;
        }

        if (license.equals("")) {
            m_faceVerifyContext.setReturn(1001, "缺少license参数");
            Logger.Companion.w("faceVerify_esignFaceService 缺少license参数");
            m_faceVerifyContext = null;
            return;
        }


        // faceToken has no fallback, so an empty one is answered with 1001 and the call ends.
        if (faceToken.equals("")) {
            m_faceVerifyContext.setReturn(1001, "缺少faceToken参数");
            Logger.Companion.w("faceVerify_esignFaceService 缺少faceToken参数");
            m_faceVerifyContext = null;
            return;
        }

        // E-sign verification gets the current activity together with the key, license and token,
        // and its callback replies like the other two.
        FaceVerify.esignFaceVerify(m_context.getCurrentActivity(), key, license, faceToken, new FinishListener<WritableMap>() {
            @Override
            public void onFinish(int code, String msg, WritableMap result) {
                if (m_faceVerifyContext != null) {
                    m_faceVerifyContext.setReturn(code, msg, result);
                    if (code != 0) {
                        Logger.Companion.e("faceVerify_esignFaceService 执行异常： code:" + code + " msg:" + msg);
                    }
                    m_faceVerifyContext = null;
                }
            }
        });
    }

    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }
}
